/*
 * Sends a form-encoded HTTP POST on a new background thread and reports the result to the listener
 * given with that call. The caller gets control back at once, and the response body or the error
 * arrives later, on the worker thread rather than the caller's thread. getInstance lazily creates
 * one shared instance. That instance keeps no fields, so separate calls do not affect each other.
 */
package com.garvenex.adaa.wings.utility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpApiUtility {
    /* Local references */
    private static HttpApiUtility singleton = null;
    /**
     * Method to return the HttpApiUtility singleton
     */
    public static HttpApiUtility getInstance() {
        if(HttpApiUtility.singleton == null)
            HttpApiUtility.singleton = new HttpApiUtility();
        return HttpApiUtility.singleton;
    }
    /**
     * Make HTTP POST request 
     */
    public boolean makePostRequest(final String aHttpAddress, final List<NameValuePair> aParams, final HttpApiUtilityListener aHttpApiUtilListener) {
        /* Create thread */
        Thread lThread = new Thread(null, new Runnable() {
            @Override
            public void run() {
                // A fresh DefaultHttpClient is built for every request, so no client object is
                // shared between concurrent calls.
                HttpClient lClient = new DefaultHttpClient();
                HttpPost lPost = new HttpPost(aHttpAddress);
                try {
                    // The name-value pairs become the request body. For example, pairs (a,1) and
                    // (b,x) are sent as a=1&b=x.
                    lPost.setEntity(new UrlEncodedFormEntity(aParams));
                    HttpResponse lResponse = lClient.execute(lPost);    
                    // Each request answers the listener it was started with; any status but 200 is
                    // an error.
                    if(lResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // The whole response entity is read into one string before the listener
                        // sees it.
                        String lResponseString = EntityUtils.toString(lResponse.getEntity());
                        aHttpApiUtilListener.onHttpApiRequestLoaded(lResponseString);
                    }
                    else {
                        aHttpApiUtilListener.onHttpApiRequestError();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    // Protocol failures and I/O failures lead to the same error callback as a
                    // non-200 status.
                    aHttpApiUtilListener.onHttpApiRequestError();
                } catch (IOException e) {
                    aHttpApiUtilListener.onHttpApiRequestError();
                }
            }
        });
        lThread.start();
        // Returning true only means the thread was started; the outcome is known only through the
        // listener.
        return true;
    }
}
