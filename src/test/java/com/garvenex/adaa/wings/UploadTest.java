/*
 * Drives the photo upload through the app's own screens under Robolectric: after connect signs in,
 * the home screen opens the preview, an OK answer from it starts WingsuploadActivity, and that
 * screen posts the processed photo through the Facebook runner in stubs and registers the returned
 * id with the gallery backend. The checks read the results where the stubs leave them: the files
 * in the facebook.photos folder, GalleryBackend.PICTURES for the account, the latest dialog and
 * the latest toast. A failure case feeds the upload a missing file and then a reply without an id,
 * and a last case sends two HttpApiUtility requests side by side to see each listener get only its
 * own answer.
 */
package com.garvenex.adaa.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.garvenex.adaa.wings.utility.FacebookUtility;
import com.garvenex.adaa.wings.utility.HttpApiUtility;
import com.garvenex.adaa.wings.utility.HttpApiUtilityListener;

import gallery.GalleryBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends WingsTestCase {
    /**
     * The toast that both failure paths in failedUploadClosesTheScreenWithItsToast must end with.
     */
    private static final String FAILED = "Your Photo could not be uploaded to facebook. Please try again later.";

    /** The home screen starts the upload when the preview answers Upload. */
    private static ActivityController<WingsuploadActivity> upload(MainActivity home) {
        Intent lDialogIntent = openPreview(home);
        // The clicks in openPreview left intents queued; clearing them makes the next started
        // activity the one that the OK result below causes.
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).receiveResult(lDialogIntent, Activity.RESULT_OK, null);
        Intent lUploadIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(WingsuploadActivity.class.getName(), lUploadIntent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, which is where the upload
        // begins; the caller then waits for the screen to finish itself.
        return Robolectric.buildActivity(WingsuploadActivity.class, lUploadIntent).setup();
    }

    @Test
    public void uploadPostsThePhotoAndRegistersItWithTheGallery() throws Exception {
        // A fresh folder per run, so its file count equals this test's uploads alone; the Facebook
        // runner in stubs stores each posted picture here.
        File lFacebookPhotos = Files.createTempDirectory("facebook-photos").toFile();
        System.setProperty("facebook.photos", lFacebookPhotos.getPath());
        // A real 120x90 JPEG, so the width read back from the stored file shows that the posted
        // bytes are this picture.
        File lProcessed = File.createTempFile("IMG_", ".jpg");
        try (FileOutputStream lOut = new FileOutputStream(lProcessed)) {
            Bitmap lPicture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
            lPicture.eraseColor(Color.BLUE);
            lPicture.compress(Bitmap.CompressFormat.JPEG, 90, lOut);
        }
        // The upload sends the file this names, as the failing test shows by naming one that does
        // not exist.
        WingsApplication.mLastWingsFilename = lProcessed.getPath();
        MainActivity lHome = connect();
        List<String> lRegistered = new ArrayList<String>();

        // Two rounds on one home screen: each must add exactly one stored file and one new gallery
        // id.
        for (int i = 1; i <= 2; i++) {
            ActivityController<WingsuploadActivity> lController = upload(lHome);
            WingsuploadActivity lUpload = lController.get();
            waitFor(lUpload::isFinishing);
            // Brought to the front again, the screen does not upload the photo a second time.
            lController.stop().restart();
            // Had the restart uploaded again, its FacebookRequest thread would be joined here and
            // the file count below would be one too many.
            joinThreads("FacebookRequest");

            Dialog lProgress = ShadowDialog.getLatestDialog();
            assertEquals(lUpload, lProgress.getOwnerActivity());
            assertTrue(shadowOf(lProgress).hasBeenDismissed());
            assertEquals("Your Photo was successfully uploaded to facebook. Check out http://gallery.example", ShadowToast.getTextOfLatestToast());
            File[] lStored = lFacebookPhotos.listFiles();
            assertEquals(i, lStored.length);
            // The gallery's list for the account is never emptied between tests, so the newest
            // entry, not the list's size, identifies this round's photo; the Facebook runner in
            // stubs names each stored file after the id it answers, which ties the gallery entry
            // to the stored file.
            List<String> lPictures = GalleryBackend.PICTURES.get(ACCOUNT_ID);
            String lPhotoId = lPictures.get(lPictures.size() - 1);
            assertTrue(new File(lFacebookPhotos, lPhotoId + ".jpg").isFile());
            assertEquals(120, BitmapFactory.decodeFile(new File(lFacebookPhotos, lPhotoId + ".jpg").getPath()).getWidth());
            assertFalse(lRegistered.contains(lPhotoId));
            lRegistered.add(lPhotoId);
        }
        System.clearProperty("facebook.photos");
    }

    @Test
    public void failedUploadClosesTheScreenWithItsToast() throws Exception {
        WingsApplication.mLastWingsFilename = new File(System.getProperty("java.io.tmpdir"), "missing.jpg").getPath();
        WingsuploadActivity lUpload = Robolectric.buildActivity(WingsuploadActivity.class).setup().get();
        assertTrue(lUpload.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

        // An answer to the upload without the photo's id fails the same way.
        ShadowToast.reset();
        FacebookUtility.getInstance().onComplete("{}", null);
        // Runs any work left on the main looper so the toast is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }

    /** Records what the backend's requests answer. */
    private static class Answers extends CopyOnWriteArrayList<String> implements HttpApiUtilityListener {
        /**
         * Listener calls can come from a worker thread while waitFor reads the size, hence the
         * copy-on-write list.
         */
        public void onHttpApiRequestLoaded(String response) {
            add(response);
        }
        public void onHttpApiRequestError() {
            add("error");
        }
    }

    @Test
    public void eachBackendRequestAnswersItsOwnListenerAndAFailedOneAnError() throws Exception {
        List<NameValuePair> lParams = new ArrayList<NameValuePair>();
        lParams.add(new BasicNameValuePair("id", ACCOUNT_ID));
        lParams.add(new BasicNameValuePair("access_token", "token"));
        Answers lMissing = new Answers();
        Answers lUser = new Answers();
        // The gallery backend in stubs has no context for this path, so its server answers 404,
        // which must reach only lMissing and only as an error.
        HttpApiUtility.getInstance().makePostRequest("https://app-backend.example/api/missing.php", lParams, lMissing);
        HttpApiUtility.getInstance().makePostRequest("https://app-backend.example/api/adduser.php", lParams, lUser);
        // Waits on the total rather than on either list, so the two answers may arrive in any
        // order.
        waitFor(() -> lMissing.size() + lUser.size() == 2);
        assertEquals(List.of("error"), lMissing);
        assertEquals(List.of("user " + ACCOUNT_ID + " recorded"), lUser);
    }
}
