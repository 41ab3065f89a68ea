/*
 * Hosts the React Native screen and controls the app's Bluetooth startup. On creation it shows the
 * splash screen and reads the stored user id. It then checks, in order, for BLE support, an
 * enabled adapter, and the location and storage runtime permissions. A failed check opens a dialog
 * or a system request and returns, and the matching result callback (onActivityResult or
 * onRequestPermissionsResult) picks the chain up again. Only when all checks pass does deviceOK
 * ask the application to build the shared Bluetooth data wrapper. Resume and stop events are
 * forwarded to the application so the wrapper can pause and restart its work.
 */
package com.evvarex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.cboy.rn.splashscreen.SplashScreen;
import com.evvarex.util.Constants;
import com.facebook.react.ReactActivity;
import com.dralabex.logmanager.ConfigLogs;
import com.dralabex.logmanager.ImotionLogsManager;

public class MainActivity extends ReactActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 2;
    /**
     * Request code for the system enable-Bluetooth screen, matched in onActivityResult to
     * recognise its result.
     */
    final int REQUEST_ENABLE_BT = 1;

    /**
     * Taken from the singleton in onCreate; file logging is only set up once initLogsManager runs
     * after the permission check succeeds.
     */
    private ImotionLogsManager logsManager;
    /**
     * Per-install id stored by the application on first launch; it is handed to the logs manager
     * when logging starts.
     */
    private String userUUID;

    public MainActivity() {

    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "ciar";
    }

    /**
     * Last step of the startup chain, reached from onCreate, onActivityResult or
     * onRequestPermissionsResult only after Bluetooth is on and all permissions are granted; it
     * creates the application-wide data wrapper.
     */
    public void deviceOK() {
        ((MainApplication) getApplication()).initGlobal();
    }

    /*
        Application lifecycle
        Events:
        @onCreate
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen.show(this, true);
        super.onCreate(savedInstanceState);
        // Same preference file and key that MainApplication fills in during its own onCreate,
        // which runs before this one; an empty string means no id was stored.
        userUUID = getApplicationContext().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE).getString(getApplicationContext().getString(R.string.user_uuid_key),"");
        logsManager = ImotionLogsManager.getInstance();

        // The && short-circuits, so permissions are not checked while the enable-Bluetooth dialog
        // is pending; in that case onActivityResult runs the permission check after the user
        // answers.
        if (checkBluetoothRadio() && checkPermissions(true)) {
            deviceOK();
        }

    }

    @Override
    protected void onDestroy() {
        logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_REQUIRED, "------> onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application call does nothing until deviceOK has created the wrapper, so resuming
        // before startup completes only logs.
        logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_REQUIRED, "------> onResume");

        ((MainApplication) getApplication()).applicationDidBecomeActive();
    }


    @Override
    protected void onStop() {
        super.onStop();
        logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_REQUIRED, "------> onStop");

        // onResume makes the wrapper active again.
        ((MainApplication) getApplication()).applicationDidEnterBackground();
    }

    /*---------------- REQUEST ---------------*/

    private boolean checkBluetoothRadio() {
        // Use this check to determine whether BLE is supported on the device. Then
        // you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // No BLE hardware: the dialog's only button closes the activity, and returning false
            // stops the startup chain.
            showMessageOKCancel("Il dispositivo non supporta la connessione Bluetooth Low Energy",
                    (dialog, which) -> MainActivity.this.finish()
            );
            return false;
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth adapter; the next check treats that the same as a
        // disabled adapter.
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is available and enabled.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // OK launches the system enable request, and the chain continues in onActivityResult.
            showMessageOKCancel("Ti chiederemo di abilitare il bluetooth e di accordarci i permessi per la localizzazione e per l'archiviazione: sono indispensabili per collegarsi a dispositivi bluetooth e al funzionamento corretto, grazie!",
                    (dialog, which) -> requestBluetoothEnable());
            return false;
        }
        return true;
    }

    private void requestBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            // Cancelling the enable screen ends the activity; any other result moves on to the
            // permission check with false, so the system prompt appears without a second
            // explanatory dialog.
            if (resultCode == Activity.RESULT_CANCELED) {
                //Bluetooth not enabled.
                Toast.makeText(this, "Impossibile continuare se non si attiva la radio bluetooth", Toast.LENGTH_LONG).show();
                MainActivity.this.finish();
            } else if (checkPermissions(false)) {
                deviceOK();
            }
        }
    }


    /**
     * Returns true and starts file logging only when all three permissions are already held;
     * otherwise it launches the request and returns false, leaving onRequestPermissionsResult to
     * continue. The flag chooses whether an explanatory dialog comes before the system prompt.
     */
    private boolean checkPermissions(boolean shouldShowRequestPermissionRationale) {
        if (!hasRequestedPermissions()) {
            requestLocationPermission(shouldShowRequestPermissionRationale);
            return false;
        } else {
            initLogsManager();
            return true;
        }
    }

    /**
     * Checks whether the location and storage permissions needed by the application are granted.
     */
    private boolean hasRequestedPermissions() {

        // Runtime permissions exist from API 23; on older versions they are granted at install
        // time, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ;
        } else {
            // no run-time permission needed
            return true;
        }
    }

    /**
     * Bootstraps the request for the minimum permissions of the application. A dialog can be shown first to tell the user the reason of the permissions
     *
     * @param shouldShowRequestPermissionRationale Show a message dialog before the request, otherwise continue with system dialog
     */
    private void requestLocationPermission(boolean shouldShowRequestPermissionRationale) {
        // Custom Request Permissions Alert Dialog - That opens before actual Permissions Dialog.
        if (shouldShowRequestPermissionRationale) {
            showMessageOKCancel("Ti chiederemo di accordarci i permessi per la localizzazione e per l'archiviazione: sono indispensabili per collegarsi a dispositivi bluetooth e al funzionamento corretto, grazie!",
                    (dialog, which) -> {
                        // From API 23 the system prompt is requested; below it the permissions
                        // count as granted and logging starts at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
                        } else {
                            initLogsManager();
                            logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_REQUIRED, "Permissions granted");
                        }
                    }
            );
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, ASK_MULTIPLE_PERMISSION_REQUEST_CODE);
            } else {
                initLogsManager();
                logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_REQUIRED, "Permissions granted");
            }
        }
    }

    /**
     * Sets up file logging with the app name and log receiver, then records the launch under
     * userUUID; it runs on every successful permission check.
     */
    private void initLogsManager() {
        // file logs
        logsManager.init(getApplicationContext(), Constants.APP_NAME, Constants.LOGS_EMAIL_RECEIVER);

        logsManager.appDidFinishLaunching(userUUID);
        logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_REQUIRED, "------> onCreate");
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == ASK_MULTIPLE_PERMISSION_REQUEST_CODE) {
            // grantResults follows the order of the array passed to requestPermissions (coarse
            // location, write storage, read storage), and all three must be granted; an empty
            // array, as from an interrupted request, falls to the failure branch.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED
            ) {
                initLogsManager();
                logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_REQUIRED, "Permissions granted");
                this.deviceOK();
            } else {
                logsManager.Glog(ConfigLogs.LOG_LEVEL.LVL_ERROR, "Permissions not granted");
                Toast.makeText(this, "Impossibile continuare se non si attivano i permessi.", Toast.LENGTH_LONG).show();
                MainActivity.this.finish();
            }
        }
    }

    /**
     * Builds a dialog with a single OK button; the listener runs only when OK is tapped, and
     * dismissing the dialog with Back skips it.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }
}
