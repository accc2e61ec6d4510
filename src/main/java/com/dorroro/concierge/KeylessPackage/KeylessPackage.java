/*
 * Registers the bridge module with React Native through MainApplication's package list. Each
 * createNativeModules call builds a new KeylessManager bound to the context it is given, and
 * JavaScript then reaches it by the module's name.
 */
package com.dorroro.concierge.KeylessPackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands React Native the KeylessManager module; it has no view managers.
 */
public class KeylessPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new KeylessManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
