package com.zenretix.testplugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays Unity and the headband for the tests and the example: Unity's start calls, the
 * advertisement, the GATT server with its TX and seven RX characteristics, and packets.
 */
class Headband {
    static final String NAME = "ZENRETIX SB1";
    static final String ADDRESS = "00:11:22:33:44:55";
    static final String SERVICE = "fff0";

    /** Launches MainActivity as Unity does; the plug-in's statics start as in a new process. */
    static MainActivity launch() {
        ReflectionHelpers.setStaticField(MainActivity.class, "deviceRecordString", "");
        ReflectionHelpers.setStaticField(MainActivity.class, "autoConnectString", "");
        new DeviceScanActivity();
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** launch, then Unity's first three calls. */
    static MainActivity start() {
        MainActivity activity = launch();
        MainActivity.instance().setContext(activity);
        activity.setGameObject("BLEManager");
        activity.pluginInit();
        return activity;
    }

    /** start, then Unity's Bluetooth calls: with the radio on, the scan is running. */
    static MainActivity scanning() {
        MainActivity activity = start();
        activity.BluetoothInitialization();
        activity.setBtAdapter();
        return activity;
    }

    /** The headband is found and Unity connects to it; the link is not up yet. */
    static MainActivity connecting() {
        MainActivity activity = scanning();
        scan(advert(NAME, ADDRESS, SERVICE, -40));
        activity.connectBt(NAME + " " + ADDRESS);
        return activity;
    }

    /** connecting, then the headband accepts: the seven notifications are on. */
    static MainActivity connected() {
        MainActivity activity = connecting();
        accept(activity);
        return activity;
    }

    /** Every message that reached the Unity stand-in, as "gameObject.method: message". */
    static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /** The messages sent to one Unity method, for example "updateDeviceList". */
    static List<String> unity(String method) {
        List<String> messages = new ArrayList<>();
        for (String m : unity()) {
            if (m.contains("." + method + ": ")) messages.add(m.substring(m.indexOf(": ") + 2));
        }
        return messages;
    }

    /** A scan result: flags, one 16-bit service UUID (none when null) and the complete local name. */
    static ScanResult advert(String name, String address, String service, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        if (service != null) {
            int uuid = Integer.parseInt(service, 16);
            record.write(new byte[] {3, 0x03, (byte) uuid, (byte) (uuid >> 8)}, 0, 4);
        }
        record.write(name.length() + 1);
        record.write(0x09);
        record.write(name.getBytes(), 0, name.length());
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record.toByteArray()));
        return new ScanResult(device, scanRecord, rssi, 0L);
    }

    /** Hands the result to every scan callback that the plug-in has started. */
    static void scan(ScanResult result) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The headband accepts the GATT connection that connectBt opened. The radio answers a
     * characteristic write after writeCharacteristic has returned, as a real one does; the
     * shadow would answer inside the call.
     */
    static BluetoothGatt accept(MainActivity activity) {
        BluetoothGatt gatt = activity.mGatt;
        ShadowBluetoothGatt radio = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(MainActivity.TXList,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (UUID uuid : MainActivity.RXList) {
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            rx.addDescriptor(new BluetoothGattDescriptor(MainActivity.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            radio.allowCharacteristicNotification(rx);
        }
        radio.addDiscoverableService(service);
        BluetoothGattCallback app = activity.gattCallback;
        radio.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                new Handler(Looper.getMainLooper()).post(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        radio.notifyConnection(ADDRESS);
        return gatt;
    }

    /** Notifies bytes on the first RX characteristic, chunk bytes at a time. */
    static void send(MainActivity activity, byte[] bytes, int chunk) {
        BluetoothGatt gatt = activity.mGatt;
        BluetoothGattCharacteristic rx = gatt.getServices().get(0).getCharacteristic(MainActivity.RXList.get(0));
        for (int i = 0; i < bytes.length; i += chunk) {
            byte[] part = java.util.Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + chunk));
            rx.setValue(part);
            activity.gattCallback.onCharacteristicChanged(gatt, rx, part);
        }
    }

    static final byte[] ACK = {65, 67, 75, (byte) 242, 0, (byte) 214, (byte) 134};

    /**
     * A 2041-byte packet: the marker 78 69 69 85 82 79 49 at 1..7, ID at 12..23, battery at 28,
     * "1104" at 29..32, the accelerometer at 33..38, the CRC at 39..40, then per channel 250
     * 12-bit samples of a sine of the given frequency (250 samples per second) and amplitude 400.
     */
    static byte[] packet(int battery, double... hz) {
        byte[] p = new byte[2041];
        System.arraycopy(new byte[] {78, 69, 69, 85, 82, 79, 49}, 0, p, 1, 7);
        for (int i = 12; i <= 23; i++) p[i] = (byte) i;
        p[28] = (byte) battery;
        System.arraycopy("1104".getBytes(), 0, p, 29, 4);
        byte[] acc = {0x0F, 0x00, 0x01, 0x00, 0x00, 0x10};
        System.arraycopy(acc, 0, p, 33, 6);
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < 250; i++) {
                int v = (int) Math.round(400 * Math.sin(2 * Math.PI * hz[k] * i / 250.0)) & 0xFFF;
                p[41 + 2 * (k * 250 + i)] = (byte) (v >> 8);
                p[42 + 2 * (k * 250 + i)] = (byte) v;
            }
        }
        short crc = MainActivity.instance().CRC16((short) 2000, java.util.Arrays.copyOfRange(p, 41, 2041));
        p[39] = (byte) (crc >> 8);
        p[40] = (byte) crc;
        return p;
    }
}
