/*
 * Holds process-wide state and helpers shared by the activities. It keeps the application instance
 * set in onCreate and lazily cached objects: the camera, the Facebook client and runner, and the
 * default shared preferences. Static fields hold the last image filename and the overlay placement
 * (relative center, relative width, rotation), which screens read and write directly. The camera
 * helpers open camera 0 on demand and pick default picture and preview size indices.
 * getOverlayDimensionRects turns the relative placement into pixel rectangles for drawing.
 */
package com.garvenex.adaa.wings;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.File;

public class WingsApplication extends Application {	
	private static WingsApplication singleton;
	private static Facebook mFacebook = null;
	private static AsyncFacebookRunner mFbRunner = null;
	private static SharedPreferences mPreferences = null;
	public final static int mSelectedOverlayId = R.drawable.ol_wings_72;
	public static String mLastWingsFilename = null;
	/**
	 * Placement is in fractions of the drawable area: center (0.5, 0.5) is the middle and width
	 * 1.0 is the full width. Height is derived from the overlay bitmap's aspect ratio, and
	 * rotation is in degrees about the overlay's center.
	 */
	public static PointF mCenterRel = new PointF(0.5f, 0.5f);
	public static float mWidthRel = 1.0f;
	public static float mRotationDegrees = 0.0f;
	public static int mSayTop = 0;
	public final static String mWingsDrawablDefaultRes = "2";
	public final static int mWingsDrawableDefaultId = R.drawable.ol_wings_l;	

	public static WingsApplication getInstance() {
		return singleton;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		singleton = this;
	}
	
	@Override
	public final void onTerminate() {
		super.onTerminate();
		
		mFacebook = null;
		mFbRunner = null;
		mPreferences = null;
	}
	
	
	/**
	 * VIEW HELPERS
	 */
	private static Camera mCamera = null;
	/**
	 * Opens camera 0 once and caches it. If opening throws, the trace is printed, null is returned
	 * and the next call tries again. The device stays held until releaseCameraInstance.
	 */
	public static Camera getCameraInstance() {
		if(mCamera != null) {
			return mCamera;
		} else {
			try
			{
				mCamera = Camera.open(0);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return mCamera;
		}
	}
	
	public static void releaseCameraInstance() {
		mCamera.release();
		mCamera = null;
	}
	
	/**
	 * Returns the index, in getSupportedPreviewSizes order, of the size whose width/height ratio
	 * is nearest preferredRatio, measured from below or above; the strict < keeps the earlier
	 * index on ties. For 1.333 with 1280x720 (1.778) then 640x480 (1.333), index 1 wins. An empty
	 * list gives 0.
	 */
	public static int getDefaultCameraPreviewSize(Camera.Parameters cameraParameters, float preferredRatio) {
		float lTmp = Float.MAX_VALUE;
		int lCameraPreviewSize = 0;
		
		for(int i = 0; i < cameraParameters.getSupportedPreviewSizes().size(); i++) {					
			float lRatioTemp = (float)cameraParameters.getSupportedPreviewSizes().get(i).width / cameraParameters.getSupportedPreviewSizes().get(i).height;
			
			if(preferredRatio >= lRatioTemp && preferredRatio - lRatioTemp < lTmp) { 
				lCameraPreviewSize = i;
				lTmp = preferredRatio - lRatioTemp;
			} else if(lRatioTemp > preferredRatio && lRatioTemp - preferredRatio < lTmp) {
				lCameraPreviewSize = i;
				lTmp = lRatioTemp - preferredRatio;
			}
		}
		
		return lCameraPreviewSize;
	}
	
	/**
	 * The limit is half the largest supported area, capped at 1,000,000 pixels; the scan takes the
	 * first size at or under it and keeps going only while the next size is under the limit and
	 * larger. For 2048x1536, 1600x1200, 1024x768, 640x480, index 2 (786,432) is returned. No fit
	 * gives 0.
	 */
	public static int getDefaultCameraSize(Camera.Parameters cameraParameters) {
		double lResolution = 0;
		double lMaxResolution = 0;
		double lResolutionTemp = 0;
		int lCameraSize = 0;
		int lResolutions[] = new int[cameraParameters.getSupportedPictureSizes().size()];
		
		for(int i = 0; i < cameraParameters.getSupportedPictureSizes().size(); i++) {
			lResolutions[i] = cameraParameters.getSupportedPictureSizes().get(i).width * cameraParameters.getSupportedPictureSizes().get(i).height;
			if(lResolutions[i] > lMaxResolution) {
				lMaxResolution = lResolutions[i];
			}
		}
		
		lMaxResolution = lMaxResolution / 2;
		if(lMaxResolution > 1000000) lMaxResolution = 1000000;
		
		for(int i = 0; i < cameraParameters.getSupportedPictureSizes().size(); i++) {
			lResolution = cameraParameters.getSupportedPictureSizes().get(i).width * cameraParameters.getSupportedPictureSizes().get(i).height;
			
			if(lResolution <= lMaxResolution) { 
				lCameraSize = i;
				// stop unless the next size is still below the limit and larger than this one
				if(i + 1 >= cameraParameters.getSupportedPictureSizes().size()) return lCameraSize;
				lResolutionTemp = cameraParameters.getSupportedPictureSizes().get(i + 1).width * cameraParameters.getSupportedPictureSizes().get(i + 1).height;
				if(!(lResolutionTemp < lMaxResolution) || !(lResolutionTemp > lResolution)) return lCameraSize;
			}
		}
		
		return lCameraSize;
	}
	
	public static Facebook getFacebook() {
		if(mFacebook == null) {
			mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		}
		return mFacebook;
	}
	
	public static void deleteFacebook() {
		mFacebook = null;
	}

	/**
	 * The runner wraps whatever mFacebook holds at its first call and is then cached, so
	 * getFacebook must come first; deleteFacebook does not reset it.
	 */
	public static AsyncFacebookRunner getFacebookRunner() {
		if(mFbRunner == null) {
			mFbRunner = new AsyncFacebookRunner(mFacebook);
		}
		return mFbRunner;
	}
	
	public static SharedPreferences getPreferences() {
		if(mPreferences == null) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(WingsApplication.getInstance());
		}
		return mPreferences;
	}
	
