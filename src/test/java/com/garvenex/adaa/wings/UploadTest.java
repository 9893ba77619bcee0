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

import gallery.GalleryBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends WingsTestCase {
    /** The home screen starts the upload when the preview answers Upload. */
    private static WingsuploadActivity upload(MainActivity home) {
        Intent lDialogIntent = openPreview(home);
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).receiveResult(lDialogIntent, Activity.RESULT_OK, null);
        Intent lUploadIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(WingsuploadActivity.class.getName(), lUploadIntent.getComponent().getClassName());
        return Robolectric.buildActivity(WingsuploadActivity.class, lUploadIntent).setup().get();
    }

    @Test
    public void uploadPostsThePhotoAndRegistersItWithTheGallery() throws Exception {
        File lFacebookPhotos = Files.createTempDirectory("facebook-photos").toFile();
        System.setProperty("facebook.photos", lFacebookPhotos.getPath());
        File lProcessed = File.createTempFile("IMG_", ".jpg");
        try (FileOutputStream lOut = new FileOutputStream(lProcessed)) {
            Bitmap lPicture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
            lPicture.eraseColor(Color.BLUE);
            lPicture.compress(Bitmap.CompressFormat.JPEG, 90, lOut);
        }
        WingsApplication.mLastWingsFilename = lProcessed.getPath();
        MainActivity lHome = connect();
        List<String> lRegistered = new ArrayList<String>();

        for (int i = 1; i <= 2; i++) {
            WingsuploadActivity lUpload = upload(lHome);
            waitFor(lUpload::isFinishing);

            Dialog lProgress = ShadowDialog.getLatestDialog();
            assertEquals(lUpload, lProgress.getOwnerActivity());
            assertTrue(shadowOf(lProgress).hasBeenDismissed());
            assertEquals("Your Photo was successfully uploaded to facebook. Check out http://gallery.example", ShadowToast.getTextOfLatestToast());
            File[] lStored = lFacebookPhotos.listFiles();
            assertEquals(i, lStored.length);
            List<String> lPictures = GalleryBackend.PICTURES.get(ACCOUNT_ID);
            String lPhotoId = lPictures.get(lPictures.size() - 1);
            assertTrue(new File(lFacebookPhotos, lPhotoId + ".jpg").isFile());
            assertEquals(120, BitmapFactory.decodeFile(new File(lFacebookPhotos, lPhotoId + ".jpg").getPath()).getWidth());
            assertFalse(lRegistered.contains(lPhotoId));
            lRegistered.add(lPhotoId);
        }
        System.clearProperty("facebook.photos");
    }
}
