package com.dorroro.concierge;

import static org.junit.Assert.assertEquals;

import com.dorroro.concierge.KeylessPackage.KeylessManager;
import jshost.JavaScriptHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void reactNativeFindsKeylessManagerThroughTheAppsPackages() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JavaScriptHost host = new JavaScriptHost(activity.getApplication());

        KeylessManager module = host.nativeModule("KeylessManager");

        assertEquals("KeylessManager", module.getName());
    }
}
