// Stand-in for React Native (its JS engine and native bridge can't run on the JVM): only what the app calls.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.ApplicationHolder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {

    private final Application application;
    private Map<String, NativeModule> nativeModules;

    protected ReactNativeHost(Application application) {
        this.application = application;
        ApplicationHolder.setApplication(application);
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected abstract String getJSMainModuleName();

    /**
     * On first use builds the package list, then creates and initializes the native modules, by name.
     */
    public Map<String, NativeModule> getNativeModules() {
        if (nativeModules == null) {
            nativeModules = new LinkedHashMap<>();
            ReactApplicationContext context = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    nativeModules.put(module.getName(), module);
                }
            }
            for (NativeModule module : nativeModules.values()) module.initialize();
        }
        return nativeModules;
    }
}