	/**
	 * Functionality
	 */

	/**
	 * Get the photos directory on external storage, creating it if needed.
	 * @return the directory, or null if the storage is unavailable or the directory can't be created
	 */
	public static File getWingsPhotosDirectory() {
		File lDir;
		
		// Create AppDir if not existing
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			lDir = null;
		} else {
			lDir = new File(Environment.getExternalStorageDirectory(),"ADAA_Wings_Photos");
			if (!lDir.exists()) if (!lDir.mkdirs()) lDir = null;
		}
		
		return lDir;
	}
	
	/*
	 * calculate dimensions for drawing overlay drawable
	 */
	public static void getOverlayDimensionRects(Canvas canvas, Point margin, Bitmap drawable, float widthRel, PointF centerRel, Rect srcRect, Rect dstRect) {
		float 	lHeightRel, lWidthRel, lLeftRel, lRightRel, lTopRel, lBottomRel;
		int 	lLeftAbsDst, lRightAbsDst, lTopAbsDst, lBottomAbsDst, lLeftAbsSrc, lRightAbsSrc, lTopAbsSrc, lBottomAbsSrc;
		
		int lDrawableWidth = canvas.getWidth() - margin.x * 2;
		int lDrawableHeight = canvas.getHeight() - margin.y * 2;
		float lDrawableRatio = (float)drawable.getWidth() / drawable.getHeight();
		
		// get height from width
		lWidthRel = widthRel;
		// Pixel width divided by the bitmap ratio keeps its shape. Canvas 1000x800, no margin,
		// 200x100 bitmap, width 0.5: 500x250 px, height fraction 0.3125, and centered at (0.5,
		// 0.5) dst becomes (250, 275, 750, 525).
		lHeightRel = ((int)((float)lDrawableWidth * lWidthRel) / lDrawableRatio) / (float)lDrawableHeight;
		
		// Edges are not clamped, so a center near a border gives a rectangle partly off the
		// canvas.
		lLeftRel = centerRel.x - lWidthRel / 2;
		lTopRel = centerRel.y - lHeightRel / 2;
		lRightRel = centerRel.x + lWidthRel / 2;
		lBottomRel = centerRel.y + lHeightRel / 2;

		// calculate absolute coordinates on the canvas
		lLeftAbsDst = (int)((float)lDrawableWidth * lLeftRel);
		lLeftAbsDst += margin.x; // add margin
		lTopAbsDst = (int)((float)lDrawableHeight * lTopRel);
		lTopAbsDst += margin.y; // add margin
		lRightAbsDst = (int)((float)lDrawableWidth * lRightRel);
		lRightAbsDst += margin.x; // add margin
		lBottomAbsDst = (int)((float)lDrawableHeight * lBottomRel);
		lBottomAbsDst += margin.y; // add margin
		
		// calculate drawable crops
		lLeftAbsSrc = 0;
		lTopAbsSrc = 0;
		lRightAbsSrc = drawable.getWidth();
		lBottomAbsSrc = drawable.getHeight();
		
		// generate output
		srcRect.set(lLeftAbsSrc, lTopAbsSrc, lRightAbsSrc, lBottomAbsSrc);
		dstRect.set(lLeftAbsDst, lTopAbsDst, lRightAbsDst, lBottomAbsDst);
	}
}
