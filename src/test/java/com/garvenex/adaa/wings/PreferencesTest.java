/*
 * Checks the choices the preferences screen offers: camera picture and preview sizes matching what
 * the camera reports, and the fixed overlay resolutions.
 */
package com.garvenex.adaa.wings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class PreferencesTest extends WingsTestCase {
    @Test
    public void listsCameraSizesAndOverlayResolutions() {
        // The camera stand-in offers pictures 320x240, 640x480, 800x600 and previews 320x240, 640x480.
        WingsPreferencesActivity lPreferences = Robolectric.buildActivity(WingsPreferencesActivity.class).setup().get();

        ListPreference lCameraSize = (ListPreference) lPreferences.findPreference("cameraSize");
        assertArrayEquals(new CharSequence[] {"320 - 240", "640 - 480", "800 - 600"}, lCameraSize.getEntries());
        // The values are indexes into the size list, written as strings and starting at 0.
        assertArrayEquals(new CharSequence[] {"0", "1", "2"}, lCameraSize.getEntryValues());
        // ListPreference keeps its default in a private field, so reflection reads it. The cast to
        // int shows the default is an Integer, not the string "0".
        assertEquals(0, (int) ReflectionHelpers.getField(lCameraSize, "mDefaultValue"));

        ListPreference lPreviewSize = (ListPreference) lPreferences.findPreference("cameraPreviewSize");
        assertArrayEquals(new CharSequence[] {"320 - 240", "640 - 480"}, lPreviewSize.getEntries());
        assertArrayEquals(new CharSequence[] {"0", "1"}, lPreviewSize.getEntryValues());
        assertEquals(0, (int) ReflectionHelpers.getField(lPreviewSize, "mDefaultValue"));

        ListPreference lOverlaySize = (ListPreference) lPreferences.findPreference("wingsOverlaySize");
        assertArrayEquals(new CharSequence[] {"Low", "Medium", "High"}, lOverlaySize.getEntries());
        // Unlike the camera lists, these values start at 1, and no default is checked.
        assertArrayEquals(new CharSequence[] {"1", "2", "3"}, lOverlaySize.getEntryValues());
    }
}
