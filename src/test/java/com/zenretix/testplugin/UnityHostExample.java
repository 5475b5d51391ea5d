package com.zenretix.testplugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric launches MainActivity as Unity does, the example makes Unity's calls in
 * Unity's order, Robolectric's Bluetooth shadows play the headband, and every message that
 * reached the Unity stand-in is printed. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void unityDrivesThePlugin() {
        // The phone: BLE present, Bluetooth and location services on.
        MainActivity activity = Headband.launch();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

        MainActivity plugin = MainActivity.instance();
        plugin.setContext(activity);
        plugin.setGameObject("BLEManager");
        plugin.pluginInit();
        plugin.BluetoothCheck();
        plugin.BluetoothInitialization();
        plugin.setBtAdapter();
        plugin.setSVMAttSV("0.1,0.2,0.3,0.4,0.5,0.6,0.7,0.8,0.9,1.0,0.1,0.2,0.3,0.4,0.5,0.6,0.7,0.8,0.9,1.0");
        plugin.setSVMAttAlpha("-0.5");
        plugin.setSVMMentalSV("0.1,0.2,0.3,0.4,0.5,0.6,0.1,0.2,0.3,0.4,0.5,0.6,0.1,0.2,0.3,0.4,0.5,0.6,0.1,0.2,0.3,0.4,0.5,0.6");
        plugin.setSVMMentalAlpha("-1.5");
        plugin.setSVMRelaxSV("0.2,0.4,0.6,0.8,1.0,1.2");
        plugin.setSVMRelaxAlpha("0.3");

        // The headband advertises; Unity connects to the "name address" that it was shown.
        Headband.scan(Headband.advert(Headband.NAME, Headband.ADDRESS, Headband.SERVICE, -48));
        String shown = Headband.unity("updateDeviceList").get(0);
        plugin.connectBt(shown.substring(0, shown.lastIndexOf(' ')));
        Headband.accept(activity);

        plugin.setGameInfo("example");
        plugin.startNROFile();
        plugin.sendEEGData();
        shadowOf(Looper.getMainLooper()).idle();
        Headband.send(activity, Headband.ACK, 20);
        Headband.send(activity, Headband.packet(87, 6, 10, 10, 20), 244);
        plugin.stopEEGData();
        shadowOf(Looper.getMainLooper()).idle();
        plugin.disconnectBt();

        for (String message : Headband.unity()) {
            System.out.println(message.length() > 100 ? message.substring(0, 100) + "… (" + message.length() + " chars)" : message);
        }
    }
}
