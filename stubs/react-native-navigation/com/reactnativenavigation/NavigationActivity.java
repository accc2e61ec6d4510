/*
 * Stand-in for react-native-navigation's NavigationActivity, which is not served as a jar. Like the
 * real host, it asks the activity for its main component name when it is created; it shows that
 * name where the JavaScript screen would be.
 */
package com.reactnativenavigation;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class NavigationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the name as text; react-native-navigation's activity sets its navigator's layout
        // instead.
        TextView screen = new TextView(this);
        screen.setText(getMainComponentName());
        setContentView(screen);
    }

    protected String getMainComponentName() {
        return null;
    }
}
