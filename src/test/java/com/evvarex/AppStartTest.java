/*
 * Robolectric tests of app start: the stored user id, the dialog and Bluetooth enable request, the
 * permission check, and the values the JS module returns. startWithBle builds the activity with
 * BLE present and the radio on or off. pressOk and answerPermissions then play the user's part.
 */
package com.evvarex;

import static com.evvarex.host.PhoneHost.adapter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppStartTest extends AppTestBase {

    private String storedUserId() {
        // Empty string when no id is stored.
        return prefs().getString(app.getString(R.string.user_uuid_key), "");
    }

    private void startWithBle(boolean radioOn) {
        // Declares BLE support and sets the radio state before the activity is built and runs its
        // start checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(radioOn);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work posted by the click runs before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void answerPermissions(int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        // Feeds the given results to the activity's last permission request, in request order.
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void userIdIsStoredOnceAndKeptOnLaterLaunches() {
        String userId = storedUserId();
        // The id must be four groups of eight letters or digits joined by dashes.
        assertTrue(userId, userId.matches("[A-Za-z0-9]{8}(-[A-Za-z0-9]{8}){3}"));

        // A second onCreate must keep the stored id rather than make a new one.
        app.onCreate();
        assertEquals(userId, storedUserId());
        assertTrue(app.getReactNativeHost().getNativeModules().containsKey("BluetoothProvider"));
    }

    @Test
    public void radioOffAndEnableRequestCancelledEndsTheActivity() {
        startWithBle(false);
        pressOk();
        ShadowActivity.IntentForResult request = shadowOf(activity.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // Cancelling the enable request finishes the activity.
        shadowOf(activity.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void refusedPermissionEndsTheActivity() {
        startWithBle(true);
        pressOk();
        // One denial among the three results is enough to finish the activity.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void allPermissionsGrantedLinksTheWrapperToTheModule() throws Exception {
        startWithBle(true);
        pressOk();
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED);
        // Granting every permission sets the static wrapper.
        assertNotNull(MainApplication.dataWrapper);

        js("isEnabled");
        // Callbacks print as an error-first array: a null error, then the result.
        assertTrue(output().contains("callback isEnabled [null,true]"));
    }

    @Test
    public void targetVersionAndUserIdReachJs() throws Exception {
        startApp();
        js("getTarget");
        js("appVersion");
        js("userIdentifier");
        assertTrue(output().contains("callback getTarget [null,0]"));
        assertTrue(output().contains("callback appVersion [null,\"1.0\"]"));
        // The user id handed to JS is the one stored in preferences.
        assertTrue(output().contains("callback userIdentifier [null,\"" + storedUserId() + "\"]"));
    }
}
