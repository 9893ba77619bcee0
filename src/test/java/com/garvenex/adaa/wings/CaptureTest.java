/*
 * Walks the photo path of Wings from the home screen's button through the capture screen, the
 * processing screen and the preview dialog. Along the way it checks layout, camera settings, saved
 * files and the intents each screen starts. Tests share state through WingsApplication's static
 * fields and its preferences: they set the overlay's centre, width and size before a capture, and
 * read mLastWingsFilename afterwards. The camera never really fires. A test hands JPEG bytes to
 * onPictureTaken, then builds the next activity from the intent that was started, and awaits
 * off-thread work with the inherited waitFor.
 */
package com.garvenex.adaa.wings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.garvenex.adaa.wings.views.WingsCameraOverlayView;
import com.garvenex.adaa.wings.views.WingsCameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CaptureTest extends WingsTestCase {
    /**
     * Expected overlay colours in the saved or shown image. They are compared through
     * assertColour, so a small drift in each channel still passes.
     */
    private static final int WINGS_LOW = 0xFF1E88E5;
    private static final int HAND_MEDIUM = 0xFFF4511E;
    /**
     * This toast appears when storage is missing or unwritable at capture, and also when
     * processing finds no photo.
     */
    private static final String NO_SD_CARD = "Wings could not be saved to your sd-card. Please make sure that you´ve inserted a sd-card.";
    /**
     * Filled by openCaptureScreen. A later step hands the home screen the capture result through
     * this same intent, so openCaptureScreen must run before that step.
     */
    private MainActivity mHome;
    private Intent mWingsIntent;

    /** Connects, then opens the capture screen through the home screen's Wings button. */
    private ActivityController<WingsActivity> openCaptureScreen() throws Exception {
        mHome = connect();
        mHome.findViewById(R.id.homeWingsButton).performClick();
        // The capture screen is started for a result. Taking it here removes it from the queue, so
        // later reads see only intents started afterwards.
        mWingsIntent = shadowOf(mHome).getNextStartedActivityForResult().intent;
        assertEquals(WingsActivity.class.getName(), mWingsIntent.getComponent().getClassName());
        // visible() lays the window out, which the size checks on the preview frame need.
        return Robolectric.buildActivity(WingsActivity.class, mWingsIntent).setup().visible();
    }

    /** A camera's JPEG: red left half, green right half, with the EXIF orientation tag given. */
    private static File photo(File file, int orientation) throws Exception {
        // Builds a landscape 400x200 picture. With ORIENTATION_ROTATE_90 the upright image is
        // 200x400, and the red half, drawn at x 0 to 200, ends up on top.
        Bitmap lPicture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas lCanvas = new Canvas(lPicture);
        lCanvas.drawColor(Color.GREEN);
        Paint lRed = new Paint();
        lRed.setColor(Color.RED);
        lCanvas.drawRect(0, 0, 200, 200, lRed);
        try (FileOutputStream lOut = new FileOutputStream(file)) {
            lPicture.compress(Bitmap.CompressFormat.JPEG, 95, lOut);
        }
        // The tag is added to the finished file after compress, which takes no orientation.
        ExifInterface lExif = new ExifInterface(file.getPath());
        lExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        lExif.saveAttributes();
        return file;
    }

    /** The camera delivers its JPEG to the capture screen; returns the processing that it starts. */
    private static Intent capture(WingsActivity wings, byte[] jpeg) throws Exception {
        wings.onPictureTaken(jpeg, WingsApplication.getCameraInstance());
        // Processing need not start before onPictureTaken returns, so this polls until an intent
        // is queued. peek leaves the intent there for the next line to take.
        waitFor(() -> shadowOf(wings).peekNextStartedActivityForResult() != null);
        return shadowOf(wings).getNextStartedActivityForResult().intent;
    }

    /** The frame's first child of the given type, or null. */
    private static View child(FrameLayout frame, Class<? extends View> type) {
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (type.isInstance(frame.getChildAt(i))) return frame.getChildAt(i);
        }
        return null;
    }

    private static void assertColour(int expected, int actual) {
        // Checks blue, green and red in turn (shifts 0, 8 and 16) and ignores alpha; each channel
        // may differ by up to 39. For example, 0xFF2090E0 against 0xFF1E88E5 differs by 2, 8 and 5
        // in red, green and blue, so it passes.
        for (int lShift = 0; lShift <= 16; lShift += 8) {
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected),
                    Math.abs((expected >> lShift & 0xFF) - (actual >> lShift & 0xFF)) < 40);
        }
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds an x and then a y for each pointer, so four values give two pointers. An odd
        // last value is dropped by the integer division.
        int lCount = xy.length / 2;
        MotionEvent.PointerProperties[] lProperties = new MotionEvent.PointerProperties[lCount];
        MotionEvent.PointerCoords[] lCoords = new MotionEvent.PointerCoords[lCount];
        for (int i = 0; i < lCount; i++) {
            lProperties[i] = new MotionEvent.PointerProperties();
            lProperties[i].id = i;
            lCoords[i] = new MotionEvent.PointerCoords();
            lCoords[i].x = xy[2 * i];
            lCoords[i].y = xy[2 * i + 1];
        }
        long lNow = SystemClock.uptimeMillis();
        // Down time and event time are both now. The trailing arguments set no meta or button
        // state, a precision of 1 on both axes, and 0 for device, edge flags, source and flags.
        return MotionEvent.obtain(lNow, lNow, action, lCount, lProperties, lCoords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void captureScreenLetterboxesPreviewAndPlacesOverlayByTouch() throws Exception {
        WingsActivity lWings = openCaptureScreen().get();
        FrameLayout lFrame = (FrameLayout) lWings.findViewById(R.id.wingsPreviewFrame);
        View lPreview = child(lFrame, WingsCameraView.class);
        View lOverlay = child(lFrame, WingsCameraOverlayView.class);
        assertTrue(lPreview != null && lOverlay != null);

        // The camera's surface reports its size, and the preview is fitted into the frame.
        lWings.processDimensions();
        int lWidth = lFrame.getWidth();
        int lHeight = lFrame.getHeight();
        // The 320x240 preview of a camera turned 90 degrees stands 240x320, centred and touching two sides.
        assertTrue(lPreview.getWidth() == lWidth || lPreview.getHeight() == lHeight);
        assertTrue(lPreview.getWidth() <= lWidth && lPreview.getHeight() <= lHeight);
        assertEquals(240f / 320f, (float) lPreview.getWidth() / lPreview.getHeight(), 0.02f);
        assertEquals(lWidth - lPreview.getRight(), lPreview.getLeft(), 1);
        assertEquals(lHeight - lPreview.getBottom(), lPreview.getTop(), 1);
        // The overlay spans the whole frame width, not just the letterboxed preview, so the touch
        // shares below are fractions of the frame.
        assertEquals(lWidth, lOverlay.getWidth());

        Camera lCamera = WingsApplication.getCameraInstance();
        Camera.Parameters lParameters = lCamera.getParameters();
        // With no size stored in preferences, the first listed size (320 wide) is used for both
        // preview and picture. The rotation parameter matches the display orientation.
        assertEquals(320, lParameters.getPreviewSize().width);
        assertEquals(320, lParameters.getPictureSize().width);
        assertEquals("90", lParameters.get("rotation"));
        assertEquals(90, shadowOf(lCamera).getDisplayOrientation());

        // One finger moves the centre by its step as a share of the frame.
        lWings.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        lWings.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 110));
        assertEquals(0.5f + 20f / lWidth, WingsApplication.mCenterRel.x, 0.0001f);
        assertEquals(0.5f + 10f / lHeight, WingsApplication.mCenterRel.y, 0.0001f);

        // Two fingers moving apart widen the overlay, and turn it along the line between them.
        lWings.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 200, 200));
        lWings.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 200, 300));
        double lOld = 100.0 / lWidth;
        double lNew = Math.hypot(100.0 / lWidth, 100.0 / lHeight);
        assertEquals(1.0 + lNew - lOld, WingsApplication.mWidthRel, 0.0001);
        // The line from (100, 200) to (200, 300) rises equally in x and y, which gives 45 degrees.
        assertEquals(45f, WingsApplication.mRotationDegrees, 0.001f);
    }

    @Test
    public void settingsAndMenuOpenPreferencesWhoseChoiceTheCaptureScreenUses() throws Exception {
        ActivityController<WingsActivity> lController = openCaptureScreen();
        WingsActivity lWings = lController.get();
        // Both the menu item and the settings button open the preferences screen for a result. The
        // menu's intent is taken off the queue before the button's intent is read.
        assertTrue(shadowOf(lWings).clickMenuItem(R.id.menuPreferences));
        assertEquals(WingsPreferencesActivity.class.getName(),
                shadowOf(lWings).getNextStartedActivityForResult().intent.getComponent().getClassName());
        lWings.findViewById(R.id.wingsSettingsButton).performClick();
        Intent lPreferencesIntent = shadowOf(lWings).getNextStartedActivityForResult().intent;
        assertEquals(WingsPreferencesActivity.class.getName(), lPreferencesIntent.getComponent().getClassName());

        // Acts out a return from the preferences screen: the activity is paused while the choices
        // change, then given the result and resumed. Index 2 is the 800x600 picture size and index
        // 1 the 640x480 preview size, as PreferencesTest lists them.
        lController.pause();
        WingsApplication.getPreferences().edit().putString("cameraSize", "2").putString("cameraPreviewSize", "1").commit();
        shadowOf(lWings).receiveResult(lPreferencesIntent, Activity.RESULT_OK, null);
        lController.resume();
        lWings.processDimensions();

        Camera.Parameters lParameters = WingsApplication.getCameraInstance().getParameters();
        assertEquals(800, lParameters.getPictureSize().width);
        assertEquals(640, lParameters.getPreviewSize().width);
    }

    @Test
    public void captureSavesThePhotoAndStartsProcessing() throws Exception {
        WingsActivity lWings = openCaptureScreen().get();
        // The button is pressed as a user would, but the camera callback is then driven by hand
        // with a prepared photo.
        lWings.findViewById(R.id.wingsCaptureButton).performClick();
        byte[] lJpeg = Files.readAllBytes(photo(File.createTempFile("camera", ".jpg"), ExifInterface.ORIENTATION_ROTATE_90).toPath());

        assertEquals(WingsprocessActivity.class.getName(), capture(lWings, lJpeg).getComponent().getClassName());
        File lSaved = new File(WingsApplication.mLastWingsFilename);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ADAA_Wings_Photos"), lSaved.getParentFile());
        assertTrue(lSaved.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // The bytes are stored exactly as received; turning the photo upright by its EXIF tag is
        // left to processing.
        assertArrayEquals(lJpeg, Files.readAllBytes(lSaved.toPath()));
    }

    @Test
    public void captureWithoutWritableStorageIsCancelled() throws Exception {
        WingsActivity lWings = openCaptureScreen().get();
        // Storage goes away only after the screen is open, so the failing check is the one made
        // when the picture arrives.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        lWings.onPictureTaken(new byte[] {1, 2, 3}, WingsApplication.getCameraInstance());

        // No wait comes before these checks. With storage unmounted, the toast, the result and the
        // finish all happen within onPictureTaken, whereas the failing write below has to be
        // awaited.
        assertEquals(NO_SD_CARD, ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lWings).getResultCode());
        assertTrue(lWings.isFinishing());
        // No file name is recorded for a capture that saved nothing.
        assertNull(WingsApplication.mLastWingsFilename);

        // Mounted, but the photos folder is a plain file: the write fails and the capture is cancelled the same way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // createNewFile returns true only if nothing was at that path yet, so this also confirms
        // that the first capture made no folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ADAA_Wings_Photos").createNewFile());
        // Clears the first toast, so the check below can only match a toast from the second
        // capture.
        ShadowToast.reset();
        WingsActivity lUnwritable = openCaptureScreen().get();
        lUnwritable.onPictureTaken(new byte[] {1, 2, 3}, WingsApplication.getCameraInstance());
        waitFor(lUnwritable::isFinishing);
        assertEquals(NO_SD_CARD, ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lUnwritable).getResultCode());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(WingsApplication.mLastWingsFilename);
    }

    @Test
    public void processingDrawsTheChosenOverlayWherePlacedAndHomeOpensThePreview() throws Exception {
        WingsActivity lWings = openCaptureScreen().get();
        // Value 1 is the Low resolution, which draws in WINGS_LOW.
        WingsApplication.getPreferences().edit().putString("wingsOverlaySize", "1").commit();
        // On the upright 200x400 result, this puts the overlay's centre at (100, 100) and makes
        // the overlay 100 px wide.
        WingsApplication.mCenterRel.set(0.5f, 0.25f);
        WingsApplication.mWidthRel = 0.5f;
        Intent lProcessIntent = capture(lWings,
                Files.readAllBytes(photo(File.createTempFile("camera", ".jpg"), ExifInterface.ORIENTATION_ROTATE_90).toPath()));

        ActivityController<WingsprocessActivity> lController = Robolectric.buildActivity(WingsprocessActivity.class, lProcessIntent).setup();
        WingsprocessActivity lProcess = lController.get();
        // Processing runs off the main thread and ends by finishing the activity, so the test
        // waits for that.
        waitFor(lProcess::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(lProcess).getResultCode());
        assertEquals("Wings processed and saved to your sd-card.", ShadowToast.getTextOfLatestToast());
        // Brought to the front again, the screen does not process the photo a second time.
        lController.stop().restart();
        joinThreads("WingsProcess");
        assertEquals(1, ShadowToast.shownToastCount());

        // Turned upright: the red left half on top. The low overlay, 100x50 px, is centred at (100, 100).
        Bitmap lResult = BitmapFactory.decodeFile(WingsApplication.mLastWingsFilename);
        assertEquals(200, lResult.getWidth());
        assertEquals(400, lResult.getHeight());
        // The overlay spans x 50 to 150 and y 75 to 125. Points (100, 100) and (60, 100) fall
        // inside it, (100, 140) lies below it on the red half, and (100, 300) lies on the green
        // half.
        assertColour(WINGS_LOW, lResult.getPixel(100, 100));
        assertColour(WINGS_LOW, lResult.getPixel(60, 100));
        assertColour(Color.RED, lResult.getPixel(100, 140));
        assertColour(Color.RED, lResult.getPixel(10, 10));
        assertColour(Color.GREEN, lResult.getPixel(100, 300));

        // The capture screen hands the result on, and the home screen opens the preview.
        shadowOf(lWings).receiveResult(lProcessIntent, Activity.RESULT_OK, null);
        assertTrue(lWings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lWings).getResultCode());
        // mWingsIntent ties this result to the capture screen that openCaptureScreen started,
        // after which the home screen starts the preview.
        shadowOf(mHome).receiveResult(mWingsIntent, Activity.RESULT_OK, null);
        assertEquals(WingsdialogActivity.class.getName(),
                shadowOf(mHome).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void processingWithoutItsCaptureIsCancelled() throws Exception {
        // Points the file name at storage that holds no such file, and gives the processing screen
        // no intent, so it has no photo to work on.
        WingsApplication.mLastWingsFilename = new File(Environment.getExternalStorageDirectory(), "missing.jpg").getPath();
        WingsprocessActivity lProcess = Robolectric.buildActivity(WingsprocessActivity.class).setup().get();
        waitFor(lProcess::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lProcess).getResultCode());
        assertEquals(NO_SD_CARD, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps the overlay preference on the preferences screen; returns the laid out rows of its dialog. */
    private static ListView openOverlayChoice(WingsPreferencesActivity preferences) {
        ListView lList = preferences.getListView();
        // Preference rows are matched by key. getChildAt(i) refers to position i only while the
        // list is laid out and not scrolled, which the caller's visible() screen provides.
        for (int i = 0; i < lList.getCount(); i++) {
            if ("selectOverlay".equals(((Preference) lList.getItemAtPosition(i)).getKey())) {
                lList.performItemClick(lList.getChildAt(i), i, i);
            }
        }
        // Runs queued main-thread work, so the dialog and its rows are in place before getChildAt
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void theHandChosenInPreferencesIsShownAndDrawnAtMediumWithoutAResolution() throws Exception {
        WingsPreferencesActivity lPreferences = Robolectric.buildActivity(WingsPreferencesActivity.class).setup().visible().get();
        ListView lRows = openOverlayChoice(lPreferences);
        assertEquals(2, lRows.getCount());
        String[] lTexts = {"Wings", "Hand"};
        int[] lImageWidths = {144, 72};
        for (int i = 0; i < 2; i++) {
            CheckedTextView lText = (CheckedTextView) lRows.getChildAt(i).findViewById(R.id.check);
            assertEquals(lTexts[i], lText.getText().toString());
            assertEquals(1, lText.getLineCount());
            // No overlay is stored yet, so findIndexOfValue gives -1 and neither row is checked.
            assertFalse(lText.isChecked());
            assertEquals(lImageWidths[i], ((ImageView) lRows.getChildAt(i).findViewById(R.id.image)).getDrawable().getIntrinsicWidth());
        }
        lRows.performItemClick(lRows.getChildAt(1), 1, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The stored value is the hand drawable's resource id, written as a string.
        assertEquals(String.valueOf(R.drawable.ol_hand_72), WingsApplication.getPreferences().getString("selectOverlay", null));
        // Reopening builds a new dialog, and with it a new checked index taken from the stored
        // value.
        lRows = openOverlayChoice(lPreferences);
        assertTrue(((CheckedTextView) lRows.getChildAt(1).findViewById(R.id.check)).isChecked());

        // No overlay resolution is stored: the capture screen and the photo both take the medium hand.
        WingsActivity lWings = openCaptureScreen().get();
        // mOverlay is private to the overlay view, so reflection is used to read the bitmap it
        // draws.
        Bitmap lShown = ReflectionHelpers.getField(child((FrameLayout) lWings.findViewById(R.id.wingsPreviewFrame), WingsCameraOverlayView.class), "mOverlay");
        assertEquals(160, lShown.getWidth());
        assertColour(HAND_MEDIUM, lShown.getPixel(80, 100));
        Intent lProcessIntent = capture(lWings,
                Files.readAllBytes(photo(File.createTempFile("camera", ".jpg"), ExifInterface.ORIENTATION_ROTATE_90).toPath()));
        WingsprocessActivity lProcess = Robolectric.buildActivity(WingsprocessActivity.class, lProcessIntent).setup().get();
        waitFor(lProcess::isFinishing);
        // (100, 200) is the centre of the upright 200x400 photo, where the overlay sits when this
        // test has not moved it.
        assertColour(HAND_MEDIUM, BitmapFactory.decodeFile(WingsApplication.mLastWingsFilename).getPixel(100, 200));
    }

    @Test
    public void previewShowsThePhotoAndItsButtonsDecideTheUpload() throws Exception {
        mHome = connect();
        // Normal orientation leaves the 400x200 photo as it is, so the preview shows it 400 wide.
        WingsApplication.mLastWingsFilename = photo(File.createTempFile("IMG_", ".jpg"), ExifInterface.ORIENTATION_NORMAL).getPath();
        // Back gives RESULT_CANCELED and the home screen stays; Upload gives RESULT_OK and the upload starts.
        int[] lButtons = {R.id.wingsdialogBackButton, R.id.wingsdialogUploadButton};
        int[] lResults = {Activity.RESULT_CANCELED, Activity.RESULT_OK};
        String[] lStarted = {null, WingsuploadActivity.class.getName()};
        for (int i = 0; i < lButtons.length; i++) {
            Intent lDialogIntent = openPreview(mHome);
            WingsdialogActivity lDialog = Robolectric.buildActivity(WingsdialogActivity.class, lDialogIntent).setup().get();
            Bitmap lShown = ((BitmapDrawable) ((ImageView) lDialog.findViewById(R.id.wingsdialogPreviewImage)).getDrawable()).getBitmap();
            assertEquals(400, lShown.getWidth());
            // On the default screen, 320 dp wide, each word stands left of its own button, and all four fit.
            int lLeft = 0;
            // From left to right: Upload text, Upload button, Back text, Back button. Each must
            // have a width and start no further left than the previous view's right edge.
            for (int lId : new int[] {R.id.wingsdialogUploadText, R.id.wingsdialogUploadButton, R.id.wingsdialogBackText, R.id.wingsdialogBackButton}) {
                View lView = lDialog.findViewById(lId);
                int[] lAt = new int[2];
                lView.getLocationInWindow(lAt);
                assertTrue(lView.getWidth() > 0 && lAt[0] >= lLeft);
                lLeft = lAt[0] + lView.getWidth();
            }
            assertTrue(lLeft <= lDialog.findViewById(R.id.wingsdialogLayout).getWidth());

            lDialog.findViewById(lButtons[i]).performClick();
            // Tapped again, and drawn again before it closes, the preview finds no recycled bitmap.
            lDialog.findViewById(lButtons[i]).performClick();
            lDialog.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            assertTrue(lDialog.isFinishing());
            assertEquals(lResults[i], shadowOf(lDialog).getResultCode());
            // Clearing first means the intent read below can only come from receiveResult; it is
            // null when Back starts nothing.
            shadowOf(mHome).clearNextStartedActivities();
            shadowOf(mHome).receiveResult(lDialogIntent, lResults[i], null);
            Intent lNext = shadowOf(mHome).getNextStartedActivity();
            assertEquals(lStarted[i], lNext == null ? null : lNext.getComponent().getClassName());
        }
    }
}
