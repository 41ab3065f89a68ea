package com.evvarex;

import static com.evvarex.host.PhoneHost.adapter;
import static com.evvarex.host.PhoneHost.callFromJs;
import static com.evvarex.host.PhoneHost.settle;
import static com.evvarex.host.PhoneHost.turnRadio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evvarex.util.ByteUtils;

import org.junit.Test;

public class BluetoothTest extends AppTestBase {

    private static final String FRAME = "000102030405060708090A0B0C0D0E0F10111213";
    private static final String CONNECTED_A = "event DeviceConnected {\"payload\":\"A1B2C3D4E5F6\"}";

    private void connectA() throws Exception {
        startApp();
        js("connect A1B2C3D4E5F6");
    }

    /**
     * Only the first byte changes, so each frame stays 20 bytes and can be told apart in the
     * output; for example, frame(9) gives "09" followed by FRAME from index 2, "090102…13", and
     * frame(0xFF) gives "FF0102…13".
     */
    private String frame(int first) {
        return String.format("%02X", first) + FRAME.substring(2);
    }

    private String deviceStatus() {
        return ByteUtils.hexStringFromBytes(devices[0].status);
    }

    @Test
    public void radioOffAndOnReachJs() throws Exception {
        startApp();
        turnRadio(false);
        settle();
        turnRadio(true);
        settle();
        String out = output();
        // The off event must be found and the on event must come after it, so the test checks the
        // order of the two broadcasts, not just that both arrived.
        int off = out.indexOf("event BltPoweredOn {\"payload\":false}");
        assertTrue(off >= 0);
        assertTrue(out.indexOf("event BltPoweredOn {\"payload\":true}") > off);
    }

    @Test
    public void scanReportsEachDeviceOnceAndCleaningEmptiesTheList() throws Exception {
        startApp();
        js("startScan");
        assertEquals(1, count("event DeviceDiscovered {\"payload\":\"A1B2C3D4E5F6\"}"));
        assertEquals(1, count("event DeviceDiscovered {\"payload\":\"0A0B0C0D0E0F\"}"));

        js("discoveredDevices");
        // The leading null is the callback's error slot, and the second argument is the id list;
        // the expected text fixes the order "0A0B0C0D0E0F" before "A1B2C3D4E5F6".
        assertTrue(output().contains("callback discoveredDevices [null,[\"0A0B0C0D0E0F\",\"A1B2C3D4E5F6\"]]"));

        js("cleanDiscoveredDevices");
        js("discoveredDevices");
        // Counting only the prefix shows that the call after cleaning printed no callback line at
        // all, so one line remains in total.
        assertEquals(1, count("callback discoveredDevices"));
    }

    @Test
    public void connectRunsTheGattSequenceAndSavesTheId() throws Exception {
        startApp();
        js("isConnected");
        js("connect A1B2C3D4E5F6");
        js("isConnected");
        // Only presence is checked here; the false answer comes from the isConnected call made
        // before connect.
        assertTrue(output().contains("callback isConnected [null,false]"));
        assertTrue(output().contains(CONNECTED_A));
        assertTrue(output().contains("event DataReceived {\"payload\":\"" + "00".repeat(20) + "\"}"));
        assertTrue(output().contains("callback isConnected [null,true]"));
        assertEquals("A1B2C3D4E5F6", prefs().getString(app.getString(R.string.bt_autoconnect_key), ""));
    }

    @Test
    public void theSavedDeviceIsConnectedOnTheNextStart() throws Exception {
        // commit() writes synchronously, so the saved id is in place before startApp reads it.
        prefs().edit().putString(app.getString(R.string.bt_autoconnect_key), "0A0B0C0D0E0F").commit();
        startApp();
        assertTrue(output().contains("event DeviceConnected {\"payload\":\"0A0B0C0D0E0F\"}"));
    }

