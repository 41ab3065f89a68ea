// Stand-in for the phone and for the JS side of the app. It starts the app under Robolectric with BLE
// present, the radio on, the permissions granted and two BLE device stand-ins in range, then reads
// JS calls from standard input, one a line: a BluetoothProvider method and its arguments, handed to
// the module as the React Native bridge does. "radio on|off" and "restart" are the phone's own.
// Events print from the emitter stand-in; callbacks and started activities print here.
package com.evvarex.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.evvarex.MainActivity;
import com.evvarex.MainApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    public static final String[] DEVICE_IDS = {"A1B2C3D4E5F6", "0A0B0C0D0E0F"};

    /**
     * BLE present, the radio on, the permissions granted and the devices of DEVICE_IDS in range.
     */
    public static BleDeviceStandIn[] preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return new BleDeviceStandIn[]{
                new BleDeviceStandIn(adapter(), "00:11:22:33:44:01", DEVICE_IDS[0], (byte) 0x0D),
                new BleDeviceStandIn(adapter(), "00:11:22:33:44:02", DEVICE_IDS[1], (byte) 0x05)};
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The radio as the phone turns it: the adapter's state, then the system's broadcast.
     */
    public static void turnRadio(boolean on) {
        shadowOf(adapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /**
     * Calls the module's @ReactMethod of that name as the bridge does: the words after the name are
     * its arguments, the last one takes the rest of the line, and each Callback prints its arguments.
     */
    public static void callFromJs(Object module, String line) throws Exception {
        String name = line.trim().split("\\s+")[0];
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            int plain = (int) Arrays.stream(types).filter(type -> type != Callback.class).count();
            String[] words = line.trim().split("\\s+", plain + 1);
            Object[] args = new Object[types.length];
            for (int i = 0, next = 1; i < types.length; i++) {
                if (types[i] == Callback.class) {
                    args[i] = (Callback) values -> System.out.println("callback " + name + " " + new JSONArray(Arrays.asList(values)));
                } else {
                    String word = words[next++];
                    args[i] = types[i] == int.class ? Integer.valueOf(word)
                            : types[i] == boolean.class ? Boolean.valueOf(word) : word;
                }
            }
            method.invoke(module, args);
            return;
        }
        System.out.println("no method " + name);
    }

    /**
     * Runs what is due on the main looper within two seconds, then prints the started activities.
     */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity " + describe(started));
        }
    }

    public static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        Bundle extras = intent.getExtras();
        if (extras == null) return text.toString();
        for (String key : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            text.append(' ').append(key).append('=').append(value instanceof Intent ? "{" + describe((Intent) value) + "}"
                    : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.toString();
    }

    @Test
    public void run() throws Exception {
        SentryStandIn.start();
        preparePhone();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Object module = app.getReactNativeHost().getNativeModules().get("BluetoothProvider");
        settle();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try {
                if (line.startsWith("radio ")) {
                    turnRadio(line.endsWith("on"));
                } else if (line.equals("restart")) {
                    // The old process ends with its link; the next start finds the saved device.
                    activity.pause().stop().destroy();
                    settle();
                    activity = Robolectric.buildActivity(MainActivity.class).setup();
                } else {
                    callFromJs(module, line);
                }
            } catch (Exception e) {
                System.out.println("failed: " + (e.getCause() != null ? e.getCause() : e));
            }
            settle();
        }
        activity.pause().stop().destroy();
    }
}
