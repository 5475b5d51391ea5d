/*
 * Runs a Bluetooth LE scan on Lollipop and later and keeps lists of matching devices plus a
 * comma-separated summary string for a caller. A caller gets the shared object from instance(),
 * registers a scanCallBackInterface with pumpScanCallBack, calls initializeScan with an adapter,
 * then calls scanLeDevice(true) or scanLeDevice(false). Each advertisement reaches mScanCallBack,
 * which accepts a device only if its name contains one of three casings of a fixed word and it
 * advertises a service UUID held in pUUIDList. Accepted devices go into mBLEDevice,
 * mBLEDeviceStored and BLEDevicesString, and the string is then pushed to the registered callback.
 */
package com.zenretix.testplugin;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DeviceScanActivity {
    private static boolean bLog;
    /**
     * Shared object; the constructor overwrites it, so instance() returns the most recently
     * constructed object.
     */
    private static DeviceScanActivity instance = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBLEScanner;
    private ScanSettings mScanSettings;
    /**
     * Nothing here adds to this list, so startScan gets an empty filter list and all matching is
     * done in the callback.
     */
    private ArrayList<ScanFilter> mScanFilter = new ArrayList<ScanFilter>();
    /**
     * Devices accepted for the current listing; cleared only by clearBLEDeviceList, so a device
     * stays here across scans until then.
     */
    public ArrayList<BluetoothDevice> mBLEDevice = new ArrayList<BluetoothDevice>();
    private ArrayList<String> mBLEDeviceNameAddress = new ArrayList<String>();
    /**
     * Devices accepted since the last scan start, with no duplicates; scanLeDevice(true) empties
     * it.
     */
    public ArrayList<BluetoothDevice> mBLEDeviceStored = new ArrayList<BluetoothDevice>();
    private ArrayList<ParcelUuid> pUUIDList = new ArrayList<ParcelUuid>();
    private String TAG = "BLEScan";
    /**
     * Set for the whole of onScanResult so clearBLEDeviceList does nothing while a result is being
     * applied.
     */
    static boolean bLockDeviceList = false;                                     // when true lock mBLEDeviceList from being updated
    static boolean bClearingDeviceList = false;
    /**
     * Entries of the form "name address rssi" joined by commas, for example "A 11:22 -60,B 33:44
     * -70".
     */
    public String BLEDevicesString = "";

    private scanCallBackInterface callback;

    public interface scanCallBackInterface{
        void deviceFoundCB(String devicesAvailable);
    }

    public DeviceScanActivity(){
        instance = this;
    }

    /**
     * Creates the shared object on first use if no constructor has run yet.
     */
    public static DeviceScanActivity instance(){
        if (instance == null){
            instance = new DeviceScanActivity();
        }
        return instance;
    }

    public void pumpScanCallBack(scanCallBackInterface cb){
        callback = cb;
    }

    /**
     * Returns early on a null adapter or an older API level, which leaves pUUIDList empty so
     * compareUUID rejects every result. Each completed call appends the two UUIDs again; repeats
     * only make compareUUID match the same value twice.
     */
    public void initializeScan(BluetoothAdapter adapter){
        mBluetoothAdapter = adapter;

        if (bLog) Log.i(TAG," initialize Scan");
        if (mBluetoothAdapter == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        setBTAdapter();

        pUUIDList.add(new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")));
        pUUIDList.add(new ParcelUuid(UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb")));
    }

    /**
     * Returns false and leaves mBLEScanner null when the adapter is missing or switched off;
     * scanLeDevice retries it, so a scan can start once Bluetooth is enabled later.
     */
    private boolean setBTAdapter(){
        if (bLog) Log.i(TAG," in scanActivity setBTAdapter");
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }
        if (bLog) Log.i(TAG," in scanActivity setBTAdapter 2");
        mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        return true;
    }

    public void scanLeDevice(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (bLog) Log.i(TAG, " in scanLeDevice");
            if (mBLEScanner == null) setBTAdapter();

            if (enable) {
                if (mBLEScanner != null) {
                    if (bLog) Log.i(TAG, " START SCAN ");
                    // Clearing the stored list and string here means the callback only reports
                    // devices seen since this start; mBLEDevice is kept, so devices already in it
                    // take the known-device branch.
                    mBLEDeviceStored.clear();
                    BLEDevicesString = "";
                    mBLEScanner.startScan(mScanFilter, mScanSettings, mScanCallBack);
                }
            } else {
                if (mBLEScanner != null) {
                    mBLEScanner.stopScan(mScanCallBack);
                }
            }
        }
    }


    /**
     * Returns the addresses of mBLEDevice entries whose names contain one of the three casings
     * checked; other casings are skipped.
     */
    public ArrayList<String> returnDeviceList(){
        ArrayList<String> addresses = new ArrayList<String>();
        for (int i = 0; i < mBLEDevice.size(); i++){
            if (bLog) Log.i(TAG, "device name is " + mBLEDevice.get(i).getName());
            if (mBLEDevice.get(i).getName().contains("ZENRETIX") ||
                    mBLEDevice.get(i).getName().contains("zenretix") || (mBLEDevice.get(i).getName().contains("Zenretix"))){
                if (bLog) Log.i(TAG, "device name is " + mBLEDevice.get(i).getName());
                addresses.add(mBLEDevice.get(i).getAddress());
            }
        }
        return addresses;
    }

    public void clearBLEDeviceList(){
        if (bLog) Log.i(TAG, "in clearBLEDeviceList " + mBLEDevice.toString() + " " + mBLEDevice.size());
        // Skipped while onScanResult holds the lock, so an in-progress update is not wiped
        // halfway.
        if (bLockDeviceList == true) return;
        mBLEDevice.clear();
        BLEDevicesString = "";
        if (bLog) Log.i(TAG, "Aftermath " + mBLEDevice.toString() + " " + mBLEDevice.size());
    }

    /**
     * pumpScanCallBack must have been called before the first accepted result, since the callback
     * is used directly.
     */
    private void callScanCB(String devices){
        if (bLog) Log.i(TAG,"CallBack Scan SB");
        callback.deviceFoundCB(devices);
    }

    /**
     * Linear equality search over the allowed service UUIDs.
     */
    private boolean compareUUID(ParcelUuid p1){
        for (int i = 0; i < pUUIDList.size(); i++){
            if (p1.equals(pUUIDList.get(i))) return true;
        }
        return false;

    }


    private ScanCallback mScanCallBack = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            bLockDeviceList = true;
            String updatedDevices = "";
            BluetoothDevice btDevice = result.getDevice();
            // New devices are appended; devices already in mBLEDevice only get their RSSI
            // refreshed in the else branch.
            if (!mBLEDevice.contains(btDevice)){

                if ((btDevice.getName() != null) && (btDevice.getName().contains("ZENRETIX") ||
                        btDevice.getName().contains("zenretix") || (btDevice.getName().contains("Zenretix"))))
                {
                    List<ParcelUuid> pUUID = result.getScanRecord().getServiceUuids();

                    // A record without service UUIDs cannot be matched; the lock is released
                    // before returning so clearing works again.
                    if (pUUID == null){
                        if (bLog) Log.i(TAG, " pUUID is null ");

                        bLockDeviceList = false;
                        return;
                    }
                    if (btDevice.getName() != null){
                        String device =   "  Detected Zenretix SB Device " + result.getRssi() + "dbm - " + btDevice.getAddress() + " " + pUUID.size();
                        if (bLog) Log.i(TAG, device);

                    }

                    for (int i = 0; i < pUUID.size(); i++){
                        if (bLog) Log.i(TAG, "pUUID IS " + pUUID.get(i).toString());
                        if (bLog) Log.i(TAG + " mBLEDevice",mBLEDevice.toString());
                        if (bLog) Log.i(TAG+ " mBLEDeviceStored",mBLEDeviceStored.toString());

                        // On the first allowed UUID the device is added once and the loop breaks,
                        // so a device advertising both UUIDs is not added twice.
                        if (compareUUID(pUUID.get(i))){

                            mBLEDevice.add(btDevice);
                            if (!mBLEDeviceStored.contains(btDevice)) {
                                if (bLog) Log.i(TAG, " Adding mBLEDeviceStored " + btDevice.getName());
                                mBLEDeviceStored.add(btDevice);
                            }
                            if (BLEDevicesString != ""){
                                BLEDevicesString = BLEDevicesString + "," + btDevice.getName() + " " + btDevice.getAddress() + " " + result.getRssi();
                            } else {
                                BLEDevicesString = btDevice.getName() + " " +btDevice.getAddress() + " " + result.getRssi();
                            }
                            if (bLog) Log.i(TAG, " new BLEDevicesString " + BLEDevicesString);
                            callScanCB(BLEDevicesString);

                            // When MainActivity reports btStatus as false, a newly found device
                            // triggers its autoConnectPairedDevice.
                            if (!MainActivity.instance().btStatus) MainActivity.instance().autoConnectPairedDevice();

                            break;
                        }
                    }

                }

            } else {
                  // Known device: update its entry in the device string with the new RSSI value

                if ((btDevice.getName() != null) && (btDevice.getName().contains("ZENRETIX") ||
                        btDevice.getName().contains("zenretix") || (btDevice.getName().contains("Zenretix"))))
                {
                    // Same name and UUID checks as for new devices, applied to repeat sightings.
                    List<ParcelUuid> pUUID = result.getScanRecord().getServiceUuids();

                    if (pUUID == null){
                        if (bLog) Log.i(TAG, " pUUID is null ");

                        bLockDeviceList = false;
                        return;
                    }
                    if (btDevice.getName() != null){
                        String device =   "  Detected Zenretix SB Device (repeat) " + result.getRssi() + "dbm - " + btDevice.getAddress() + " " + pUUID.size();
                        if (bLog) Log.i(TAG, device);

                    }

                    for (int i = 0; i < pUUID.size(); i++){
                        if (bLog) Log.i(TAG, "pUUID IS " + pUUID.get(i).toString());
                        if (bLog) Log.i(TAG + " mBLEDevice",mBLEDevice.toString());
                        if (bLog) Log.i(TAG+ " mBLEDeviceStored",mBLEDeviceStored.toString());

                        if (compareUUID(pUUID.get(i))){
                            // The stored list may lack a known device after a scan restart cleared
                            // it, so it is re-added here.
                            if (!mBLEDeviceStored.contains(btDevice)) {
                                if (bLog) Log.i(TAG, " Adding mBLEDeviceStored " + btDevice.getName());
                                mBLEDeviceStored.add(btDevice);
                            }
                            if (BLEDevicesString != ""){
                                int startIndex = BLEDevicesString.indexOf(btDevice.getAddress());
                                // The address is missing from the string after a scan restart
                                // reset it, so a fresh entry is appended.
                                if (startIndex == -1){
                                    BLEDevicesString = BLEDevicesString + "," + btDevice.getName() + " " + btDevice.getAddress() + " " + result.getRssi();
                                } else {

                                    // The entry runs from the address to the next comma or the
                                    // end. Example: in "A 11:22 -60,B 33:44 -70" with new RSSI
                                    // -55, startIndex is 2 and endIndex is 11, giving "A 11:22
                                    // -55,B 33:44 -70".
                                    int endIndex = BLEDevicesString.indexOf(",", startIndex);
                                    if (endIndex == -1){
                                        endIndex = BLEDevicesString.length();
                                    }

                                    if ((startIndex >= 0) && (startIndex < BLEDevicesString.length())) {
                                        updatedDevices = BLEDevicesString.substring(0, startIndex) + btDevice.getAddress() + " " + result.getRssi();
                                    }

                                    if ((endIndex >= 0) && (endIndex < BLEDevicesString.length())) {
                                        updatedDevices = updatedDevices + BLEDevicesString.substring(endIndex);
                                    }
                                    BLEDevicesString = updatedDevices;
                                }
                            } else {
                                BLEDevicesString = btDevice.getName() + " " +btDevice.getAddress() + " " + result.getRssi();
                            }

                            if (bLog) Log.i(TAG, " updating BLEDevicesString " + BLEDevicesString);
                            callScanCB(BLEDevicesString);

                            break;


                        }
                    }

                }
            }

            // Releases the lock on every path that does not return early.
            bLockDeviceList = false;
        }


        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (bLog) Log.i(TAG,"On batch scan results");
            // Batch results are only logged and never added to the device lists.
            for (ScanResult result : results) {

                if (bLog) Log.i(TAG + "batchResults", result.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG + "Scan Failed", "Error Code: " + errorCode);
        }
    };
}
