package com.garvenex.adaa.wings.utility;

/**
 * Both methods are called on the request's worker thread, not the UI thread.
 */
public interface HttpApiUtilityListener {
    /**
     * Method called when http api
     * is loaded correctly
     */
    public void onHttpApiRequestLoaded(String aResponseString);
    /**
     * Method called when http api
     * returns an error
     */
    public void onHttpApiRequestError();
}
