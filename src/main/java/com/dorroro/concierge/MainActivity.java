/*
 * Navigation-based activity whose main component name is "upshift".
 */
package com.dorroro.concierge;

import com.reactnativenavigation.NavigationActivity;

public class MainActivity extends NavigationActivity {

    protected String getMainComponentName() {
        return "upshift";
    }

}
