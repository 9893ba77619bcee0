/*
 * Runs a camera screen that shows the live preview with an overlay bitmap the user can drag,
 * pinch-scale and rotate, then takes a photo and hands it on to a processing activity. onResume
 * builds the preview and overlay views from stored preferences and, when flagged, picks the
 * picture and preview sizes. processDimensions then fits the preview into the frame, centres it
 * and sends the sizes and rotation to the camera. Touch gestures change the overlay's centre,
 * relative width and rotation through fields on WingsApplication, then invalidate the overlay so
 * it redraws. A capture click takes a picture, and onPictureTaken writes the JPEG on a background
 * thread, stores its path on WingsApplication and starts the processing activity, whose result
 * ends this one.
 */
package com.garvenex.adaa.wings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garvenex.adaa.wings.views.WingsCameraOverlayView;
import com.garvenex.adaa.wings.views.WingsCameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("deprecation")
public class WingsActivity extends Activity implements OnClickListener, PictureCallback {
	
    /** Dialog-ids **/
    private static final int DIALOG_WINGS_PROCESSING = 1;
    
    /** Intent-ids **/
    private static final int ACTIVITY_PREFERENCES = 1;
    /**
     * Request codes let onActivityResult tell the preferences screen, which only triggers a size
     * refresh, from the processing screen, which ends this activity.
     */
    private static final int ACTIVITY_PROCESSING = 2;
    
	private WingsCameraView mPreview;
	private WingsCameraOverlayView mPreviewOverlay;
	private FrameLayout mFrame;
	private View mCaptureButton;
	private View mSettingsButton;
	
	/**
	 * Frame size in pixels, filled by processDimensions; the touch handler divides finger movement
	 * by it to turn pixels into fractions of the frame.
	 */
	private Point mFrameDimension = new Point(0, 0);
	/**
	 * Preview size after the rotation swap and scaling to fit the frame; with mPreviewFrameOffset
	 * it places the preview centred in the frame.
	 */
	private Point mPreviewFrameDimension = new Point(0, 0);
	private Point mPreviewFrameOffset = new Point(0, 0);
	/**
	 * Last one-finger position; null means the next one-finger event only records a start point
	 * and moves nothing. It is cleared when a pinch starts or the finger lifts.
	 */
	private PointerCoords mOldCenterTouchCoords = null;
	/**
	 * Last two-finger vector in frame fractions; null means the next pinch event only records it
	 * and does not scale.
	 */
	private PointerCoords mOldScaleTouchVec = null;
	
	/**
	 * Set once a rotation gesture has chosen its direction and cleared on ACTION_UP; goRight and
	 * goLeft are not cleared there, so the last direction carries into the next gesture.
	 */
	private boolean mScreenTouched = false;
	private boolean goRight = false;
	private boolean goLeft = false;
	
