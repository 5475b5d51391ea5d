/*
 * Robolectric tests for the Bluetooth side of MainActivity: the BLE support check, the startup
 * requests for location and Bluetooth, LE scanning and the device list, connecting, dropping and
 * switching headbands, and the saved autoConnect and deviceRecord preferences. Each test builds
 * its state with Headband's start, scanning, connecting or connected helpers and feeds adverts
 * through Headband.scan. It then reads results from the LE scanner shadow, the shared preferences
 * and the messages Headband.unity collects. The before-method turns the default adapter on, so a
 * test that wants the radio off must disable it before the activity is set up.
 */
package com.zenretix.testplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * Device-list and preference entries take the form "name address"; SB2 is the second headband
     * advertised in these tests.
     */
    private static final String SB1 = Headband.NAME + " " + Headband.ADDRESS;
    private static final String SB2 = "ZENRETIX SB2 66:77:88:99:AA:BB";
    private BluetoothAdapter adapter;
    private SharedPreferences prefs;

    @Before
    public void radioOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // These are the default preferences the plug-in writes autoConnect and deviceRecord to, so
        // the tests both seed them and read them back.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Counts the callbacks held by the shadow LE scanner, which the tests treat as running scans:
     * 1 once scanning starts, 0 after it is stopped or while a link is up.
     */
    private int scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void bluetoothCheckToastsWhetherBleIsSupported() {
        MainActivity activity = Headband.start();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        activity.BluetoothCheck();
        assertEquals("BLE is supported", ShadowToast.getTextOfLatestToast());
        // The supported case runs first, because the unsupported check is expected to leave the
        // activity finishing.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        activity.BluetoothCheck();
        assertEquals("BLE not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void initializationAsksForLocationAndBluetooth() {
        MainActivity activity = Headband.start();
        // Location and the adapter are both off, so initialization is expected to raise the enable
        // request and the location dialog.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        shadowOf(adapter).setEnabled(false);
        activity.BluetoothInitialization();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Services Not Active", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void scanListsHeadbandsOnly() {
        MainActivity activity = Headband.scanning();
        assertEquals(1, scans());
        assertEquals(List.of("on"), Headband.unity("bluetoothSwitchStatus"));
        Headband.scan(Headband.advert(Headband.NAME, Headband.ADDRESS, Headband.SERVICE, -40));
        Headband.scan(Headband.advert("ZENRETIX SB2", "66:77:88:99:AA:BB", "fee9", -50));
        Headband.scan(Headband.advert(Headband.NAME, Headband.ADDRESS, Headband.SERVICE, -38));
        Headband.scan(Headband.advert("Headset", "12:34:56:78:9A:BC", Headband.SERVICE, -30));
        Headband.scan(Headband.advert("ZENRETIX SB3", "CB:A9:87:65:43:21", "180d", -30));
        // Each accepted advert sends the whole list, comma-joined as "name address rssi". The
        // second SB1 advert changes -40 to -38 in place, and the Headset and SB3 adverts send
        // nothing, so five adverts give three messages.
        assertEquals(List.of(SB1 + " -40", SB1 + " -40," + SB2 + " -50", SB1 + " -38," + SB2 + " -50"),
                Headband.unity("updateDeviceList"));
        // Only addresses are kept, in discovery order, and the repeated SB1 advert adds no
        // duplicate.
        assertEquals(List.of(Headband.ADDRESS, "66:77:88:99:AA:BB"), DeviceScanActivity.instance().returnDeviceList());
        activity.clearBLEDeviceList();
        assertTrue(DeviceScanActivity.instance().returnDeviceList().isEmpty());
        // A headband that advertises no service list, known or new, leaves the list clearable.
        Headband.scan(Headband.advert(Headband.NAME, Headband.ADDRESS, Headband.SERVICE, -40));
        Headband.scan(Headband.advert(Headband.NAME, Headband.ADDRESS, null, -36));
        activity.clearBLEDeviceList();
        assertTrue(DeviceScanActivity.instance().returnDeviceList().isEmpty());
        Headband.scan(Headband.advert(Headband.NAME, Headband.ADDRESS, Headband.SERVICE, -40));
        Headband.scan(Headband.advert("ZENRETIX SB4", "11:22:33:44:55:66", null, -30));
        activity.clearBLEDeviceList();
        assertTrue(DeviceScanActivity.instance().returnDeviceList().isEmpty());
        activity.scanLeDevice(false);
        // Stopping the scan removes its callback.
        assertEquals(0, scans());
    }

    @Test
    public void bluetoothSwitchedOnStartsTheScan() {
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = Headband.scanning();
        // With the adapter off at setup, no scan starts until the state broadcast.
        assertEquals(0, scans());
        shadowOf(adapter).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The adapter shadow stays enabled, and after the OFF broadcast the scan count is still 1;
        // this broadcast only adds an "off" status.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Delivers the queued broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scans());
        // The first "off" is sent during setup, when the radio was still disabled.
        assertEquals(List.of("off", "on", "off"), Headband.unity("bluetoothSwitchStatus"));
    }

    @Test
    public void connectingEnablesTheSevenNotifications() {
        MainActivity activity = Headband.connected();
        assertTrue(activity.btStatus);
        // An established link stops the scan.
        assertEquals(0, scans());
        int enabled = 0;
        // Walks the first discovered service. The TX characteristic has no config descriptor, so
        // the null check skips it and only the seven RX characteristics can count.
        for (BluetoothGattCharacteristic rx : activity.mGatt.getServices().get(0).getCharacteristics()) {
            BluetoothGattDescriptor config = rx.getDescriptor(MainActivity.CLIENT_CHARACTERISTIC_CONFIG);
            if (config != null && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue())) enabled++;
        }
        assertEquals(7, enabled);
        // The joined device is saved for reconnection and shown in the device record.
        assertEquals(SB1, prefs.getString("autoConnect", ""));
        assertEquals(List.of(SB1), Headband.unity("deviceRecordListDisplay"));
        assertEquals(List.of(""), Headband.unity("sendCommandOnceConnected"));
        assertEquals(List.of(SB1), Headband.unity("SetBluetoothDeviceConnectStatus"));
    }

    @Test
    public void unknownDeviceConnectsNothing() {
        MainActivity activity = Headband.scanning();
        Headband.scan(Headband.advert(Headband.NAME, Headband.ADDRESS, Headband.SERVICE, -40));
        // SB9 was never advertised, so connectBt has no scanned device to match.
        activity.connectBt("ZENRETIX SB9 00:00:00:00:00:09");
        assertNull(activity.mGatt);
        // The default here is "false" rather than "", so a stored empty string would fail this
        // check as well.
        assertEquals("false", prefs.getString("autoConnect", "false"));
    }

    @Test
    public void droppedLinkTellsUnityAndScansAgain() {
        MainActivity activity = Headband.connected();
        activity.disconnectBt();
        assertNull(activity.mGatt);
        assertEquals(1, scans());
        assertEquals(List.of(SB1), Headband.unity("SetBluetoothDeviceNotConnectStatus"));
        // A drop reports the device as not connected and resets the colour code to 0, and scanning
        // restarts so the headband can be found again.
        assertEquals(List.of("0"), Headband.unity("EEG_ChangeColorCode"));
    }

    @Test
    public void headbandChosenWhileConnectedIsJoinedAfterTheDrop() {
        MainActivity activity = Headband.connected();
        // SB2 is requested while SB1 is connected and before SB2 has ever been scanned; the test
        // expects the request to survive the drop.
        activity.connectBt(SB2);
        activity.disconnectBt();
        assertEquals(1, scans());
        Headband.scan(Headband.advert("ZENRETIX SB2", "66:77:88:99:AA:BB", "fee9", -50));
        // SB2's advert after the drop is enough to open the link, with no further connectBt call.
        assertEquals("66:77:88:99:AA:BB", activity.mGatt.getDevice().getAddress());
        assertEquals(SB2, prefs.getString("autoConnect", ""));
    }

    @Test
    public void savedDeviceIsOfferedWhenScanned() {
        // commit writes synchronously, so the saved device is in place before launch.
        // Headband.launch clears the static autoConnectString, so only this preference can supply
        // it.
        prefs.edit().putString("autoConnect", SB1).commit();
        Headband.scanning();
        Headband.scan(Headband.advert(Headband.NAME, Headband.ADDRESS, Headband.SERVICE, -40));
        assertEquals(List.of(SB1), Headband.unity("SetBluetoothDevice"));
    }

    @Test
    public void forgettingDropsRecordAndAutoConnect() {
        prefs.edit().putString("deviceRecord", SB1 + "," + SB2).putString("autoConnect", SB1).commit();
        MainActivity activity = Headband.scanning();
        // The argument is a regular expression matched against the entries. SB1 is removed from
        // the record, and autoConnect, which held SB1, is emptied.
        activity.deletePreferences("ZENRETIX SB1.*");
        assertEquals(SB2, prefs.getString("deviceRecord", null));
        assertEquals("", prefs.getString("autoConnect", null));
        assertEquals(List.of(""), Headband.unity("UnsetBluetoothDevice"));
        // The record is displayed once at start with both entries, then again after the delete
        // with SB2 alone.
        assertEquals(List.of(SB1 + "," + SB2, SB2), Headband.unity("deviceRecordListDisplay"));
        Headband.scan(Headband.advert(Headband.NAME, Headband.ADDRESS, Headband.SERVICE, -40));
        // With autoConnect empty, scanning SB1 no longer offers it.
        assertTrue(Headband.unity("SetBluetoothDevice").isEmpty());
    }
}
