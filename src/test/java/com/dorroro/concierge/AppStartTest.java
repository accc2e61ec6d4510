/*
 * Checks that the app starts as configured: React Native finds KeylessManager through
 * MainApplication's packages, and MainActivity shows its main component. Each test gets a freshly
 * built and set-up activity, because JUnit makes a new instance per test.
 */
package com.dorroro.concierge;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.dorroro.concierge.KeylessPackage.KeylessManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jshost.JavaScriptHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void reactNativeFindsKeylessManagerThroughTheAppsPackages() throws Exception {
        JavaScriptHost host = new JavaScriptHost(activity.getApplication());

        KeylessManager module = host.nativeModule("KeylessManager");

        assertEquals("KeylessManager", module.getName());
    }

    @Test
    public void mainActivityShowsItsMainComponent() {
        ViewGroup content = activity.findViewById(android.R.id.content);

        // The content view's first child must be a TextView that shows exactly this text.
        assertEquals("upshift", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