	/**
	 * Picture and preview sizes chosen in onResume from the camera's supported lists;
	 * processDimensions needs both to be set.
	 */
	private Size mCameraSize, mCameraPreviewSize;
	/**
	 * Blocks a second capture and the settings button while a picture is being taken, saved or
	 * processed; reset when that flow ends or fails.
	 */
	private boolean mOnCaptureButtonClicked = false;
	/**
	 * Tells onResume to choose camera sizes again; set at creation and after returning from
	 * preferences, so a plain resume keeps the previous sizes.
	 */
	private boolean mUpdateCameraDimensions = false;
    
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wings);
        
        // Setup the controls.
        mCaptureButton = findViewById(R.id.wingsCaptureButton);
        mSettingsButton = findViewById(R.id.wingsSettingsButton);
        
        mCaptureButton.setClickable(true);
        mCaptureButton.setOnClickListener(this);
        
        mSettingsButton.setClickable(true);
        mSettingsButton.setOnClickListener(this);
        
    	mUpdateCameraDimensions = true;
    	
    }
    
    @Override
    protected void onPause() {
    	
    	super.onPause();
    	
    	/** Release the camera instance **/
    	WingsApplication.releaseCameraInstance();
    	
    	/** Remove the preview **/
    	if (mPreview != null) {
    		// onResume always creates new preview and overlay views, so the old ones are taken out
    		// of the frame here rather than piling up.
    		mFrame.removeView(mPreview);
    		mPreview = null;
    	}
    	
    	/** Remove the preview-overlay **/
    	if (mPreviewOverlay != null) {
    		mFrame.removeView(mPreviewOverlay);
    		mPreviewOverlay = null;
    	}
    	
    }
    
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
        // Initialize everything related to the camera preview.
    	Camera lCamera = WingsApplication.getCameraInstance();
    	SharedPreferences lPrefForOverlay = WingsApplication.getPreferences();
    	
        // Setup wings-preview.
        mPreview = new WingsCameraView(this);
        // The stored overlay choice is a drawable id held as a string: ol_hand_72 picks the hand
        // bitmaps, and ol_wings_72 or any other id picks the wings bitmaps. Parsing throws if the
        // stored string is not a number.
        switch (Integer.parseInt(lPrefForOverlay.getString("selectOverlay", String.valueOf(R.drawable.ol_wings_72)))) {
        
        	case R.drawable.ol_hand_72: {     		
        		// Size values 1, 2 and 3 pick the l, m and h bitmaps; any other number picks m.
        		switch (Integer.parseInt(lPrefForOverlay.getString("wingsOverlaySize", String.valueOf(R.drawable.ol_wings_72)))) {
        			case 1:
        		        mPreviewOverlay = new WingsCameraOverlayView(this, BitmapFactory.decodeResource(getResources(), R.drawable.ol_hand_l));
        				break;
        				
        			case 2:
        		        mPreviewOverlay = new WingsCameraOverlayView(this, BitmapFactory.decodeResource(getResources(), R.drawable.ol_hand_m));
        				break;
        				
        			case 3:
        		        mPreviewOverlay = new WingsCameraOverlayView(this, BitmapFactory.decodeResource(getResources(), R.drawable.ol_hand_h));
        				break;
        				
        			default:
        		        mPreviewOverlay = new WingsCameraOverlayView(this, BitmapFactory.decodeResource(getResources(), R.drawable.ol_hand_m));
        				break;
        		}
        		
        		break;
        	}
        	
        	case R.drawable.ol_wings_72: {
        		switch (Integer.parseInt(lPrefForOverlay.getString("wingsOverlaySize", String.valueOf(R.drawable.ol_wings_72)))) {
					case 1:
						mPreviewOverlay = new WingsCameraOverlayView(this, BitmapFactory.decodeResource(getResources(), R.drawable.ol_wings_l));
						break;

					case 2:
						mPreviewOverlay = new WingsCameraOverlayView(this, BitmapFactory.decodeResource(getResources(), R.drawable.ol_wings_m));
						break;

					case 3:
						mPreviewOverlay = new WingsCameraOverlayView(this, BitmapFactory.decodeResource(getResources(), R.drawable.ol_wings_h));
						break;

					default:
						mPreviewOverlay = new WingsCameraOverlayView(this, BitmapFactory.decodeResource(getResources(), R.drawable.ol_wings_m));
						break;
				}
    			break;
    		}
    		
    		default: {
    			mPreviewOverlay = new WingsCameraOverlayView(this, BitmapFactory.decodeResource(getResources(), R.drawable.ol_wings_m));
				break;
    		}
    		
        }
        
        // The preview view is registered as its own surface callback, so it is told when its
        // drawing surface is created, changed or destroyed.
        final SurfaceHolder lHolder = mPreview.getHolder();
        lHolder.addCallback(mPreview);
        lHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        mFrame = (FrameLayout) findViewById(R.id.wingsPreviewFrame);
        mFrame.addView(mPreview);
        mFrame.addView(mPreviewOverlay);
        // Raised after the new views are added so the buttons stay on top within their parent.
        mCaptureButton.bringToFront();
        mSettingsButton.bringToFront();
        
    	// Sizes are chosen again only when flagged; otherwise mCameraSize and mCameraPreviewSize
    	// keep their earlier values.
    	if (!mUpdateCameraDimensions) {
    		return;
    	}
    	mUpdateCameraDimensions = false;
    	
		Camera.Parameters lCameraParameters = lCamera.getParameters();
		SharedPreferences lPreferences = WingsApplication.getPreferences();
		
		// Get the camera's photo and preview dimensions matching to the stored preferences or defaults.
		mCameraSize = lCameraParameters.getSupportedPictureSizes().get(Integer.parseInt(lPreferences.getString("cameraSize", String.valueOf(WingsApplication.getDefaultCameraSize(lCameraParameters)))));
		float lPreferredRatio = (float) mCameraSize.width / (float) mCameraSize.height;
		mCameraPreviewSize = lCameraParameters.getSupportedPreviewSizes().get(Integer.parseInt(lPreferences.getString("cameraPreviewSize", String.valueOf(WingsApplication.getDefaultCameraPreviewSize(lCameraParameters, lPreferredRatio)))));
		
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// Any menu item opens the preferences; the selected item is not checked.
    	Intent lPreferencesIntent = new Intent(this, WingsPreferencesActivity.class);
    	startActivityForResult(lPreferencesIntent, ACTIVITY_PREFERENCES);
    	
        return true;
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
    	super.onConfigurationChanged(newConfig);
    	
    }
    
    
    /**
     * Refreshes the camera dimensions after the preferences were changed and
     * finishes this activity once the processing activity has returned.
     **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	switch (requestCode) {
    		case ACTIVITY_PREFERENCES: {
    	    	// This only sets the flag; onResume runs after the result arrives and does the
    	    	// actual re-read.
    	    	mUpdateCameraDimensions = true;
    			break;
    		}
    		
    		case ACTIVITY_PROCESSING: {
    			mOnCaptureButtonClicked = false;
    			// The processing screen's result code is passed on to whoever started this
    			// activity.
    			setResult(resultCode);
    			finish();
    			break;
    		}
    	}
    	
    }
    
	public void onClick(View view) {
		
		// A capture in progress blocks both buttons.
		if ((view == mCaptureButton) && (!mOnCaptureButtonClicked)) {
			
			mOnCaptureButtonClicked = true;
			Camera lCamera = WingsApplication.getCameraInstance();
			// Only the JPEG callback is given, so onPictureTaken receives compressed image bytes.
			lCamera.takePicture(null, null, null, this);
			
			return;
			
		} else {
			
			if ((view == mSettingsButton) && (!mOnCaptureButtonClicked)) {
				Intent lPreferencesIntent = new Intent(this, WingsPreferencesActivity.class);
		    	startActivityForResult(lPreferencesIntent, ACTIVITY_PREFERENCES);
			}
			
		}
		
	}
	
	/**
	 * One finger drags the overlay centre, and two fingers scale it by the change in finger
	 * distance while rotating it along the line between them; three or more are ignored. Handled
	 * down and move events return true, and ACTION_UP resets the gesture state and returns false.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		double delta_x = 0;
		double delta_y = 0; 
		double radians = 0;
		
		switch (event.getAction()) {

		    case MotionEvent.ACTION_DOWN:
		    case MotionEvent.ACTION_MOVE: {
		    	
		    	int lTouchCount = event.getPointerCount();
		    	
		    	if (lTouchCount == 1) {
		    	
		    		// Move the wing according to the received positioning-events.
		    		
		    		PointerCoords lTouchCoords = new PointerCoords();
		    		event.getPointerCoords(0, lTouchCoords);
		    		
		    		if (mOldCenterTouchCoords == null) {
		    			mOldCenterTouchCoords = new PointerCoords();
		    		} else {
		    			
		    			int lDiffAbsX = (int) (lTouchCoords.x - mOldCenterTouchCoords.x);
		    			int lDiffAbsY = (int) (lTouchCoords.y - mOldCenterTouchCoords.y);
		    			
		    			// A step of more than 50 pixels to the right or downward is treated as a
		    			// jump and ignored.
		    			if ((lDiffAbsX > 50) || (lDiffAbsY > 50)) {
		    				lDiffAbsX = 0;
		    				lDiffAbsY = 0;
		    			}
		    			
		    			// Movement becomes a fraction of the frame: moving from (100,200) to
		    			// (130,190) in a 1200x1280 frame shifts the centre by 0.025 and about
		    			// -0.0078.
		    			float lDiffRelX = lDiffAbsX / (float) mFrameDimension.x;
		    			float lDiffRelY = lDiffAbsY / (float) mFrameDimension.y;
		    			
		    			WingsApplication.mCenterRel.x += lDiffRelX;
		    			WingsApplication.mCenterRel.y += lDiffRelY;
		    			mPreviewOverlay.invalidate();
		    			
		    		}
		    		
		    		mOldCenterTouchCoords.x = lTouchCoords.x;
		    		mOldCenterTouchCoords.y = lTouchCoords.y;
		    		// Switching to one finger ends any pinch, so the next pinch starts fresh.
		    		mOldScaleTouchVec = null;
		    		
		    		return true;
		    		
		    	} else {
		    	
		    		if (lTouchCount == 2) {
		    			
		    			// Scale the overlay according to the given displacement vector.
		    			
		    			PointerCoords lTouchCoords1 = new PointerCoords();
		    			event.getPointerCoords(0, lTouchCoords1);
		    			
		    			PointerCoords lTouchCoords2 = new PointerCoords();
		    			event.getPointerCoords(1, lTouchCoords2);
		    			
		    			if (mOldScaleTouchVec == null) {
		    				mOldScaleTouchVec = new PointerCoords();
		    			} else {
		    				
		    				// Old finger distance, already in frame fractions.
		    				double lDiffOld = Math.sqrt(((mOldScaleTouchVec.x * mOldScaleTouchVec.x) + (mOldScaleTouchVec.y * mOldScaleTouchVec.y)));
		    				
		    				PointerCoords lScaleTouchVec = new PointerCoords();
		    				// Each axis is divided by its own frame side, so a 600-pixel spread
		    				// across a 1200-pixel width counts as 0.5, the same as 640 pixels of a
		    				// 1280 height.
		    				lScaleTouchVec.x = (lTouchCoords2.x - lTouchCoords1.x) / mFrameDimension.x;
			    			lScaleTouchVec.y = (lTouchCoords2.y - lTouchCoords1.y) / mFrameDimension.y;
			    			double lDiffNew = Math.sqrt(((lScaleTouchVec.x * lScaleTouchVec.x) + (lScaleTouchVec.y * lScaleTouchVec.y)));
		    				
			    			// Width changes by the change in normalised distance: a spread growing
			    			// from 0.3 to 0.4 adds 0.1.
			    			WingsApplication.mWidthRel += (float) (lDiffNew - lDiffOld); 
			    			mPreviewOverlay.invalidate();

		    			}
		    			
		    			mOldScaleTouchVec.x = (lTouchCoords2.x - lTouchCoords1.x) / mFrameDimension.x;
		    			mOldScaleTouchVec.y = (lTouchCoords2.y - lTouchCoords1.y) / mFrameDimension.y;
		    			mOldCenterTouchCoords = null;
		    			
				// Rotate the overlay along the line between both fingers, keeping the
				// direction chosen at the start of the gesture until the fingers are lifted.
				if (!mScreenTouched){	
					// With no direction yet, the pointer further left becomes the start of the
					// vector. Pointer 0 on the left sets goRight and pointer 0 on the right sets
					// goLeft; equal x sets neither, leaving both deltas at 0, so the angle comes
					// out as 0.
					if (!goRight && !goLeft) {
		        		if (event.getX(0) > event.getX(1)) {
		        			delta_x = event.getX(0) - event.getX(1);
		        			delta_y = event.getY(0) - event.getY(1);
		        			
		        			goRight = false;
		        			goLeft = true;
		        			mScreenTouched = true;			        			
		        		}
		        		if (event.getX(0) < event.getX(1)) {
		        			delta_x = event.getX(1) - event.getX(0);
		        			delta_y = event.getY(1) - event.getY(0);
		        			
		        			goRight = true;
		        			goLeft = false;
		        			mScreenTouched = true;
		        		}  	
		        	} 
				}
				
				// During a gesture, the direction fixed at its start decides the vector even if
				// the fingers cross: goRight measures pointer 1 minus pointer 0, and goLeft
				// measures pointer 0 minus pointer 1.
				if (mScreenTouched && goRight) {
		        	delta_x = event.getX(1) - event.getX(0);		        	
		        	delta_y = event.getY(1) - event.getY(0);
		        } 
		        
		        // At the start of a later gesture, with a previous direction and less than 90
		        // degrees of rotation, the leftmost pointer again becomes the start.
		        if (!mScreenTouched && goRight && Math.abs(WingsApplication.mRotationDegrees) < 90) {		        	
		        	if (event.getX(0) < event.getX(1)) {	 	       	
		        		delta_x = event.getX(1) - event.getX(0);
		        		delta_y = event.getY(1) - event.getY(0);
		        		
		        		goRight = true;
		        		goLeft = false;
		        		mScreenTouched = true;
		        	}
		        	if (event.getX(0) > event.getX(1)) {
		        		delta_x = event.getX(0) - event.getX(1);
		        		delta_y = event.getY(0) - event.getY(1);
		        		
		        		goRight = false;
		        		goLeft = true;
		        		mScreenTouched = true;
		        	}
		        }
		        
		        // From 90 degrees up, the flags are set opposite to the finger order, so the
		        // following move events use the reversed vector: two fingers level side by side
		        // then give about 180 degrees rather than 0.
		        if (!mScreenTouched && goRight && Math.abs(WingsApplication.mRotationDegrees) >= 90) {		        	
		        	if (event.getX(0) < event.getX(1)) {
		        		delta_x = event.getX(1) - event.getX(0); 
		        		delta_y = event.getY(1) - event.getY(0); 
		        		
		        		goRight = false;
		        		goLeft = true;
		        		mScreenTouched = true;
		        	}
		        	if (event.getX(0) > event.getX(1)) {
		        		delta_x = event.getX(0) - event.getX(1); 
		        		delta_y = event.getY(0) - event.getY(1); 
		        		
		        		goRight = true;
		        		goLeft = false;
		        		mScreenTouched = true;
		        	}
		        }
		        
		        if (mScreenTouched && goLeft) {
		        	delta_x = event.getX(0) - event.getX(1); 		        	
		        	delta_y = event.getY(0) - event.getY(1);
		        }
		         
		        if (!mScreenTouched && goLeft && Math.abs(WingsApplication.mRotationDegrees) < 90) {		        	
		        	if (event.getX(0) > event.getX(1)) {	
		        		delta_x = event.getX(0) - event.getX(1);
		        		delta_y = event.getY(0) - event.getY(1);
		        		
		        		goRight = false;
		        		goLeft = true;
		        		mScreenTouched = true;
		        	}
		        	if (event.getX(0) < event.getX(1)) {
		        		delta_x = event.getX(1) - event.getX(0); 
		        		delta_y = event.getY(1) - event.getY(0);
		        		
		        		goRight = true;
		        		goLeft = false;
		        		mScreenTouched = true;
		        	}
	
		        } 
		        if (!mScreenTouched && goLeft && Math.abs(WingsApplication.mRotationDegrees) >= 90) {		        	
		        	if (event.getX(0) > event.getX(1)) {
		        		delta_x = event.getX(0) - event.getX(1);
		        		delta_y = event.getY(0) - event.getY(1);
		        		
		        		goRight = true;
		        		goLeft = false;
		        		mScreenTouched = true;
		        	}
		        	if (event.getX(0) < event.getX(1)) {
		        		delta_x = event.getX(1) - event.getX(0); 
		        		delta_y = event.getY(1) - event.getY(0);
		        		
		        		goRight = false;
		        		goLeft = true;
		        		mScreenTouched = true;
		        	}
		        }        
		        
		    // atan2 returns radians from -pi to pi, converted here to degrees from -180 to 180;
		    // pointer 0 at (100,500) and pointer 1 at (300,300) with goRight give delta
		    // (200,-200), which is -45 degrees.
		    radians = Math.atan2(delta_y, delta_x);          
			WingsApplication.mRotationDegrees = (float) ((180 * radians) / Math.PI);

		    			return true;
		    		
		    		} else {
		    			// Three or more fingers are not handled.
		    			return false;
		    		}

		    	}
		    	
		    }
		    
		    case MotionEvent.ACTION_UP: {
		    	// Lifting clears the drag and pinch start points and the gesture lock, so the next
		    	// touch begins fresh.
		    	mOldCenterTouchCoords = null;
				mOldScaleTouchVec = null;
				mScreenTouched = false;
	    		return false;
		    }
		    
		}
		
		return false;
	
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	// Only the processing id builds a dialog; any other id returns null.
    	Dialog lDialog = null;
    	
		switch (id) {
			
		case DIALOG_WINGS_PROCESSING: {
    			lDialog = ProgressDialog.show(this, "", "Processing Wings. This may take a while...");
    			break;
    		}
    		
    	}
    	
    	return lDialog;
    	
    }
    
    
    /**
     * Fits the camera preview into the frame and sends the sizes and rotation to the camera. It
     * needs mFrame to be laid out with a size and both camera sizes to be chosen in onResume.
     */
    public void processDimensions() {
    	
    	/** Determine the actual rotation of the display (at this point the device can have 4 different rotations) **/
    	CameraInfo lCameraInfo = new CameraInfo();
		// Camera 0's mounting orientation is read so it can be combined with the display rotation.
		Camera.getCameraInfo(0, lCameraInfo);
    	
    	// The Surface constants are mapped to degrees so they can be subtracted from the camera
    	// orientation.
    	int lRotation = getWindowManager().getDefaultDisplay().getRotation();
    	
    	switch (lRotation) {
    		case Surface.ROTATION_0:
    			lRotation = 0;
    			break;
    			
			case Surface.ROTATION_90:
				lRotation = 90;
    			break;
    			
			case Surface.ROTATION_180:
				lRotation = 180;
    			break;
    			
			case Surface.ROTATION_270:
				lRotation = 270;
    			break;
    			
    	}
    	
    	/** Calculate the actual camera rotation relative to the display's rotation. **/
    	int lCameraRotation = (lCameraInfo.orientation - lRotation + 360) % 360;
    	
    	/** Determine the actual screen-size and the actual preview-size (the preview will be downscaled to fit the screen-size). */
    	mFrameDimension.x = mFrame.getWidth();
    	mFrameDimension.y = mFrame.getHeight();
    	
    	// Adding 360 keeps the modulo from going negative: orientation 90 with the display at 270
    	// gives (90-270+360)%360 = 180, and 90 with 90 gives 0. At 90 or 270 the picture turns
    	// sideways, so width and height swap.
    	if ((lCameraRotation == 90) || (lCameraRotation == 270)) {
    		mPreviewFrameDimension.x = mCameraPreviewSize.height;
        	mPreviewFrameDimension.y = mCameraPreviewSize.width;
    	} else {
    		mPreviewFrameDimension.x = mCameraPreviewSize.width;
        	mPreviewFrameDimension.y = mCameraPreviewSize.height;
    	}
    	
    	// The larger ratio belongs to the side that overflows most, and dividing both sides by it
    	// fits the preview inside the frame with its aspect kept. For example, 480x640 in a
    	// 1200x1280 frame gives ratios 0.4 and 0.5, factor 0.5, and a result of 960x1280.
    	float lFacWidth = (float) mPreviewFrameDimension.x / (float) mFrameDimension.x;
    	float lFacHeight = (float) mPreviewFrameDimension.y / (float) mFrameDimension.y;
    	
    	float lFactor;
    	
    	if (lFacWidth > lFacHeight) {
    		lFactor = lFacWidth;
    	} else {
    		lFactor = lFacHeight;
    	}
    	
    	// Point fields are ints, so the compound division truncates the scaled size.
    	mPreviewFrameDimension.x /= lFactor;
    	mPreviewFrameDimension.y /= lFactor;
    	
    	
    	/** Calculate the preview's offset according to the actual screen-size. **/
    	mPreviewFrameOffset.x = (mFrameDimension.x - mPreviewFrameDimension.x) / 2;
    	mPreviewFrameOffset.y = (mFrameDimension.y - mPreviewFrameDimension.y) / 2;
    	
		/** Assign the new camera-parameters. **/
		Camera lCamera = WingsApplication.getCameraInstance();
		Camera.Parameters lCameraParameters = lCamera.getParameters();
		
		lCameraParameters.setPreviewSize(mCameraPreviewSize.width, mCameraPreviewSize.height);
		lCameraParameters.setPictureSize(mCameraSize.width, mCameraSize.height);
		// setRotation sets the rotation for the saved JPEG and setDisplayOrientation rotates the
		// preview; both use the same angle.
		lCameraParameters.setRotation(lCameraRotation);
		lCamera.setDisplayOrientation(lCameraRotation);
		// Changes to the parameter object take effect only once they are written back here.
		lCamera.setParameters(lCameraParameters);
    	
		// In the example above the offset is (120,0), so the preview spans x 120 to 1080. The
		// overlay covers the whole frame and is given the offset so it can line up with the
		// preview.
		mPreview.layout(mPreviewFrameOffset.x, mPreviewFrameOffset.y, mPreviewFrameOffset.x + mPreviewFrameDimension.x, mPreviewFrameOffset.y + mPreviewFrameDimension.y);
		mPreviewOverlay.layout(0, 0, mFrameDimension.x, mFrameDimension.y);
		mPreviewOverlay.setOffsetAbs(mPreviewFrameOffset.x, mPreviewFrameOffset.y);
		mPreview.invalidate();
    	mPreviewOverlay.invalidate();
    	
    }
    
	/**
	 * Called by the camera with the JPEG bytes. Without a storage directory it cancels at once;
	 * otherwise it writes the file off the UI thread behind a progress dialog.
	 */
	public void onPictureTaken(final byte[] data, Camera camera) {
		
		final File lMediaStorageDir = WingsApplication.getWingsPhotosDirectory();
	    if (lMediaStorageDir == null) {
	    	Toast lToast = Toast.makeText(getApplicationContext(), "Wings could not be saved to your sd-card. Please make sure that you´ve inserted a sd-card.", Toast.LENGTH_LONG);
	    	lToast.show();
	    	
			mOnCaptureButtonClicked = false;
			
			setResult(Activity.RESULT_CANCELED);
			finish();
			
	    } else {
	    
	    	// The dialog is shown before the worker starts and dismissed on the UI thread in the
	    	// success branch and in both catch branches.
	    	showDialog(DIALOG_WINGS_PROCESSING);
	    	Thread lThread = new Thread(null, new Runnable() {
	    
	    		public void run() {
	    			try {
	    				
	    				/** Write the raw-image-data to the sd-card. **/
	    		        String lTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    		        // Names are IMG_ plus a year-month-day_hour-minute-second timestamp in the
	    		        // photos directory.
	    		        String lFilename = lMediaStorageDir.getPath() + File.separator + "IMG_" + lTimeStamp + ".jpg";
	    		        
	    		        File lPictureFile = new File(lFilename);
	
	    		        FileOutputStream lFos = new FileOutputStream(lPictureFile);
	    		        try {
	    		        	lFos.write(data);
	    		        } finally {
	    		        	lFos.close();
	    		        }
	    		        
	    		        System.gc();
	    		        
	    		        // The processing activity relies on this shared path, so it is set before
	    		        // that activity is started.
	    		        WingsApplication.mLastWingsFilename = lFilename;
	    		        
	    		        // Dismissing the dialog and starting an activity are UI work, so they are
	    		        // posted back to the UI thread.
	    		        runOnUiThread(new Runnable() {
	    		            public void run() {
	    			        	dismissDialog(DIALOG_WINGS_PROCESSING);
	    						
	    						Intent lProcessingIntent = new Intent(WingsActivity.this, WingsprocessActivity.class);
	    				    	startActivityForResult(lProcessingIntent, ACTIVITY_PROCESSING);
	    		            }
	    		        });
	    		        
	    			} catch (IOException lException) {
	    				/* The photo could not be written: cancelled as without a sd-card */
		    			runOnUiThread(new Runnable() {
	    		            // Same outcome as a missing storage directory: a message, the capture
	    		            // guard reset, a cancelled result and finish.
	    		            public void run() {
	    		            	dismissDialog(DIALOG_WINGS_PROCESSING);
	    				    	Toast lToast = Toast.makeText(getApplicationContext(), "Wings could not be saved to your sd-card. Please make sure that you´ve inserted a sd-card.", Toast.LENGTH_LONG);
	    				    	lToast.show();
	    						mOnCaptureButtonClicked = false;
	    						setResult(Activity.RESULT_CANCELED);
	    						finish();
	    		            }
	    		        });
	    			} catch (OutOfMemoryError lException) {
	    				/* Handle the out of memory error */ 
		    			runOnUiThread(new Runnable() {
	    		            // Caught separately so that running out of memory still dismisses the
	    		            // dialog, resets the guard and cancels with its own message.
	    		            public void run() {
	    		            	dismissDialog(DIALOG_WINGS_PROCESSING);
	    				    	Toast lToast = Toast.makeText(getApplicationContext(), "Your device ran out of memory. Please try it again with a lower resolution.", Toast.LENGTH_LONG);
	    				    	lToast.show();
	    				    	
	    						mOnCaptureButtonClicked = false;
	    						
	    						setResult(Activity.RESULT_CANCELED);
	    						finish();
	    		            }
	    		        });
	    				
	    			}
	    		
	    		}
	    	
	    	}, "WingsCapture");
	    	// The worker runs on its own named thread; nothing here waits for it to finish.
	    	lThread.start();
	    	
	    }
	    
	}
	
}
