/*
 * Stand-in for the Facebook SDK's AsyncFacebookRunner (stubs/, not Facebook's code). It answers on a
 * worker thread, for the account that Facebook signed in: "/me" with its id and name, and a POST to
 * "me/photos" by storing the "picture" bytes as a file in the folder that the system property
 * facebook.photos names (by default facebook-photos under java.io.tmpdir) and answering the new
 * photo's id. Without a valid session a request answers onFacebookError.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
    private final Facebook mFacebook;

    public interface RequestListener {
        public void onComplete(String response, Object state);
        public void onIOException(IOException e, Object state);
        public void onFileNotFoundException(FileNotFoundException e, Object state);
        public void onMalformedURLException(MalformedURLException e, Object state);
        public void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        request(graphPath, parameters, "GET", listener, null);
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a valid session this stub answers onFacebookError; the SDK's runner
                // sends the request anyway and hands the server's reply, error or not, to
                // onComplete.
                if (!mFacebook.isSessionValid()) {
                    listener.onFacebookError(new FacebookError("No valid session"), state);
                    return;
                }
                try {
                    JSONObject lAnswer = new JSONObject();
                    if ("/me".equals(graphPath)) {
                        lAnswer.put("id", Facebook.getAccountId());
                        lAnswer.put("name", Facebook.getAccountName());
                    } else if ("me/photos".equals(graphPath) && "POST".equals(httpMethod)) {
                        File lDir = new File(System.getProperty("facebook.photos",
                                new File(System.getProperty("java.io.tmpdir"), "facebook-photos").getPath()));
                        lDir.mkdirs();
                        File lPhoto = File.createTempFile("photo", ".jpg", lDir);
                        FileOutputStream lOut = new FileOutputStream(lPhoto);
                        lOut.write(parameters.getByteArray("picture"));
                        lOut.close();
                        lAnswer.put("id", lPhoto.getName().replace(".jpg", ""));
                    } else {
                        // Any other path or method fails here; the SDK's runner sends every
                        // request to the Graph API.
                        listener.onFacebookError(new FacebookError("Unknown request " + httpMethod + " " + graphPath), state);
                        return;
                    }
                    listener.onComplete(lAnswer.toString(), state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                } catch (JSONException e) {
                    listener.onFacebookError(new FacebookError(e.getMessage()), state);
                }
            }
        }, "FacebookRequest").start();
    }
}
