/*
 * Launches the app inside Robolectric the way the platform would, and records its first screen as
 * a PNG. The steps run in a fixed order. The backend, camera and storage are set up first, because
 * setup() runs the activity's creation and resume. Then the launcher is looked up and built, the
 * main looper is drained, and only then is the laid-out window drawn into a bitmap.
 */
package com.garvenex.adaa.wings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import gallery.GalleryBackend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts Wings in Robolectric as a phone would: the host creates WingsApplication from the manifest,
 * then the manifest's launcher activity, with the gallery backend replacement up, camera 0 present
 * and external storage mounted. The first screen is saved as target/home.png.
 * Run it with the README's start command.
 */
@RunWith(WingsRunner.class)
public class WingsStart {
    @Test
    public void start() throws Exception {
        GalleryBackend.start();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent lLaunch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is read from the manifest's launch intent rather than named here, so
        // the activity the manifest marks is the one started.
        Class<? extends Activity> lLauncher = Class.forName(lLaunch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity lActivity = Robolectric.buildActivity(lLauncher, lLaunch).setup().visible().get();
        // Runs the main-thread tasks posted during startup, so the drawn screen already shows
        // their results.
        shadowOf(Looper.getMainLooper()).idle();

        View lScreen = lActivity.getWindow().getDecorView();
        Bitmap lPicture = Bitmap.createBitmap(lScreen.getWidth(), lScreen.getHeight(), Bitmap.Config.ARGB_8888);
        lScreen.draw(new Canvas(lPicture));
        // The path is relative to the working directory, and the target folder must already exist
        // there for the stream to open.
        try (FileOutputStream lOut = new FileOutputStream("target/home.png")) {
            lPicture.compress(Bitmap.CompressFormat.PNG, 100, lOut);
        }
        System.out.println("Wings started: " + lActivity.getClass().getName() + ", first screen saved as target/home.png");
    }
}
