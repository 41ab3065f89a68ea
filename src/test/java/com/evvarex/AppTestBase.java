/*
 * Base for Robolectric tests. Each test gets the application and a tee of System.out into a
 * buffer. Helpers start the app, call the JS module and wait for conditions. startApp and js end
 * with PhoneHost.settle, so later assertions read the output of their work.
 */
package com.evvarex;

import static com.evvarex.host.PhoneHost.callFromJs;
import static com.evvarex.host.PhoneHost.preparePhone;
import static com.evvarex.host.PhoneHost.settle;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvarex.host.BleDeviceStandIn;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as PhoneHost does and keeps what it prints: events, callbacks, activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;
    protected MainApplication app;
    protected BleDeviceStandIn[] devices;
    protected ActivityController<MainActivity> activity;

    @Before
    public void keepOutput() {
        // Clears the static wrapper a previous test may have left, since static fields outlive
        // each test.
        MainApplication.dataWrapper = null;
        console = System.out;
        // Autoflush sends each print to the buffer at once, while it still goes to the console.
        System.setOut(new PrintStream(new TeeOutputStream(console, printed), true));
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreOutput() {
        // Stops the data timer of a wrapper created during the test.
        if (MainApplication.dataWrapper != null) MainApplication.dataWrapper.quitDataTimer();
        System.setOut(console);
    }

    protected void startApp() throws Exception {
        // preparePhone runs before the activity is built.
        devices = preparePhone();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    protected Object module() {
        return app.getReactNativeHost().getNativeModules().get("BluetoothProvider");
    }

    protected void js(String line) throws Exception {
        callFromJs(module(), line);
        settle();
    }

    protected String output() {
        return printed.toString();
    }

    protected int count(String text) {
        // Split with limit -1 keeps trailing empty parts: "x,y,x" split on "x" gives ["", ",y,",
        // ""], so the count is 2.
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about five seconds; a timeout returns silently.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    }
}
