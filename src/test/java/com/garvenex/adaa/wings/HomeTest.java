/*
 * Checks the home screen right after launch: the manifest's launcher and application classes, the
 * welcome text, and the wiring of its two buttons and its menu. No Facebook connection is made.
 */
package com.garvenex.adaa.wings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends WingsTestCase {
    @Test
    public void startShowsHomeScreenWithBothButtonsWired() {
        // The host starts the launcher activity that the manifest names, in WingsApplication.
        Intent lLaunch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), lLaunch.getComponent().getClassName());
        // The activity is built from the launch intent itself, as the host would start it.
        MainActivity lHome = Robolectric.buildActivity(MainActivity.class, lLaunch).setup().get();

        // The host creates the manifest's application class; the test does not.
        assertTrue(lHome.getApplication() instanceof WingsApplication);
        assertEquals(lHome.getString(R.string.homeWelcome), ((TextView) lHome.findViewById(R.id.homeWelcome)).getText().toString());
        // Only the presence of click listeners is checked here. What the clicks do is covered by
        // CaptureTest and FacebookConnectTest.
        assertTrue(((ImageView) lHome.findViewById(R.id.homeFacebookButton)).hasOnClickListeners());
        assertTrue(lHome.findViewById(R.id.homeWingsButton).hasOnClickListeners());
    }

    @Test
    public void optionsMenuOpensPreferences() {
        MainActivity lHome = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(lHome).clickMenuItem(R.id.menuPreferences));
        assertEquals(WingsPreferencesActivity.class.getName(),
                shadowOf(lHome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wingsButtonBeforeConnectingOnlyToasts() {
        MainActivity lHome = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This test never calls connect(), so the button finds no session and starts nothing.
        lHome.findViewById(R.id.homeWingsButton).performClick();
        assertEquals("You´re not connected to facebook. Please connect with facebook.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lHome).getNextStartedActivity());
    }
}
