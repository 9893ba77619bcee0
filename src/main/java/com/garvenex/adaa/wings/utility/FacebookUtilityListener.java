package com.garvenex.adaa.wings.utility;

/**
 * Callbacks from FacebookUtility. The profile and upload ones come from the Facebook runner's
 * worker thread, while init ones may fire during init itself.
 */
public interface FacebookUtilityListener {
    /**
     * Method called when facebook init procedure is completed
     */
    public void onInitLoaded(FacebookUtility aFacebookUtility);
    /**
     * Method called when facebook init procedure is an error
     */
    public void onInitError(FacebookUtility aFacebookUtility);
    /**
     * Method called when profile info is loaded
     */
    public void onProfileinfoLoaded(FacebookUtility aFacebookUtility);
    /**
     * Method called when happened an error while loading profile info
     */
    public void onProfileinfoError(FacebookUtility aFacebookUtility);
    /**
     * Method called when the photo is uploaded
     */
    public void onPhotoUploadLoaded(FacebookUtility aFacebookUtility, String aPhotoId);
    /**
     * Method called when happened an error while uploading the photo
     */
    public void onPhotoUploadError(FacebookUtility aFacebookUtility);
}
