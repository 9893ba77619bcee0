/*
 * Gives each Robolectric test of the app a fresh start through setUpPhone, plus shared helpers
 * that drive the screens and wait on the app's threads. waitFor and joinThreads both idle the main
 * looper after waiting, since the app's worker threads post their results there. connect comes
 * first wherever an upload should succeed, as the Facebook runner in stubs refuses requests
 * without a signed-in session, and openPreview then walks that same home screen from the wings
 * button to the preview.
 */
package com.garvenex.adaa.wings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import com.garvenex.adaa.wings.utility.FacebookUtility;

import gallery.GalleryBackend;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The run as a phone gives it: camera 0 (a back camera turned 90 degrees), mounted external storage,
 * the account that the Facebook stand-in signs in and the gallery backend replacement up. The app's
 * process-wide statics are cleared, as a new process would have them.
 */
@RunWith(WingsRunner.class)
public abstract class WingsTestCase {
    /**
     * The id that setUpPhone hands the Facebook stub through facebook.id; the gallery backend
     * files pictures under it, and tests look them up by it.
     */
    static final String ACCOUNT_ID = "100001";

    @Before
    public void setUpPhone() throws Exception {
        Camera.CameraInfo lBackCamera = new Camera.CameraInfo();
        lBackCamera.orientation = 90;
        // Cleared first so a camera added by an earlier test does not remain; camera 0 is then the
        // only one.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, lBackCamera);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.setProperty("facebook.id", ACCOUNT_ID);
        System.setProperty("facebook.name", "Demo User");
        // The server is started once per process; it and its USERS and PICTURES maps live on
        // across tests and are never emptied here.
        GalleryBackend.start();

        // Reflection reaches these statics by name, so renaming a field in FacebookUtility breaks
        // this setup at run time rather than at compile time.
        for (String lField : new String[] {"singleton", "mFbUserId", "mFbAccessToken", "mFbName", "mCurrentAction"}) {
            ReflectionHelpers.setStaticField(FacebookUtility.class, lField, null);
        }
        ReflectionHelpers.setStaticField(FacebookUtility.class, "mFbInit", false);
        ReflectionHelpers.setStaticField(FacebookUtility.class, "mFbProfileInfo", false);
        ReflectionHelpers.setStaticField(WingsApplication.class, "mCamera", null);
        WingsApplication.mLastWingsFilename = null;
        // mCenterRel is one shared object changed in place, so its values are set back here along
        // with the plain fields below.
        WingsApplication.mCenterRel.set(0.5f, 0.5f);
        WingsApplication.mWidthRel = 1.0f;
        WingsApplication.mRotationDegrees = 0.0f;
    }

    /** Runs the main looper until the condition holds, as the app's worker threads post back to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds in all; the first idle lets a condition that already holds pass without
        // any sleep.
        long lEnd = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // Checked before each sleep, so a condition that never holds fails with "timed out"
            // instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < lEnd);
            Thread.sleep(10);
            // Each pass runs what the worker threads posted since the last one, which is usually
            // what the condition waits on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the app's worker threads of that name to end, then runs what they posted to the main looper. */
    static void joinThreads(String name) throws InterruptedException {
        // getAllStackTraces gives the threads alive at this moment: ones already ended need no
        // join, and ones started later are not waited for; join has no timeout, so a thread of
        // that name that never ends stalls the test.
        for (Thread lThread : Thread.getAllStackTraces().keySet()) {
            if (lThread.getName().equals(name)) lThread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the home screen and connects with Facebook through its button. */
    static MainActivity connect() throws InterruptedException {
        // setup runs create, start and resume; the click signs in through the Facebook stub, and
        // the profile request answers on a FacebookRequest thread, hence the wait.
        MainActivity lHome = Robolectric.buildActivity(MainActivity.class).setup().get();
        lHome.findViewById(R.id.homeFacebookButton).performClick();
        waitFor(() -> FacebookUtility.getInstance().isProfileInfoLoaded());
        // One more idle runs anything posted after the flag was set.
        shadowOf(Looper.getMainLooper()).idle();
        return lHome;
    }

    /** The home screen opens the preview when a capture comes back processed; returns its intent. */
    static Intent openPreview(MainActivity home) {
        home.findViewById(R.id.homeWingsButton).performClick();
        // Answers the activity the wings button started for a result with RESULT_OK and no data;
        // the returned intent is what callers later hand to receiveResult as the preview's answer.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }
}
