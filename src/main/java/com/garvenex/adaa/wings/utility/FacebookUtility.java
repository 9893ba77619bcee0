package com.garvenex.adaa.wings.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.garvenex.adaa.wings.WingsApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Singleton wrapping the Facebook session, profile lookup and photo upload. Session and profile
 * state are static, while the listener belongs to the one instance and is replaced by every public
 * call. So results go to whichever listener called last.
 */
public class FacebookUtility implements Facebook.DialogListener, AsyncFacebookRunner.RequestListener {
    /* Local variables */
    private static FacebookUtility singleton = null;
    private static final String[] mFbPermissions = new String[] {
      "publish_stream", "photo_upload, user_photos"
    };
    private static String mFbUserId = null;
    private static String mFbAccessToken = null;
    private static String mFbName = null;
    private static Bitmap mFbPic = null;
    private static boolean mFbInit = false;
    private static boolean mFbProfileInfo = false;
    private static final String CURR_ACTION_INIT = "init";
    private static final String CURR_ACTION_PROFILE_INFO = "profile_info";
    private static final String CURR_ACTION_PHOTO_UPLOAD = "photo_upload";
    /**
     * Only ever set to one of the CURR_ACTION_ constants, so the callbacks can compare it with ==.
     * A new call overwrites it before an earlier request answers, which changes the branch that
     * handles that answer.
     */
    private static String mCurrentAction = null;
    private FacebookUtilityListener mFbUtilListener = null;
    /**
     * Must be forwarded from the Activity's onActivityResult. Otherwise authorize() never
     * completes and no init callback fires.
     */
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
        WingsApplication.getFacebook().authorizeCallback(aRequestCode, aResultCode, aIntent);
    }
    /**
     * Method to return the facebook utility singleton
     */
    public static FacebookUtility getInstance() {
        if(FacebookUtility.singleton==null)
            FacebookUtility.singleton = new FacebookUtility();
        return FacebookUtility.singleton;
    }
    /**
     * Return user id or null if info is not loaded
     */
    public String getUserId() {
        // The token, id, name and pic all read as null until requestProfileInfo succeeds, even
        // though init already loaded the token.
        return (!mFbProfileInfo) ? null : mFbUserId;
    }
    /**
     * Return access token or null if info is not loaded
     */
    public String getAccessToken() {
        return (!mFbProfileInfo) ? null : mFbAccessToken;
    }
    /**
     * Return fb user name or null if info is not loaded
     */
    public String getName() {
        return (!mFbProfileInfo) ? null : mFbName;
    }
    /**
     * Return fb user pic or null if info is not loaded
     */
    public Bitmap getPic() {
        return (!mFbProfileInfo) ? null : mFbPic;
    }
    /**
     * Return true if the profile info is loaded
     */
    public boolean isProfileInfoLoaded() {
        return mFbProfileInfo;
    }
    /**
     * Initialize facebook, init method
     */
    public boolean init(Activity aActivityResultListener, FacebookUtilityListener aFbUtilListener) {
        return init(aActivityResultListener, aFbUtilListener, false);
    }
    /**
     * Initialize facebook, init method
     * @param aActivityResultListener Activity that will be notified when facebook activity is closed
     * @param aFbUtilListener Facebook event listener
     * @param aForce ignore the saved session and authorize again
     * @see FacebookUtilityListener
     * @return true
     */
    public boolean init(Activity aActivityResultListener, FacebookUtilityListener aFbUtilListener, boolean aForce) {
        /* Store listener reference */
        this.mFbUtilListener = aFbUtilListener;
        /* Set current action */
        this.mCurrentAction = FacebookUtility.CURR_ACTION_INIT;
        /* Check if facebook is already initialized */
        if(FacebookUtility.mFbInit) {
            // Already initialised, so the listener is told at once, before init returns.
            this.mFbUtilListener.onInitLoaded(this);
        }
        else {
            /* Get preferences and facebook object */
            Facebook lFacebook = WingsApplication.getFacebook();
            SharedPreferences lPreferences = WingsApplication.getPreferences();
            /* Get saved access token and expire time */
            FacebookUtility.mFbAccessToken = lPreferences.getString("fbAccessToken", null);
            // 0 marks that no expiry was saved, and then the session keeps its own expiry.
            long lExpires = lPreferences.getLong("fbAccessExpires", 0);
            /* Update values */
            if((FacebookUtility.mFbAccessToken != null) && (!aForce)) {
                lFacebook.setAccessToken(FacebookUtility.mFbAccessToken);
            }
            if((lExpires != 0)  && (!aForce)) {
                lFacebook.setAccessExpires(lExpires);
            }
            /* Check if is needed a reconnection */
            if(!(!lFacebook.isSessionValid() || aForce)) {
                FacebookUtility.mFbInit = true;
                // No listener is passed, so a refreshed token is not written back to preferences.
                lFacebook.extendAccessTokenIfNeeded(aActivityResultListener, null);
                this.mFbUtilListener.onInitLoaded(this);
            }
            else {
                // The result comes back through onComplete(Bundle), onFacebookError, onError or
                // onCancel with this instance as the dialog listener.
                lFacebook.authorize(aActivityResultListener, FacebookUtility.mFbPermissions, this);
            }
        }
        return true;
    }
    /**
     * Reset fb info
     */
    public void resetInit() {
        // Clears only the init flag. Profile data and saved preferences stay, so the next init
        // reads the saved token again.
        FacebookUtility.mFbInit = false;
    }
    /**
     * Get current user profile info
     * @param aFbUtilListener Facebook event listener
     * @see FacebookUtilityListener
     * @return true if call success, false otherwise
     */
    public boolean requestProfileInfo(FacebookUtilityListener aFbUtilListener) {
        /* Store listener reference */
        this.mFbUtilListener = aFbUtilListener;
        /* Set current action */
        this.mCurrentAction = FacebookUtility.CURR_ACTION_PROFILE_INFO;
        /* Check if the profile info is already loaded or not initialized*/
        if(FacebookUtility.mFbProfileInfo) {
            // Cached profile: answer at once without a network request.
            this.mFbUtilListener.onProfileinfoLoaded(this);
        }
        else if(!FacebookUtility.mFbInit) {
            this.mFbUtilListener.onProfileinfoError(this);
            // The profile needs an initialised session; false is returned only here.
            return false;
        }
        else {
            /* Get data */
            Bundle parameters = new Bundle();
            // Only id and name are asked for, and onComplete reads exactly these two keys.
            parameters.putString("fields", "id, name");
            WingsApplication.getFacebookRunner().request("/me", parameters, this);
        }
        return true;
    }
    /**
     * Upload a photo to the current user's photos
     * @param aPhoto Photo path
     * @param aFbUtilListener Facebook event listener
     * @see FacebookUtilityListener
     * @return true if the request was sent, false otherwise
     */
    public boolean uploadPhoto(String aPhoto, FacebookUtilityListener aFbUtilListener) {
        /* Store listener reference */
        this.mFbUtilListener = aFbUtilListener;
        /* Set current action */
        this.mCurrentAction = FacebookUtility.CURR_ACTION_PHOTO_UPLOAD;
        /* Get local reference */
        AsyncFacebookRunner lFacebookRunner = WingsApplication.getFacebookRunner();
        /* Upload photo */
        try {
            Bitmap lBi = BitmapFactory.decodeFile(aPhoto);
            if (lBi == null) {
                this.mFbUtilListener.onPhotoUploadError(this);
                return false;
            }
            ByteArrayOutputStream lBaos = new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 85 so the upload is a byte array and not the source
            // file.
            lBi.compress(Bitmap.CompressFormat.JPEG, 85, lBaos);
            byte[] lPhotoData = lBaos.toByteArray();
            lBaos.close();
            // The bitmap is freed and the GC hinted before the request is built, so the decoded
            // pixels and the request bytes are not held together.
            lBi.recycle();
            lBi = null;
            System.gc();        
            Bundle lParams = new Bundle();
            lParams.putString("access_token", FacebookUtility.mFbAccessToken);
            lParams.putString("name", "Create your wings and fly http://promo.example");
            lParams.putByteArray("picture", lPhotoData);
            lPhotoData = null;
            System.gc();
            lFacebookRunner.request("me/photos", lParams, "POST", this, null);
        } catch (IOException e) {
            this.mFbUtilListener.onPhotoUploadError(this);
            return false;
        } catch (OutOfMemoryError e) {
            this.mFbUtilListener.onPhotoUploadError(this);
            return false;
        }
        // The upload result reaches the listener through the request callbacks.
        return true;
    }
    /**
     * Facebook AsyncFacebookRunner listener events
     */
    @Override
    public void onComplete(String response, Object state) {
        // Runner callbacks run on the AsyncFacebookRunner worker thread, so listeners must move UI
        // work to the main thread themselves.
        if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_PROFILE_INFO) {
            try {
                /* Parse response */
                JSONObject lResponse = (JSONObject)new JSONTokener(response).nextValue();
                /* Get data */
                FacebookUtility.mFbUserId = lResponse.get("id").toString();
                FacebookUtility.mFbName = lResponse.get("name").toString();
                // Set only after both fields parsed, so the getters never show half-loaded data.
                FacebookUtility.mFbProfileInfo = true;
                /* Notify listener */
                this.mFbUtilListener.onProfileinfoLoaded(this);
            } catch (JSONException e) {
                this.mFbUtilListener.onProfileinfoError(this);
            } catch (Exception e) {
                this.mFbUtilListener.onProfileinfoError(this);
            }
        }
        else if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_PHOTO_UPLOAD) {
            try {
                // The response is expected to carry the new photo's id.
                String lPhotoId = (new JSONObject(response)).getString("id");
                this.mFbUtilListener.onPhotoUploadLoaded(this, lPhotoId);
            } catch (JSONException e) {
                e.printStackTrace();
                this.mFbUtilListener.onPhotoUploadError(this);
            }
        }
    }
    @Override
    public void onIOException(IOException e, Object state) {
        // The transport error callbacks only notify for profile and upload actions; errors during
        // init are not reported here.
        if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_PROFILE_INFO) {
            this.mFbUtilListener.onProfileinfoError(this);
        }
        else if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_PHOTO_UPLOAD) {
            this.mFbUtilListener.onPhotoUploadError(this);
        }
    }
    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_PROFILE_INFO) {
            this.mFbUtilListener.onProfileinfoError(this);
        }
        else if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_PHOTO_UPLOAD) {
            this.mFbUtilListener.onPhotoUploadError(this);
        }
    }
    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_PROFILE_INFO) {
            this.mFbUtilListener.onProfileinfoError(this);
        }
        else if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_PHOTO_UPLOAD) {
            this.mFbUtilListener.onPhotoUploadError(this);
        }
    }
    @Override
    public void onFacebookError(FacebookError e, Object state) {
        if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_PROFILE_INFO) {
            this.mFbUtilListener.onProfileinfoError(this);
        }
        else if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_PHOTO_UPLOAD) {
            this.mFbUtilListener.onPhotoUploadError(this);
        }
    }
    /**
     * Facebook Dialogue listener events
     */
    @Override
    public void onComplete(Bundle values) {
        // Authorize succeeded. Saving the token and expiry lets the next init skip the dialog
        // while the session is still valid.
        if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_INIT) {
            Facebook lFacebook = WingsApplication.getFacebook();
            /* Get access parameters that facebook has filled in */
            SharedPreferences lPreferences = WingsApplication.getPreferences();
            SharedPreferences.Editor lEditor = lPreferences.edit();
            lEditor.putString("fbAccessToken", lFacebook.getAccessToken());
            lEditor.putLong("fbAccessExpires", lFacebook.getAccessExpires());
            // commit writes synchronously, so the values are stored before the listener is
            // notified.
            lEditor.commit();
            FacebookUtility.mFbAccessToken = lFacebook.getAccessToken();
            /* Notify listener */
            FacebookUtility.mFbInit = true;
            this.mFbUtilListener.onInitLoaded(this);
        }
    }
    @Override
    public void onFacebookError(FacebookError e) {
        if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_INIT) {
            this.mFbUtilListener.onInitError(this);
        }
    }
    @Override
    public void onError(DialogError e) {
        if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_INIT) {
            this.mFbUtilListener.onInitError(this);
        }
    }
    @Override
    public void onCancel() {
        // A cancelled login is reported the same way as a failed one.
        if(FacebookUtility.mCurrentAction == FacebookUtility.CURR_ACTION_INIT) {
            this.mFbUtilListener.onInitError(this);
        }
    }
}
