/*
 * Checks three static helpers of WingsApplication against worked numbers: the default picture size
 * index, the default preview size index for a target ratio, and the source and destination rects
 * that place the overlay on a canvas.
 */
package com.garvenex.adaa.wings;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;

import org.junit.Test;

public class WingsApplicationTest extends WingsTestCase {
    /**
     * Takes a Parameters object from the shadowed camera 0, releases the camera at once, then
     * overwrites both supported-size lists with comma-separated WxH entries for the method under
     * test.
     */
    private static Camera.Parameters sizes(String pictureSizes, String previewSizes) {
        Camera lCamera = Camera.open(0);
        Camera.Parameters lParameters = lCamera.getParameters();
        lCamera.release();
        lParameters.set("picture-size-values", pictureSizes);
        lParameters.set("preview-size-values", previewSizes);
        return lParameters;
    }

    /**
     * In pixels for the first case: the largest, 2592x1944, is 5,038,848 and half of it 2,519,424,
     * so the million cap applies; 1280x960 at 1,228,800 is over it and 1024x768 at 786,432, index
     * 4, is under. In the second, 640x480 (307,200) and 1024x768 (786,432) fit and 2592x1944 does
     * not, so index 1; in the third, 1600x1200 is 1,920,000 against a limit of 960,000.
     */
    @Test
    public void defaultCameraSizeIsTheLargestUnderHalfTheMaximumCappedAtAMillionPixels() {
        // 2592x1944 halved is over 1,000,000, so the cap holds and 1024x768 is the first that fits.
        assertEquals(4, WingsApplication.getDefaultCameraSize(
                sizes("2592x1944,2048x1536,1600x1200,1280x960,1024x768,640x480", "640x480")));
        // In ascending order the choice grows while the next size still fits.
        assertEquals(1, WingsApplication.getDefaultCameraSize(sizes("640x480,1024x768,2592x1944", "640x480")));
        // A single size is over half of itself: none qualifies.
        assertEquals(0, WingsApplication.getDefaultCameraSize(sizes("1600x1200", "640x480")));
    }

    @Test
    public void defaultPreviewSizeHasTheClosestRatioWithTheEarlierOnTies() {
        // Ratios 1.5 and 1.25 against 1.333 differ by about 0.167 and 0.083, so 500x400 at index 1
        // wins; against 1.45 on the next line they differ by 0.2 and 0.05, so 600x400, again index
        // 1.
        assertEquals(1, WingsApplication.getDefaultCameraPreviewSize(sizes("640x480", "600x400,500x400"), 1.333f));
        assertEquals(1, WingsApplication.getDefaultCameraPreviewSize(sizes("640x480", "500x400,600x400"), 1.45f));
        // 640x480 and 320x240 are both 4:3, a tie that goes to index 0.
        assertEquals(0, WingsApplication.getDefaultCameraPreviewSize(sizes("640x480", "640x480,320x240"), 1.333f));
    }

    @Test
    public void overlayRectsFollowWidthCentreAndMargin() {
        Canvas lCanvas = new Canvas(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888));
        Bitmap lOverlay = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Rect lSrc = new Rect();
        Rect lDst = new Rect();

        // Width 0.5 of the 1000 px canvas makes the overlay 500 px wide and, keeping its 2:1
        // shape, 250 high; centred at (500, 400) that spans 250..750 by 275..525, while the source
        // is the whole 400x200 bitmap.
        WingsApplication.getOverlayDimensionRects(lCanvas, new Point(0, 0), lOverlay, 0.5f, new PointF(0.5f, 0.5f), lSrc, lDst);
        assertEquals(new Rect(0, 0, 400, 200), lSrc);
        assertEquals(new Rect(250, 275, 750, 525), lDst);

        // A margin of 100x50 leaves 800x700 inside: 400x200 px centred there, shifted by the margin.
        WingsApplication.getOverlayDimensionRects(lCanvas, new Point(100, 50), lOverlay, 0.5f, new PointF(0.5f, 0.5f), lSrc, lDst);
        assertEquals(new Rect(300, 300, 700, 500), lDst);
    }
}
