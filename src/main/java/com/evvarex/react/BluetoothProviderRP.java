package com.evvarex.react;

import com.evvarex.hardwire.BluetoothDataWrapper;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * React package of the "BluetoothProvider" module.
 */
public class BluetoothProviderRP implements ReactPackage {

    private BluetoothDataWrapper dataWrapper;
    private BluetoothProviderRJM module;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        module = new BluetoothProviderRJM(reactContext, dataWrapper);
        return Collections.<NativeModule>singletonList(module);
    }

    /**
     * The wrapper reaches the module now if it exists, else when it is created.
     */
    public void setDataWrapper(BluetoothDataWrapper dataWrapper) {
        this.dataWrapper = dataWrapper;
        if (module != null) module.linkDataWrapper(dataWrapper);
    }
}
