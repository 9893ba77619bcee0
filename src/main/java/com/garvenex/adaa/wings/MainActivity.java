/*
 * Drives the home screen: it connects the user to Facebook, records them with a backend, and then
 * runs a three-step photo flow. A stored access token or a tap on the Facebook button shows a
 * progress dialog and starts FacebookUtility's init. The callbacks onInitLoaded, then
 * onProfileinfoLoaded, continue that chain, and the error callbacks close the dialog and show a
 * toast. The wings button works only once profile info is loaded and starts WingsActivity; each
 * RESULT_OK in onActivityResult then starts the next screen, WingsdialogActivity and then
 * WingsuploadActivity.
 */
package com.garvenex.adaa.wings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garvenex.adaa.wings.utility.FacebookUtility;
import com.garvenex.adaa.wings.utility.FacebookUtilityListener;
import com.garvenex.adaa.wings.utility.HttpApiUtility;
import com.garvenex.adaa.wings.utility.HttpApiUtilityListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity implements View.OnClickListener, FacebookUtilityListener, HttpApiUtilityListener {
	
	/**
	 * Request codes that onActivityResult uses to tell which step of the photo flow has returned.
	 */
	private static final int ACTIVITY_WINGS = 1;
	private static final int ACTIVITY_WINGSDIALOG = 2;
	
    /**
     * Managed dialog id; it only has to be unique among dialog ids, so sharing the value 1 with
     * ACTIVITY_WINGS does no harm.
     */
    private static final int DIALOG_FACEBOOK_CONNECT = 1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Only a token saved earlier reconnects on start; with no token the user must tap the
        // Facebook button.
        String lFbAccessToken = WingsApplication.getPreferences().getString("fbAccessToken", null);
        if (lFbAccessToken != null) {
        	showDialog(DIALOG_FACEBOOK_CONNECT);
        	FacebookUtility.getInstance().init(MainActivity.this, MainActivity.this);
        }
        
        View lHomeWingsButton = findViewById(R.id.homeWingsButton);
        lHomeWingsButton.setClickable(true);
        lHomeWingsButton.setOnClickListener(this);
        
        View lHomeFacebookButton = findViewById(R.id.homeFacebookButton);
        lHomeFacebookButton.setClickable(true);
        lHomeFacebookButton.setOnClickListener(this);
    }

	@Override
	public void onResume() {
		super.onResume();
    	// Extend the facebook access token if needed
		WingsApplication.getFacebook().extendAccessTokenIfNeeded(this, null);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selected item, whatever its id, opens the preferences screen.
		startActivity(new Intent(MainActivity.this, WingsPreferencesActivity.class));
		return true;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode,  data);
    	// Every result is forwarded to FacebookUtility before the request code is checked, so
    	// Facebook results reach it even though they match no case here.
    	FacebookUtility.getInstance().onActivityResult(requestCode, resultCode,  data);
    	
		switch (requestCode) {
			case ACTIVITY_WINGS:
				// Any result other than RESULT_OK, such as a cancel, ends the flow here without
				// moving to the next screen.
				if (resultCode == RESULT_OK) {
					startActivityForResult(new Intent(this, WingsdialogActivity.class), ACTIVITY_WINGSDIALOG);
				}
				break;
			case ACTIVITY_WINGSDIALOG:
				if (resultCode == RESULT_OK) {
					try {
						startActivity(new Intent(MainActivity.this, WingsuploadActivity.class));
					} catch (OutOfMemoryError e) {
						
					}
				}
    			break;
    	}
	}
    
	@Override
	public void onClick(View pView) {
		// Buttons are matched by identity against the views in the current layout.
		if (pView == findViewById(R.id.homeWingsButton)) {
			if (FacebookUtility.getInstance().isProfileInfoLoaded()) {
				startActivityForResult(new Intent(MainActivity.this, WingsActivity.class), ACTIVITY_WINGS);
			} else {
				Toast lToast = Toast.makeText(getApplicationContext(), "You´re not connected to facebook. Please connect with facebook.", Toast.LENGTH_LONG);
				lToast.show();
			}
		} else if (pView == findViewById(R.id.homeFacebookButton)) {
			// A second tap while profile info is already loaded does nothing.
			if (!FacebookUtility.getInstance().isProfileInfoLoaded()) {
				showDialog(DIALOG_FACEBOOK_CONNECT);
				FacebookUtility.getInstance().init(MainActivity.this, MainActivity.this);
			}
		}
	}
	
	protected Dialog onCreateDialog(int pId) {
		Dialog lDialog = null;
		switch(pId) {
			case DIALOG_FACEBOOK_CONNECT:
				// ProgressDialog.show already displays the dialog, and returning it lets
				// dismissDialog find it by id; unknown ids return null.
				lDialog = ProgressDialog.show(this, "", "Connecting to facebook...");
				break;
		}
		return lDialog;
	}

	@Override
	public void onInitLoaded(FacebookUtility pFbUtil) {
		// Profile info is requested only after init succeeds, and its result arrives through
		// onProfileinfoLoaded or onProfileinfoError.
		FacebookUtility.getInstance().requestProfileInfo(MainActivity.this);
	}

	@Override
	public void onInitError(FacebookUtility pFbUtil) {
		// runOnUiThread is used so the dialog and toast change on the UI thread, whichever thread
		// delivers this callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog(DIALOG_FACEBOOK_CONNECT);
				Toast lToast = Toast.makeText(getApplicationContext(), "Something went wrong while connecting you to facebook. Please try again later.", Toast.LENGTH_LONG);
				lToast.show();
			}
		});
	}

	@Override
	public void onProfileinfoLoaded(FacebookUtility pFbUtil) {
		List<NameValuePair> lApiParams = new ArrayList<NameValuePair>(2);
		lApiParams.add(new BasicNameValuePair("id", FacebookUtility.getInstance().getUserId()));
		lApiParams.add(new BasicNameValuePair("access_token", FacebookUtility.getInstance().getAccessToken()));
		// The user's id and token are sent as POST form fields, and this activity receives the
		// reply through the empty HTTP callbacks at the end of the class.
		HttpApiUtility.getInstance().makePostRequest("https://app-backend.example/api/adduser.php", lApiParams, this);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FacebookUtility.getInstance().getName();
				FacebookUtility.getInstance().getPic();
				// Hiding the connect button and changing the welcome text mark the logged-in state
				// on screen.
				findViewById(R.id.homeFacebookButton).setVisibility(View.GONE);
				dismissDialog(DIALOG_FACEBOOK_CONNECT);
				((TextView) findViewById(R.id.homeWelcome)).setText(R.string.homeLoggedIn);
			}
		});
	}

	@Override
	public void onProfileinfoError(FacebookUtility pFbUtil) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog(DIALOG_FACEBOOK_CONNECT);
				Toast lToast = Toast.makeText(getApplicationContext(), "Something went wrong while connecting you to facebook. Please restart the app and try it again.", Toast.LENGTH_LONG);
				lToast.show();
			}
		});
		// After the error is shown, the init state is reset and init starts again with an extra
		// true argument.
		FacebookUtility.getInstance().resetInit();
		FacebookUtility.getInstance().init(MainActivity.this,  MainActivity.this, true);
	}

	@Override
	public void onPhotoUploadLoaded(FacebookUtility pFbUtil, String pPhotoId) {}

	@Override
	public void onPhotoUploadError(FacebookUtility pFbUtil) {}

	@Override
	public void onHttpApiRequestLoaded(String pResult) {}

	@Override
	public void onHttpApiRequestError() {}
}
