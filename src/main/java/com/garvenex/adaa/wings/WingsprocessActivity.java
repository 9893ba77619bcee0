/*
 * Burns the chosen overlay into the last captured image and overwrites that file. The first
 * onStart shows a progress dialog and decodes the overlay bitmap on the UI thread from two
 * preferences. A worker thread then loads the capture named in WingsApplication.mLastWingsFilename
 * and turns it upright by its EXIF tag. It draws the overlay at the shared relative center, width
 * and rotation and writes the result back as JPEG. Each outcome is posted to the UI thread, which
 * dismisses the dialog, shows a toast, sets RESULT_OK or RESULT_CANCELED and finishes.
 */
package com.garvenex.adaa.wings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WingsprocessActivity extends Activity {
	/**
	 * Same id for showDialog, dismissDialog and onCreateDialog; the managed dialog is found by it.
	 */
	private static final int DIALOG_WINGS_PROCESSING = 1;
	private boolean mProcessingStarted = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public void onStart() {
        super.onStart();
        // One processing for each screen; a screen that comes back to the front keeps the one it
        // has started.
        if (mProcessingStarted) {
        	return;
        }
        mProcessingStarted = true;
        this.showDialog(DIALOG_WINGS_PROCESSING);

        // get preferences
        SharedPreferences lPrefOverlay = WingsApplication.getPreferences();
        
        // Load Overlay
        Bitmap lOverlay;
        // The stored value is a drawable id as a decimal string and must parse as an int. A
        // missing preference selects the wings overlay, and any id not listed falls to the medium
        // wings bitmap.
        switch(Integer.parseInt(lPrefOverlay.getString("selectOverlay", String.valueOf(WingsApplication.mSelectedOverlayId)))) {
        case R.drawable.ol_wings_72:
        	// Values 1 to 3 pick low, medium or high. A missing preference parses the drawable-id
        	// default, which is none of these, so it lands on the medium bitmap.
        	switch(Integer.parseInt(lPrefOverlay.getString("wingsOverlaySize", String.valueOf(WingsApplication.mSelectedOverlayId)))) {
            case 1:
                lOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.ol_wings_l);
        		break;
        	case 2:
                lOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.ol_wings_m);
        		break;
        	case 3:
                lOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.ol_wings_h);
        		break;
            default:
            	lOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.ol_wings_m);
        		break;
        	} 
        	break;
        case R.drawable.ol_hand_72:
        	switch(Integer.parseInt(lPrefOverlay.getString("wingsOverlaySize", String.valueOf(WingsApplication.mSelectedOverlayId)))) {
            case 1:
                lOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.ol_hand_l);
        		break;
        	case 2:
                lOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.ol_hand_m);
        		break;
        	case 3:
                lOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.ol_hand_h);
        		break;
            default:
            	lOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.ol_hand_m);
        		break;
        	} 
        	break;
        default:
        	lOverlay = BitmapFactory.decodeResource(getResources(), R.drawable.ol_wings_m);
    		break;
        }

		// start a new thread for capture handling
		Thread lThread = new Thread(null, new Runnable() {
			public void run() {
				try {
					// load parameters and data
					String lFilename = WingsApplication.mLastWingsFilename;
					
				    // The same path is read here and overwritten at the end.
				    File lPictureFile = new File(lFilename);
					
				    // load capture from file and rotate according to exif
				    ExifInterface exif = new ExifInterface(lFilename);
				    // A capture without an orientation tag is taken as stored.
				    int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				    
				    Bitmap lCapture = null;
				    // Only the three pure rotation tags are handled; normal, missing and mirrored
				    // orientations are decoded as stored.
				    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
							|| exifOrientation == ExifInterface.ORIENTATION_ROTATE_180
							|| exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {

				    	// rotate bitmap
				    	Bitmap lCaptureTemp = BitmapFactory.decodeFile(lFilename);

				    	// apply transformation matrix
				    	Matrix lMat = new Matrix();
				    	switch (exifOrientation) {
				        case ExifInterface.ORIENTATION_ROTATE_90:
				            lMat.postRotate(90);
				            break;
				        case ExifInterface.ORIENTATION_ROTATE_180:
				            lMat.postRotate(180);
				            break;
				        case ExifInterface.ORIENTATION_ROTATE_270:
				            lMat.postRotate(270);
				            break;
				    	}
				    	
				    	// create real bitmap
				    	lCapture = Bitmap.createBitmap(lCaptureTemp, 0, 0, lCaptureTemp.getWidth(), lCaptureTemp.getHeight(), lMat, true);
				    	lCaptureTemp.recycle();
				    	System.gc();
				    } else {
				    	lCapture = BitmapFactory.decodeFile(lFilename);
				    }
				    
					// put overlay on capture
					Bitmap lResultPic = Bitmap.createBitmap(lCapture.getWidth(), lCapture.getHeight(), lCapture.getConfig());
					
					// canvas drawing into the result image
					Canvas lCanvas = new Canvas(lResultPic);
					
					// paint settings
					Paint lCapturePaint = new Paint();
					Paint lOverlayPaint = new Paint();
					
					lOverlayPaint.setStyle(Paint.Style.FILL);
					lOverlayPaint.setColor(Color.WHITE);
					
					// calculate absolute rectangles for paste
					Rect lSrc = new Rect();
					Rect lDst = new Rect();
					
					// Zero margin maps the relative placement onto the whole image, independent of
					// resolution: width 0.5 on a 2048-wide result gives a 1024-px overlay.
					WingsApplication.getOverlayDimensionRects(lCanvas, new Point(0, 0), lOverlay, WingsApplication.mWidthRel, WingsApplication.mCenterRel, lSrc, lDst);

					// insert capture
					lCanvas.drawBitmap(lCapture, 0, 0, lCapturePaint);
					
					// rotate canvas to draw overlay around rect center
					lCanvas.rotate(WingsApplication.mRotationDegrees, lDst.centerX(), lDst.centerY());
							
					// insert overlay
					lCanvas.drawBitmap(lOverlay, lSrc, lDst, lOverlayPaint);
					
					// recycle images that are no longer needed
					lCapture.recycle();
					lOverlay.recycle();
					System.gc(); // push garbage collection
					
			        // save new image
					FileOutputStream lFos = new FileOutputStream(lPictureFile);
					// The pixels are already upright, so the JPEG written here needs no
					// orientation tag.
					lResultPic.compress(Bitmap.CompressFormat.JPEG, 85, lFos);
					lFos.flush();
					lFos.close();
						
					// release allocated memory
					lResultPic.recycle();
					System.gc();
					
					// Success Case
					runOnUiThread(new Runnable() {
					    public void run() {
					    	dismissDialog(DIALOG_WINGS_PROCESSING);
					    	Toast lToast = Toast.makeText(getApplicationContext(),
							"Wings processed and saved to your sd-card.",
							Toast.LENGTH_LONG);
							lToast.show();
							setResult(RESULT_OK);
							finish();
					    }
					});
				} catch (IOException e) {
					// The capture could not be read or the result not written.
					runOnUiThread(new Runnable() {
					    public void run() {
					    	dismissDialog(DIALOG_WINGS_PROCESSING);
					    	Toast lToast = Toast.makeText(getApplicationContext(),
							"Wings could not be saved to your sd-card. Please make sure that you´ve inserted a sd-card.",
							Toast.LENGTH_LONG);
							lToast.show();
							setResult(RESULT_CANCELED);
							finish();
					    }
					});
				} catch (OutOfMemoryError e) {
					runOnUiThread(new Runnable() {
					    public void run() {
					    	dismissDialog(DIALOG_WINGS_PROCESSING);
					    	Toast lToast = Toast.makeText(getApplicationContext(),
							"Your device ran out of memory. Please try it again with a lower resolution.",
							Toast.LENGTH_LONG);
							lToast.show();
							setResult(RESULT_CANCELED);
							finish();
					    }
					});
				}
			}
		}, "WingsProcess");
    	lThread.start();
    }

	/**
	 * ProgressDialog.show already displays it; returning it lets dismissDialog find it by id. An
	 * unknown id gives null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog lDialog = null;
		switch (id) {
	    case DIALOG_WINGS_PROCESSING:
	    	lDialog = ProgressDialog.show(this, "", "Processing Wings. This may take a while...");
	        break;
	    }
		return lDialog;
	}
}
