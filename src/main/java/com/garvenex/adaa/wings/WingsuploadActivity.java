package com.garvenex.adaa.wings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.garvenex.adaa.wings.utility.FacebookUtility;
import com.garvenex.adaa.wings.utility.FacebookUtilityListener;
import com.garvenex.adaa.wings.utility.HttpApiUtility;
import com.garvenex.adaa.wings.utility.HttpApiUtilityListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Uploads the last image to Facebook, then registers the returned photo id with the gallery
 * backend. The activity finishes once that request succeeds, or with a toast when the upload or the
 * registration fails.
 */
public class WingsuploadActivity  extends Activity implements FacebookUtilityListener, HttpApiUtilityListener   {
	private static final int DIALOG_WINGS_UPLOAD = 1;
	private boolean mUploadStarted = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public void onStart() {
        super.onStart();
		// One upload for each screen, of the file named in mLastWingsFilename; a screen that comes
		// back to the front keeps the upload it has started.
		if (mUploadStarted) {
			return;
		}
		mUploadStarted = true;
		showDialog(DIALOG_WINGS_UPLOAD);
		FacebookUtility.getInstance().uploadPhoto(WingsApplication.mLastWingsFilename, this);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog lDialog = null;
		switch (id) {
	    case DIALOG_WINGS_UPLOAD:
	    	lDialog = ProgressDialog.show(this, "", "Uploading Wings to facebook. This may take a while...");
	        break;
	    }
		return lDialog;
	}
	
	public void onInitLoaded(FacebookUtility fbUtil) {
	}
	public void onInitError(FacebookUtility fbUtil) {
	}
	public void onProfileinfoLoaded(FacebookUtility fbUtil) {
	}
	public void onProfileinfoError(FacebookUtility fbUtil) {
	}
	
	public void onPhotoUploadError(FacebookUtility fbUtil) {
		// A failed upload ends the screen as a failed registration does.
		onHttpApiRequestError();
	}
	public void onPhotoUploadLoaded(FacebookUtility fbUtil, String photoId) {
		// register photo with the gallery backend
		List<NameValuePair> lApiParams = new ArrayList<NameValuePair>(2);
		lApiParams.add(new BasicNameValuePair("id", FacebookUtility.getInstance().getUserId()));
		lApiParams.add(new BasicNameValuePair("pic", photoId));
		HttpApiUtility.getInstance().makePostRequest("https://api.photo-gallery.example/api/addpic.php", lApiParams, this);
	}
	
	public void onHttpApiRequestLoaded(String response) {
		runOnUiThread(new Runnable() {
		    public void run() {
		    	// The dialog is dismissed before finish so it doesn't outlive the activity. The
		    	// toast uses the application context, which stays valid after finish.
		    	dismissDialog(DIALOG_WINGS_UPLOAD);
		    	finish();
		    	Toast lToast = Toast.makeText(WingsuploadActivity.this.getApplicationContext(),
		    	"Your Photo was successfully uploaded to facebook. Check out http://gallery.example",
		    	Toast.LENGTH_LONG);		    	
				lToast.show();
		    }
		});
	}

	public void onHttpApiRequestError() {
		runOnUiThread(new Runnable() {
		    public void run() {
		    	dismissDialog(DIALOG_WINGS_UPLOAD);
		    	finish();
		    	Toast lToast = Toast.makeText(WingsuploadActivity.this.getApplicationContext(),
		    	"Your Photo could not be uploaded to facebook. Please try again later.",
		    	Toast.LENGTH_LONG);
				lToast.show();
		    }
		});
	}
}
