/*
 * Stand-in for React Native's JavaScript side, whose runtime cannot run here: it finds native
 * modules as React Native does (the application's ReactNativeHost packages, then
 * createNativeModules) and collects the events that modules emit to JavaScript.
 */
package jshost;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import android.app.Application;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class JavaScriptHost extends ReactApplicationContext {
    /** Each emitted event as its name and data. */
    public final List<Object[]> events = new ArrayList<>();

    public JavaScriptHost(Application application) {
        super(application);
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T nativeModule(String name) throws Exception {
        ReactNativeHost host = ((ReactApplication) getApplicationContext()).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            for (NativeModule module : reactPackage.createNativeModules(this)) {
                if (module.getName().equals(name)) return (T) module;
            }
        }
        return null;
    }

    protected void onEvent(Object[] event) {
        events.add(event);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        // Every call on the returned module records its arguments and returns null, unlike React
        // Native, whose getJSModule proxy passes the call to JavaScript.
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface}, (proxy, method, args) -> {
                    onEvent(args);
                    return null;
                }));
    }
}
