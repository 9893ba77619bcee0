/*
 * Draws one overlay bitmap on top of the camera preview. Its position comes from an offset, and
 * its size, centre and rotation come from static values in WingsApplication. Both setters store
 * the new value and invalidate the view, so the next onDraw recomputes the source and destination
 * rects from the current canvas.
 */
package com.garvenex.adaa.wings.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.garvenex.adaa.wings.WingsApplication;

public class WingsCameraOverlayView extends View {
    /* Local variables */
    private Bitmap mOverlay = null;
    private Point mOffset = new Point(0, 0);
    public Rect swap = new Rect();
    /**
     * Constructor
     */
    public WingsCameraOverlayView(Context aContext, Bitmap aOverlay) {
        super(aContext);
        this.mOverlay = aOverlay;
    }
    /**
     * Set overlay offset in absolute screen coords
     */
    public void setOffsetAbs(int aX, int aY) {
        this.mOffset.x = aX;
        this.mOffset.y = aY;
        this.invalidate();
    }
    /**
     * Set overlay bitmap
     */
    public void setOverlay(Bitmap aOverlay) {
        this.mOverlay = aOverlay;
        this.invalidate();
    }
    @Override
    protected void onDraw(Canvas aCanvas) {
        Paint lPaint = new Paint();
        lPaint.setStyle(Paint.Style.FILL);
        lPaint.setColor(Color.WHITE);
        // Both rects start empty and are filled in by getOverlayDimensionRects as output
        // parameters.
        Rect lSrc = new Rect();
        Rect lDst = new Rect();
        /* Set rect dimensions */
        WingsApplication.getOverlayDimensionRects(aCanvas, this.mOffset, this.mOverlay, WingsApplication.mWidthRel, WingsApplication.mCenterRel, lSrc, lDst);
        /* Set overlay destination */
        aCanvas.rotate(WingsApplication.mRotationDegrees, lDst.centerX(), lDst.centerY());
        // The canvas was first rotated about the destination rect's centre, so the bitmap turns in
        // place rather than around the view's corner.
        aCanvas.drawBitmap(this.mOverlay, lSrc, lDst, lPaint);
    }
}
