// Stand-in for React Native (its JS engine and native bridge can't run on the JVM): only what the app calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

public class ReactApplicationContext extends ContextWrapper {

    // Prints each event as JS gets it.
    private final RCTDeviceEventEmitter emitter =
            (eventName, data) -> System.out.println("event " + eventName + " " + data);

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsModule) {
        return jsModule.cast(emitter);
    }
}
