/*
 * Checks sign-in from the home screen. Either the Facebook button or a token stored in preferences
 * leads to a signed-in session, and its token is copied to the preferences, to FacebookUtility and
 * to GalleryBackend's USERS map. Clearing the facebook.id system property makes sign-in fail,
 * which drives the error tests. Sign-in and profile loading finish off the main thread, so every
 * test polls with waitFor before asserting.
 */
package com.garvenex.adaa.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.garvenex.adaa.wings.utility.FacebookUtility;

import gallery.GalleryBackend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FacebookConnectTest extends WingsTestCase {
    /**
     * One hour in milliseconds (3,600,000), used for expiry times.
     */
    private static final long HOUR = 60L * 60 * 1000;

    @Test
    public void connectSignsInLoadsProfileAndRegistersUser() throws Exception {
        MainActivity lHome = Robolectric.buildActivity(MainActivity.class).setup().get();
        lHome.findViewById(R.id.homeFacebookButton).performClick();
        // Right after the click, the progress dialog is the latest dialog. Its closing marks the
        // end of sign-in and profile loading.
        Dialog lProgress = ShadowDialog.getLatestDialog();
        assertTrue(lProgress instanceof ProgressDialog);
        waitFor(() -> !lProgress.isShowing());

        assertTrue(FacebookUtility.getInstance().isProfileInfoLoaded());
        assertEquals(ACCOUNT_ID, FacebookUtility.getInstance().getUserId());
        assertEquals("Demo User", FacebookUtility.getInstance().getName());
        assertEquals(View.GONE, lHome.findViewById(R.id.homeFacebookButton).getVisibility());
        assertEquals(lHome.getString(R.string.homeLoggedIn), ((TextView) lHome.findViewById(R.id.homeWelcome)).getText().toString());

        String lToken = WingsApplication.getFacebook().getAccessToken();
        assertNotNull(lToken);
        SharedPreferences lPreferences = WingsApplication.getPreferences();
        // The token and expiry are stored under fbAccessToken and fbAccessExpires, the keys the
        // next test preloads to reconnect at start.
        assertEquals(lToken, lPreferences.getString("fbAccessToken", null));
        assertEquals(WingsApplication.getFacebook().getAccessExpires(), lPreferences.getLong("fbAccessExpires", 0));
        assertEquals(lToken, FacebookUtility.getInstance().getAccessToken());

        // Registration with GalleryBackend may finish after the dialog closes, so it is awaited
        // separately.
        waitFor(() -> lToken.equals(GalleryBackend.USERS.get(ACCOUNT_ID)));
    }

    @Test
    public void storedTokenReconnectsAtStartAndIsExtendedOnResume() throws Exception {
        long lStoredExpiry = System.currentTimeMillis() + HOUR;
        WingsApplication.getPreferences().edit().putString("fbAccessToken", "stored-token")
                .putLong("fbAccessExpires", lStoredExpiry).commit();

        MainActivity lHome = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No click happens here: the stored token alone signs in, and the hidden button shows that
        // it did.
        waitFor(() -> lHome.findViewById(R.id.homeFacebookButton).getVisibility() == View.GONE);

        assertEquals("stored-token", WingsApplication.getFacebook().getAccessToken());
        assertEquals(ACCOUNT_ID, FacebookUtility.getInstance().getUserId());
        // The token ends within the hour, so onResume has it extended.
        assertTrue(WingsApplication.getFacebook().getAccessExpires() > lStoredExpiry + HOUR);
    }

    @Test
    public void failedSignInShowsItsToast() throws Exception {
        // Without facebook.id, the sign-in cannot complete.
        System.clearProperty("facebook.id");
        MainActivity lHome = Robolectric.buildActivity(MainActivity.class).setup().get();
        lHome.findViewById(R.id.homeFacebookButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Something went wrong while connecting you to facebook. Please try again later.", ShadowToast.getTextOfLatestToast());
        // The progress dialog is closed even on failure, and the button stays visible for another
        // try.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, lHome.findViewById(R.id.homeFacebookButton).getVisibility());
    }

    @Test
    public void failedProfileShowsItsToastAndSignsInAgain() throws Exception {
        // A stored token of an account that the stand-in no longer signs in: "/me" has no profile to
        // give, and the forced sign-in that follows is cancelled.
        WingsApplication.getPreferences().edit().putString("fbAccessToken", "stored-token")
                .putLong("fbAccessExpires", System.currentTimeMillis() + 10 * HOUR).commit();
        System.clearProperty("facebook.id");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Two toasts are expected in turn: first the profile error from the stored token, then the
        // error from the sign-in forced after it.
        waitFor(() -> ShadowToast.shownToastCount() == 2);

        assertTrue(ShadowToast.showedToast("Something went wrong while connecting you to facebook. Please restart the app and try it again."));
        // showedToast finds any toast that was shown, while the latest toast must be the sign-in
        // error, which fixes their order.
        assertEquals("Something went wrong while connecting you to facebook. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(FacebookUtility.getInstance().isProfileInfoLoaded());
    }
}
