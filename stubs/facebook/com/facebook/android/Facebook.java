/*
 * Stand-in for the Facebook SDK's Facebook class (stubs/, not Facebook's code). Facebook's sign-in is a
 * service that is not rebuilt here: authorize signs in the one account that the run names with the
 * system properties facebook.id and facebook.name, and with no account set it answers as a cancelled
 * sign-in does.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
    /** A token from a sign-in or an extension lasts 60 days; one that ends within a day is extended. */
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
    private static final long EXTEND_WITHIN = 24L * 60 * 60 * 1000;
    private String mAccessToken = null;
    /** 0 means the token does not expire. */
    private long mAccessExpires = 0;

    public interface DialogListener {
        public void onComplete(Bundle values);
        public void onFacebookError(FacebookError e);
        public void onError(DialogError e);
        public void onCancel();
    }

    /**
     * The app id is ignored; the SDK's constructor throws IllegalArgumentException when it is
     * null.
     */
    public Facebook(String appId) {
    }

    static String getAccountId() {
        return System.getProperty("facebook.id");
    }

    static String getAccountName() {
        return System.getProperty("facebook.name");
    }

    /**
     * Signs in at once on the calling thread with no dialog; the SDK's authorize shows Facebook's
     * login through an activity or dialog.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        if (getAccountId() == null) {
            listener.onCancel();
            return;
        }
        mAccessToken = UUID.randomUUID().toString();
        mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
        Bundle lValues = new Bundle();
        lValues.putString("access_token", mAccessToken);
        listener.onComplete(lValues);
    }

    /** The sign-in starts no activity, so no result is this session's own. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public void extendAccessTokenIfNeeded(Context context, DialogListener listener) {
        long lNow = System.currentTimeMillis();
        if (!isSessionValid() || mAccessExpires == 0 || mAccessExpires - lNow > EXTEND_WITHIN) {
            return;
        }
        mAccessExpires = lNow + TOKEN_LIFETIME;
        if (listener != null) {
            Bundle lValues = new Bundle();
            lValues.putString("access_token", mAccessToken);
            listener.onComplete(lValues);
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }
}
