package com.garvenex.adaa.wings;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Previews the last saved wings image. Upload returns RESULT_OK, Back returns RESULT_CANCELED.
 */
public class WingsdialogActivity extends Activity implements View.OnClickListener {	
	private Bitmap mWings = null;
	

public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wingsdialog);

        // Preview the image just to see something
        mWings = BitmapFactory.decodeFile(WingsApplication.mLastWingsFilename);
        ImageView lImagePreview = (ImageView) findViewById(R.id.wingsdialogPreviewImage);
        lImagePreview.setImageBitmap(mWings);
        
        View lUploadButton = findViewById(R.id.wingsdialogUploadButton);
        lUploadButton.setClickable(true);
        lUploadButton.setOnClickListener(this);
        lUploadButton.bringToFront();
        
        View lBackButton = findViewById(R.id.wingsdialogBackButton);
        lBackButton.setClickable(true);
        lBackButton.setOnClickListener(this);
        lBackButton.bringToFront();
	}
    
	public void onClick(View v) {
		// The bitmap is taken from the preview and recycled before the branch so its memory is freed
		// whichever button was pressed; the activity finishes right after, and a second tap finds
		// none to recycle.
		((ImageView) findViewById(R.id.wingsdialogPreviewImage)).setImageBitmap(null);
		if (mWings != null) {
			mWings.recycle();
		}
		mWings = null;
		System.gc();
		// Views are matched by identity with findViewById. Any other view finishes with the
		// default result, RESULT_CANCELED.
		if (v == findViewById(R.id.wingsdialogUploadButton)) {
			setResult(RESULT_OK);
	    } else if (v == findViewById(R.id.wingsdialogBackButton)) {
			setResult(RESULT_CANCELED);
	    }
		finish();
    }                                                                                                                                                        
}
