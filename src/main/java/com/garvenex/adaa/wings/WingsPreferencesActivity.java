/*
 * Fills the settings screen's lists each time it comes to the front. onResume opens the shared
 * camera just long enough to read its parameters, then lists every supported picture and preview
 * size. Each stored value is the list index, so a saved preference is an index into the camera's
 * own size order. Defaults come from WingsApplication: the picture default by area, the preview
 * default by that picture size's aspect ratio. The overlay size and overlay choice lists are
 * fixed, and their values match what WingsprocessActivity parses.
 */
package com.garvenex.adaa.wings;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class WingsPreferencesActivity extends PreferenceActivity {
	SharedPreferences lPrefOverlay = WingsApplication.getPreferences();

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);        
    }
    
    @Override  
    public void onResume(){
    	super.onResume();
    	
    	// --------------------------- camera resolution  --------------------------------------------------
    	Camera lCamera = WingsApplication.getCameraInstance();
    	Camera.Parameters lCameraParameters = lCamera.getParameters();
        // Released at once so the device is not held while the screen is open; only the copied
        // parameters are used below.
        WingsApplication.releaseCameraInstance();

        ListPreference lCamResPrefs = (ListPreference) findPreference("cameraSize");                
        CharSequence[] lCamResEntries = new CharSequence[lCameraParameters.getSupportedPictureSizes().size()];
        CharSequence[] lCamResEntryValues = new CharSequence[lCameraParameters.getSupportedPictureSizes().size()];
        for(int i = 0; i<lCameraParameters.getSupportedPictureSizes().size(); i++){
        	lCamResEntries[i] = lCameraParameters.getSupportedPictureSizes().get(i).width+" - "+lCameraParameters.getSupportedPictureSizes().get(i).height;
        	// The value for the third size is "2", so a saved choice is only meaningful against
        	// this camera's list order.
        	lCamResEntryValues[i] = String.valueOf(i);
        }
        lCamResPrefs.setEntries(lCamResEntries);
        lCamResPrefs.setEntryValues(lCamResEntryValues);
        int lCamResDefault = WingsApplication.getDefaultCameraSize(lCameraParameters);
        lCamResPrefs.setDefaultValue(lCamResDefault);

        // --------------------------- camera preview resolution --------------------------------------
    	ListPreference lCamPreResPrefs = (ListPreference) findPreference("cameraPreviewSize");    	
        CharSequence[] lCamPreResEntries = new CharSequence[lCameraParameters.getSupportedPreviewSizes().size()];
        CharSequence[] lCamPreResEntryValues = new CharSequence[lCameraParameters.getSupportedPreviewSizes().size()];
        for(int i = 0; i<lCameraParameters.getSupportedPreviewSizes().size(); i++){
        	lCamPreResEntries[i] = lCameraParameters.getSupportedPreviewSizes().get(i).width+" - "+lCameraParameters.getSupportedPreviewSizes().get(i).height;
        	lCamPreResEntryValues[i] = String.valueOf(i);
        }
        
        lCamPreResPrefs.setEntries(lCamPreResEntries);
        lCamPreResPrefs.setEntryValues(lCamPreResEntryValues);
        // The preview default matches the default picture's shape: a 1024x768 default gives ratio
        // 1.333, and the preview size nearest that ratio is chosen.
        float lPreferredRatio = (float)lCameraParameters.getSupportedPictureSizes().get(lCamResDefault).width/lCameraParameters.getSupportedPictureSizes().get(lCamResDefault).height;
        int lCamPreResDefault = WingsApplication.getDefaultCameraPreviewSize(lCameraParameters, lPreferredRatio);
        lCamPreResPrefs.setDefaultValue(lCamPreResDefault);
        
        // ------------------------------ wings overlay resolution -----------------------------------
        ListPreference lWingsOlRes = (ListPreference) findPreference("wingsOverlaySize");    	
        CharSequence[] lWingsOlResEntries = new CharSequence[3];
        CharSequence[] lWingsOlResEntryValues = new CharSequence[3];

        lWingsOlResEntries[0] = "Low";
    	lWingsOlResEntries[1] = "Medium";
    	lWingsOlResEntries[2] = "High";
    	// These parse to 1, 2 and 3, the cases WingsprocessActivity maps to the low, medium and
    	// high overlay bitmaps.
    	lWingsOlResEntryValues[0] = "1";
    	lWingsOlResEntryValues[1] = "2";
    	lWingsOlResEntryValues[2] = "3";
        lWingsOlRes.setEntries(lWingsOlResEntries);
        lWingsOlRes.setEntryValues(lWingsOlResEntryValues);
        lWingsOlRes.setDefaultValue("1");
        
        // ------------------------------ wings overlay selection ------------------------------------
        ListPreference lWingsOlSelect = (ListPreference) findPreference("selectOverlay");
        // Values are the overlays' drawable ids as strings, as WingsActivity and WingsprocessActivity read them.
        CharSequence[] lWingsOlSelectEntries = new CharSequence[2];
        CharSequence[] lWingsOlSelectEntryValues = new CharSequence[2];

        lWingsOlSelectEntries[0] = "Wings";
        lWingsOlSelectEntries[1] = "Hand";
        lWingsOlSelectEntryValues[0] = String.valueOf(R.drawable.ol_wings_72);
        lWingsOlSelectEntryValues[1] = String.valueOf(R.drawable.ol_hand_72);
        lWingsOlSelect.setEntries(lWingsOlSelectEntries);
        lWingsOlSelect.setEntryValues(lWingsOlSelectEntryValues);
    }
}
