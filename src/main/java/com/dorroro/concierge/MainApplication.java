/*
 * Gives React Native the app's host, which is built once per Application and returned from every
 * getReactNativeHost call. The host turns on developer support only in debug builds and loads
 * KeylessPackage as its only package.
 */
package com.dorroro.concierge;

import android.app.Application;

import com.dorroro.concierge.KeylessPackage.KeylessPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.singletonList(new KeylessPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
