// Stand-in for React Native (its JS engine and native bridge can't run on the JVM): only what the app calls.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