    @Test
    public void sendStatusWritesOnlyFramesOfTheBufferSize() throws Exception {
        connectA();
        MainApplication.dataWrapper.quitDataTimer();
        js("sendStatus " + FRAME + " 1");
        assertEquals(FRAME, deviceStatus());
        // No read was asked for: the device's notification brings the stored frame.
        assertEquals(1, count("event DataReceived {\"payload\":\"" + FRAME + "\"}"));

        // A 2-byte frame and a full frame with priority 7 both leave the stored status at FRAME,
        // so neither was written.
        js("sendStatus 0102 1");
        js("sendStatus " + frame(9) + " 7");
        assertEquals(FRAME, deviceStatus());
    }

    @Test
    public void queuedFramesAreWrittenOneAtATimeHighPriorityFirst() throws Exception {
        connectA();
        callFromJs(module(), "sendStatus " + frame(1) + " 0");
        callFromJs(module(), "sendStatus " + frame(2) + " 0");
        callFromJs(module(), "sendStatus " + frame(3) + " 1");
        callFromJs(module(), "sendStatus " + frame(4) + " 2");
        settle();
        String out = output();
        int first = out.indexOf("stored " + frame(1));
        int high = out.indexOf("stored " + frame(4));
        int normal = out.indexOf("stored " + frame(3));
        int low = out.indexOf("stored " + frame(2));
        // frame(1) goes out at once because nothing is pending, and the rest follow by priority:
        // frame(4) at 2, frame(3) at 1, then frame(2) at 0.
        assertTrue(first >= 0 && first < high && high < normal && normal < low);
    }

    @Test
    public void sendStatusAndDisconnectClosesTheLinkOnceTheFrameIsWritten() throws Exception {
        connectA();
        js("sendStatusAndDisconnect " + frame(0xFF));
        js("isConnected");
        // The frame is stored even though the link is already down by the isConnected call, so the
        // disconnect waits for the write.
        assertEquals(frame(0xFF), deviceStatus());
        assertTrue(output().contains("callback isConnected [null,false]"));
    }

    @Test
    public void goingToBackgroundClosesTheLinkAndBecomingActiveReconnects() throws Exception {
        connectA();
        // Moving the activity to stopped must close the link and also stop scanning, which the
        // empty scanner callback list shows.
        activity.pause().stop();
        js("isConnected");
        assertTrue(output().contains("callback isConnected [null,false]"));
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        activity.restart().resume();
        settle();
        // One DeviceConnected event comes from connectA and the second from the reconnect on
        // resume; no new connect call was made.
        assertEquals(2, count(CONNECTED_A));
        assertFalse(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void readDataGivesTheDeviceStatus() throws Exception {
        connectA();
        devices[0].status = ByteUtils.bytesFromHexString(frame(0x42));
        js("readData");
        assertTrue(output().contains("event DataReceived {\"payload\":\"" + frame(0x42) + "\"}"));
    }

    @Test
    public void reqMtuRunsTheSequenceAgainOnALiveLink() throws Exception {
        connectA();
        int reads = count("event DataReceived");
        js("reqMTU");
        // The MTU request reruns the connect sequence, which ends with one more read, so exactly
        // one more DataReceived event appears.
        assertEquals(reads + 1, count("event DataReceived"));
    }

    @Test
    public void noLinkIsMadeOrKeptWhileConnectionIsDisabled() throws Exception {
        connectA();
        js("setBluetoothConnectionDisabled true");
        js("isConnected");
        js("connect A1B2C3D4E5F6");
        assertTrue(output().contains("callback isConnected [null,false]"));
        // The connect made while disabled produced no second event, and re-enabling alone
        // reconnects, which brings the count to two.
        assertEquals(1, count(CONNECTED_A));

        js("setBluetoothConnectionDisabled false");
        assertEquals(2, count(CONNECTED_A));
    }

    @Test
    public void writeWhileDisconnectedAndFailedScanReachJsAsErrors() throws Exception {
        startApp();
        js("sendStatus " + FRAME + " 1");
        assertTrue(output().contains("event ErrorOccurred {\"payload\":{\"code\":5}}"));

        // Unlike turnRadio, this only turns the adapter off and sends no state broadcast, so
        // startScan meets a disabled adapter without notice.
        shadowOf(adapter()).setEnabled(false);
        js("startScan");
        assertTrue(output().contains("event ErrorOccurred {\"payload\":{\"code\":6}}"));
        assertFalse(output().contains("event DeviceDiscovered"));
    }
}
