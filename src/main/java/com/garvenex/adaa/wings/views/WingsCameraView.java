package com.garvenex.adaa.wings.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garvenex.adaa.wings.WingsActivity;
import com.garvenex.adaa.wings.WingsApplication;

import java.io.IOException;

/**
 * Camera preview surface; the camera object itself comes from WingsApplication.
 */
public class WingsCameraView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Constructor
     */
    public WingsCameraView(Context aContext) {
        super(aContext);
    }
    /**
     * Actual camera initialization
     */
    @Override
    public void surfaceChanged(SurfaceHolder aHolder, int aFormat, int aW, int aH) {
        /* Check if surface is ok */
        if (aHolder.getSurface() == null) {
          return;
        }
        /* Get camera instance */
        Camera lCamera = WingsApplication.getCameraInstance();
        /* Stop it, do not leave it running */
        try {
            // The preview must be stopped before it is reconfigured; stopping a preview that never
            // started throws, and that is ignored.
            lCamera.stopPreview();
        } catch (Exception e){ }
        /* Reprocess dimensions */
        ((WingsActivity)getContext()).processDimensions();
        /* Start the camera again */
        try {
            // The preview is re-attached to the current holder after the dimensions change.
            lCamera.setPreviewDisplay(aHolder);
            lCamera.startPreview();
        } catch (Exception e){ }
    }
    @Override
    public void surfaceCreated(SurfaceHolder aHolder) {
        // Starts the preview as soon as the surface exists; surfaceChanged will restart it with
        // the final size.
        try {
            /* Get camera instance */
            Camera lCamera = WingsApplication.getCameraInstance();
            /* Tell it where to preview */
            lCamera.setPreviewDisplay(aHolder);
            /* Start the preview */
            lCamera.startPreview();
        } catch (IOException e){ }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder aHolder) { }
}
