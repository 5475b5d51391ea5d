/*
 * Bridges a Unity game to a Bluetooth LE EEG headband: Unity calls the public methods on this
 * activity, and results go back through UnityPlayer.UnitySendMessage. Scanning is delegated to
 * DeviceScanActivity, connectBt opens a GATT link, and gattCallback then discovers services,
 * enables notifications on seven RX characteristics by writing their descriptors one after
 * another, and reports the device as connected. sendEEGData and stopEEGData write fixed commands
 * to the TX characteristic. While streaming, onCharacteristicChanged waits for an acknowledgement,
 * joins notifications into 2041-byte packets, checks header and CRC, optionally appends packets to
 * a file, and hands the 2000-byte payload to analyzeEEGData. That method filters four channels,
 * takes FFT band powers and scores them with three RBF support-vector models loaded through the
 * setSVM methods; paired and auto-connect devices persist in default shared preferences as "name
 * address" strings.
 */
package com.zenretix.testplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MainActivity extends UnityPlayerActivity {

    /**
     * Intent actions sent by broadcastUpdate from the GATT callbacks; mReceiver in this class
     * filters only on adapter state changes, not on these.
     */
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

    /**
     * Set by the constructor, so instance() returns the activity that Android created as long as
     * one has been constructed.
     */
    private static  MainActivity instance;
    public Handler mHandler;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10000L;
    private static final int IN_LEN = 1048576;
    private static final int OUT_LEN = IN_LEN*2;
    public static BluetoothAdapter mBluetoothAdapter;
    /**
     * Most log calls are wrapped in this flag, which starts false, so logging is off unless it is
     * changed here.
     */
    private static boolean bLog=false;
    private static final String TAG = "BLELog";
    public Context context;


    public BluetoothLeScanner mLEScanner;
    public ScanSettings settings;
    public ArrayList<BluetoothDevice> BLEDevices;
    /**
     * Passed to DeviceScanActivity by pumpScanCallBack in setBtAdapter and in mReceiver; each
     * found device name is forwarded to Unity's updateDeviceList.
     */
    private scanCallBack scanDeviceFound =new scanCallBack();
    private ArrayList<ScanFilter> filters=new ArrayList<ScanFilter>();
    /**
     * Filled with two service UUIDs by pluginInit, which appends on every call; compareUUID only
     * tests membership, so repeated entries do not change its result.
     */
    public ArrayList<ParcelUuid> pUUIDList=new ArrayList<ParcelUuid>();

    public ArrayList<BluetoothDevice> BLEDevicesStored;
    public Activity activity;
    /**
     * deviceRecordString holds every remembered device as comma-separated "name address" entries;
     * autoConnectString holds a single "name address" entry.
     */
    private static String BLEDevicesString="";
    private static String deviceRecordString="";
    private static String autoConnectString="";
    /**
     * Both editor pairs are built from the default shared preferences in settingPreferences, so
     * the "deviceRecord" and "autoConnect" keys live in the same preference file.
     */
    private static SharedPreferences.Editor editor=null;
    private static SharedPreferences.Editor editor1=null;
    private static SharedPreferences  mPreferences=null;
    private static SharedPreferences  mPreferences1=null;
    private int bleDeviceCount=0;

    /**
     * Non-null while a connection is open or pending; connectBt returns early while it is set, and
     * the disconnect branch of gattCallback closes it and sets it back to null.
     */
    public BluetoothGatt mGatt;
    public List<BluetoothGattService> services;
    BluetoothGattCharacteristic mCharacteristic;
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVER_CHARACTERISTIC_CONFIG = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Notification sources: setRxNotifications enables every characteristic in this list and only
     * starts writing descriptors when all seven were found.
     */
    public static final List<UUID> RXList = Arrays.asList(UUID.fromString("d44bc439-abfd-45a2-b575-925416129601"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129602"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129603"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129604"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129605"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129606"),
            UUID.fromString("d44bc439-abfd-45a2-b575-925416129607"));
    /**
     * The single characteristic that sendTxCommand writes the start and stop commands to.
     */
    public static final UUID TXList = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
    /**
     * Client configuration descriptors waiting to be written; onDescriptorWrite takes the next one
     * each time a write completes, because Android's BluetoothGatt accepts only one outstanding
     * operation at a time.
     */
    public LinkedList<BluetoothGattDescriptor> gattDescriptors=new LinkedList<BluetoothGattDescriptor>();
    /**
     * Return value of the most recent writeCharacteristic call in sendTxCommand;
     * onCharacteristicWrite resends the command when it is false.
     */
    private boolean writeSucceed=false;
    /**
     * Becomes true only after the last descriptor write completes, and false on disconnect;
     * sendEEGData and stopEEGData write to the device only while it is true.
     */
    public boolean btStatus=false;
    private int onDescWriteCount=0;
    /**
     * A requested connection that has not yet matched a scanned device; the disconnect callback
     * and autoConnectPairedDevice retry attemptConnectDevice while attemptConnect is true.
     */
    private boolean attemptConnect=false;
    private String attemptConnectDevice="";
    /**
     * The recording file is opened by generateNoteOnSD, appended to by saveNRO and closed in
     * stopEEGData.
     */
    private File gpxfile;
    private FileOutputStream fos;
    /**
     * Payload bytes of the current packet as two-digit hex pairs wrapped in angle brackets, sent
     * to Unity by analyzeEEGData and cleared whenever the packet buffers are reset.
     */
    public String tmpArray = "";

    /**
     * Target object for most Unity messages; EEG results and color codes go to the fixed object
     * "MainGame" instead.
     */
    public static String UnityObject = "";   //Main Game Object
    /**
     * Each command is 14 hex digits, turned into 7 bytes by hexStringToByteArray before it is
     * written to TX.
     */
    private static final String sendCommand="434D44F2001C6E";
    private static final String stopCommand="434D44F3002F5F";
    /**
     * Compared as decimal text, because onCharacteristicChanged builds its match string from
     * space-separated unsigned byte values.
     */
    private static final String ackString="65 67 75 242 0 214 134";

    /**
     * One packet of 2041 bytes: a 41-byte header (indices 0 to 40) followed by a 2000-byte
     * payload; intBuffer holds the same bytes as unsigned ints, and intBufferCount is the fill
     * level of both.
     */
    public static byte[] byteBuffer=new byte[2041];
    public static int[] intBuffer = new int[2041];
    public static int intBufferCount = 0;
    /**
     * True while no stream is requested; onCharacteristicChanged ignores notifications then, and
     * onCharacteristicWrite uses it to choose which command to resend.
     */
    public boolean stop = true;
    boolean correctHeader = false;
    boolean headerFound = false;
    /**
     * When false, packets are neither saved nor scored, but their raw hex is still sent to Unity;
     * saving additionally requires lock to be 0.
     */
    boolean record = true;
    /**
     * Set by connectBt so that the first header checked after connecting sends the device ID to
     * Unity once, after which checkinitialHeader clears it.
     */
    public boolean MCUIDBool=false;

    /**
     * Set by sendEEGData; while true every notification is consumed by the acknowledgement check
     * and none is buffered.
     */
    public boolean ACK_Reply=true;
    /**
     * Set by setGameInfo; startNROFile opens a recording named after gameString only while
     * gameflag is true, and stopEEGData clears it.
     */
    public String gameString="";
    public boolean gameflag=false;

    /**
     * Model coefficients, filled from comma-separated strings by the setSVM methods; the row
     * widths 20, 24 and 6 match the feature vectors built in analyzeEEGData, which always iterates
     * every row, so rows never loaded keep alpha 0 and add nothing to a score.
     */
    public double[] svmAlpha = new double[3397];
    public double[][] svmSV = new double[3397][20];
    public double[] svmMentalAlpha =new double[3890];
    public double[][] svmMentalSV = new double[3890][24];
    public double[] svmRelaxAlpha = new double[4169];
    public double[][] svmRelaxSV = new double[4169][6];

    /**
     * counter chooses the smoothing window in analyzeEEGData; tbrcounter and tbrcounterMW count
     * packets whose attention or well-being score was negative. setGameInfo resets all three.
     */
    public int counter=0;
    public int tbrcounter=0;
    public int tbrcounterMW=0;
    /**
     * The last up to three attention values, averaged to smooth the score sent to Unity.
     */
    public double[] meanAtt=new double[3];
    /**
     * Filter orders and sample count passed to iir.Filter: ORDER1 goes with the three-coefficient
     * section and ORDER2 with the thirteen-coefficient bandpass.
     */
    public int ORDER1=2;
    public int ORDER2=12;
    public int NP=249;
    int lock=0;
    int EEG_startPoint=0;

    /**
     * Android creates the activity through this constructor; storing it lets the static instance()
     * hand the same object to Unity-side callers.
     */
    public MainActivity() {
        instance = this;
    }

    /**********************************************************************************************/
    // CallBack Functions

    private class scanCallBack implements DeviceScanActivity.scanCallBackInterface {
        @Override
        public void deviceFoundCB(String deviceName) {
            // Each found device name goes to Unity's updateDeviceList on the object named by
            // UnityObject.
            if (bLog) Log.i(TAG, "FOUND DEVICE IS " + deviceName);
            UnityPlayer.UnitySendMessage(UnityObject, "updateDeviceList", deviceName);
        }
    }
    // For every connection, descriptor has to be registered here
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, services are discovered and scanning stops; on disconnect, the link is
            // reported, closed and nulled, and then either the pending connection is retried or
            // scanning restarts.
            if (bLog) Log.i(TAG,"onConnectionStateChange Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (bLog) Log.i(TAG,"gattCallback STATE_CONNECTED");
                    broadcastUpdate(ACTION_GATT_CONNECTED);
                    // Results arrive asynchronously in onServicesDiscovered, which starts enabling
                    // notifications.
                    gatt.discoverServices();
                    attemptConnect=false;
                    DeviceScanActivity.instance().scanLeDevice(false);
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    if (bLog) Log.e(TAG,"gattCallback STATE_DISCONNECTED " + attemptConnect);
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                    // Cleared first so that later start or stop calls skip the TX write until the
                    // descriptor chain completes again.
                    btStatus=false;

                    changeColorCode("0");
                    if(attemptConnect){
                        UnityPlayer.UnitySendMessage(UnityObject,"SetBluetoothDeviceNotConnectStatus",mGatt.getDevice().getName()+" "+mGatt.getDevice().getAddress());
                        if (mGatt != null)
                        {
                            // connectBt returns immediately while mGatt is non-null, so the old
                            // link must be closed and cleared before the retry can connect.
                            mGatt.close();
                            mGatt = null;
                        }
                        connectBt(attemptConnectDevice);
                        // The scan lists were cleared at the last connect, so the retry may match
                        // nothing. Scanning then resumes, and autoConnectPairedDevice retries.
                        if (mGatt == null) DeviceScanActivity.instance().scanLeDevice(true);
                    } else {
                        UnityPlayer.UnitySendMessage(UnityObject,"SetBluetoothDeviceNotConnectStatus",mGatt.getDevice().getName()+" "+mGatt.getDevice().getAddress());
                        if (mGatt != null)
                        {
                            mGatt.close();
                            mGatt = null;
                        }
                        DeviceScanActivity.instance().scanLeDevice(true);
                    }
                    break;
                default:
                    if (bLog) Log.e(TAG,"gattCallback STATE_OTHER");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Cached for sendTxCommand and setRxNotifications, which both walk this list; it is
            // stored even when discovery reports failure.
            services = gatt.getServices();
            if (bLog) Log.i(TAG, "onServicesDis" + services.toString());
            if(status == BluetoothGatt.GATT_SUCCESS) {

                // Starts the descriptor write chain; the device counts as connected only once
                // onDescriptorWrite has run out of descriptors.
                if(setRxNotifications(gatt)) if (bLog) Log.i(TAG, "success in setting RX Notifications");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (bLog) Log.i(TAG+status,"onCharacteristicRead"+ characteristic.getUuid().toString());
            // A successful read only emits ACTION_DATA_AVAILABLE; the value itself is not read
            // here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (bLog) Log.i(TAG+status, "onCharacteristicWrite" + status);

            // writeSucceed holds the result of the last writeCharacteristic call. When that was
            // false, or the write ended in an error status, the start or stop command is written
            // again, chosen by the stop flag.
            if (!writeSucceed || status != BluetoothGatt.GATT_SUCCESS) {
                if (!stop) sendEEGData();
                else stopEEGData();
            }

        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Each notification is one fragment of a packet; fragments are appended to the shared
            // buffers until exactly 2041 bytes are present, and any state error resets the buffers
            // so the next fragments start a new packet.
            byte[] value= characteristic.getValue();

            int length = value.length;
            int[] unsignedValue = new int[length];
            String myString = "";
            String tmpHexString="";
            /**************************/
            // Preparation
            /**************************/
            for (int i = 0;  i < length; i++) {
                // Each byte is read unsigned (0 to 255); myString gets decimal text for the
                // acknowledgement match, tmpHexString two-digit hex for logging, so a byte 10 adds
                // "10 " and "0a ".
                unsignedValue[i] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
                myString += unsignedValue[i] + " ";
                if(unsignedValue[i]>15) {tmpHexString+=Integer.toHexString(unsignedValue[i]) + " ";}
                else {tmpHexString+="0"+Integer.toHexString(unsignedValue[i]) + " ";}
            }
            if (bLog) Log.i(TAG, "Len > tmpHexStr:"+length+" > "+tmpHexString);

            /**************************/
            // Check for ACK and headers
            /**************************/
            if (stop) return;
            // Past the stop check an empty notification changes nothing; the text preparation
            // above runs for every notification, even while stopped.
            if (length == 0) {
                if (bLog) Log.i(TAG, "len is 0");
                return;}
            // After a start command the first matching notification only resets buffers and parser
            // state; it and every non-matching notification before it are dropped, and data is
            // buffered from the next notification on.
            if (ACK_Reply){
                if(myString.contains(ackString)) {
                    if (bLog) Log.i(TAG, "ACK string matched!!!");
                    ACK_Reply=false;
                    headerFound=false;
                    EEG_startPoint=0;
                    intBufferCount = 0;
                    tmpArray = "";
                    Arrays.fill(byteBuffer, (byte) 0);
                    Arrays.fill(intBuffer, 0);
                }else{
                    if (bLog) Log.i(TAG,"No matching ACK string " + ackString + " and buffer " + myString);
                }
                return;
            }
            // A fragment that would push the buffer past 2041 bytes discards the partial packet
            // and the fragment, and header search restarts; for example 2030 buffered plus 20 new
            // gives 2050, so everything is reset.
            if((intBufferCount+length)>2041){
                int totalLen=intBufferCount+length;
                if (bLog) Log.i(TAG, "intBufferCount exceeded 2041 -> "+totalLen+" - shortening to 2041");
                if (bLog) Log.i(TAG, "tmpHexStr "+tmpHexString);
                tmpArray = "";
                intBufferCount = 0;
                Arrays.fill(byteBuffer, (byte) 0);
                Arrays.fill(intBuffer, 0);
                headerFound = false;
                return;
            }
            // Both the signed bytes (used for saving, CRC and analysis) and the unsigned ints
            // (used for header checks and hex text) are kept in step.
            for (int a = 0; a < length; a++) {
                byteBuffer[intBufferCount] = value[a];
                intBuffer[intBufferCount] = unsignedValue[a];
                intBufferCount++;
            }
            /////////////////////PREPROCESS///////////////////////////////
            /* Condition 1: first buffer is full, check for crc and  header   */
            /* Condition 2: Buffer is in the middle of a found packet ;process it */
            boolean do_analyze = false;

            // The header is checked once, as soon as at least 41 bytes are buffered; a failure
            // throws the bytes away and shows color code "3".
            if((headerFound==false)&&(intBufferCount>=41)){
                correctHeader = checkinitialHeader(intBuffer);
                if (correctHeader) {
                    headerFound  = true;
                    if (bLog) Log.i(TAG,"HeaderFound!");
                }else{if (bLog) Log.i(TAG,"Cannot find Header! Try again");
                    intBufferCount = 0;
                    tmpArray = "";
                    Arrays.fill(byteBuffer, (byte) 0);
                    Arrays.fill(intBuffer, 0);
                    headerFound  = false;
                    changeColorCode("3");}
            }else if((headerFound==true)&&(correctHeader)&&(intBufferCount == 2041)){
                // Analysis runs only when the count lands exactly on 2041, which the overflow
                // check above allows only if the fragment sizes add up to it.
                do_analyze=true;
                if (bLog) Log.i(TAG,"Full Package is received!");
            }else {
                do_analyze = false;
            }
            /////////////////////PREPROCESS DONE///////////////////////////////

            /////////////////////START ANALYSIS///////////////////////////////
            if(do_analyze) {
                // dataCheck checks the signature again plus the CRC over the payload; headerFound
                // is cleared so the next packet's header is checked afresh.
                correctHeader= dataCheck(byteBuffer, intBufferCount);
                headerFound=false;
                if(correctHeader){
                    if(record==true&&lock==0) {
                        // The whole 2041-byte packet, header included, is written to the recording
                        // file.
                        saveNRO(byteBuffer);
                    }
                    int filteredCount = 0;
                    byte[] dataArr=new byte[2000];
                    // Copies the payload into dataArr and appends it to tmpArray two bytes at a
                    // time, so bytes 0x01 and 0xa3 become "<01a3>".
                    for (int j = 41; j < intBufferCount; j++) {
                        dataArr[j - 41] = byteBuffer[j];
                        String tmpFilteredData=Integer.toHexString(intBuffer[j]);
                        if(intBuffer[j]<=15) {
                            tmpFilteredData="0"+Integer.toHexString(intBuffer[j]);
                        }
                        if (filteredCount == 0) {
                            tmpArray = tmpArray + "<" + tmpFilteredData;
                            filteredCount++;
                        } else {
                            tmpArray = tmpArray + tmpFilteredData + ">";
                            filteredCount = 0;
                        }
                    }
                    //analyze EEG from this sample onwards
                    if (bLog) Log.i(TAG, "correct header in do_analyze");
                    // The payload length is intBufferCount minus 41, which is 2000 here.
                    analyzeEEGData(dataArr,intBufferCount - 41);
                    // Color code "1" marks a packet that passed the CRC; "3" marks one that
                    // failed.
                    changeColorCode("1");
                }else{ changeColorCode("3");
                }
                // Buffers are cleared whether or not the CRC matched, so every packet starts at
                // index 0.
                intBufferCount = 0;
                tmpArray = "";
                Arrays.fill(byteBuffer, (byte) 0);
                Arrays.fill(intBuffer, 0);
            }
            /////////////////////ANALYSIS DONE///////////////////////////////
        }

        @Override
        public void  onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // Each completed descriptor write triggers the next queued one; the chain started in
            // setRxNotifications ends here when the queue is empty.
            if(gattDescriptors.size()>0)
            {
                if (bLog) Log.i(TAG, "Bgd size is "+gattDescriptors.size());
                gatt.writeDescriptor(gattDescriptors.pollFirst());
            }
            else
            {
                // Only now can commands be sent; Unity is asked to send its start command and told
                // which "name address" is connected.
                btStatus=true;
                UnityPlayer.UnitySendMessage(UnityObject,"sendCommandOnceConnected","");
                UnityPlayer.UnitySendMessage(UnityObject,"SetBluetoothDeviceConnectStatus",mGatt.getDevice().getName()+" "+mGatt.getDevice().getAddress());

            }

        }

    };

    public static MainActivity instance() {
        // Returns null below Lollipop; otherwise the stored activity, creating one with new only
        // when none was constructed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            if (bLog) Log.i(TAG, "Your build version is " + Build.VERSION.SDK_INT);
            return null;
        } else {
            if (instance == null) {
                instance = new MainActivity();
            }
            return instance;
        }
    }

    /**
     * Must be called before pluginInit, because settingPreferences reads shared preferences
     * through this context; isLocationEnabled also uses it.
     */
    public void setContext(Context mContext){
        context=mContext;
    }
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void setGameObject(String gameObject)
    { if (bLog) Log.i(TAG, "setGameObject");
        UnityObject=gameObject;}

    public void pluginInit() {
        // Order matters: preferences are loaded after the device lists exist, and the
        // adapter-state receiver is registered last; each call registers the receiver again and
        // appends the two UUIDs again.
        if (bLog) Log.i(TAG,"pluginInit");
        mHandler=new Handler();
        BLEDevices = new ArrayList<BluetoothDevice>();
        BLEDevicesStored = new ArrayList<BluetoothDevice>();
        pUUIDList.add(new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")));
        pUUIDList.add(new ParcelUuid(UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb")));
        settingPreferences();
        regReceiver();
    }
    /**
     * Values are read row-major, 20 per row; rows is the floor of count over 20, so 45 values fill
     * 2 rows and the last 5 are ignored. More than 3397 rows throws
     * ArrayIndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
     */
    public void setSVMAttSV(String sbsvString)
    {
        if (bLog) Log.i(TAG,"setSVMAttSV!!");
        String tmp[] = sbsvString.split(",");
        int rows = tmp.length / 20;
        int index = 0;
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < 20; j++)
            {
                svmSV[i][j] = Double.parseDouble(tmp[index]);
                index++;
            }
        }
        if (bLog) Log.i(TAG,"sbsvFile found!!! string "+tmp[0]);
        if (bLog) Log.i(TAG,"sbsvFile found!!! double "+svmSV[0][0]);
    }


    /**
     * One alpha per comma-separated value, stored from index 0; more than 3397 values throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setSVMAttAlpha(String sbalphaString)
    {
        if (bLog) Log.i(TAG,"setSVMAttAlpha!!");
        String tmp[] = sbalphaString.split(",");
        for (int i = 0; i < tmp.length; i++)
        {
            svmAlpha[i] = Double.parseDouble(tmp[i]);
        }
        if (bLog) Log.i(TAG,"sbalphaFile found!!! string "+tmp[0]);
        if (bLog) Log.i(TAG,"sbalphaFile found!!! double "+svmAlpha[0]);
    }

    /**
     * Same parsing as setSVMAttAlpha, with room for 3890 values.
     */
    public void setSVMMentalAlpha(String alphaString)
    {
        if (bLog) Log.i(TAG,"setSVMMentalAlpha!!");
        String tmp[] = alphaString.split(",");
        for (int i = 0; i < tmp.length; i++)
        {
            svmMentalAlpha[i] = Double.parseDouble(tmp[i]);
        }
        if (bLog) Log.i(TAG,"setSVMMentalAlpha found!!! string "+tmp[0]);
        if (bLog) Log.i(TAG,"setSVMMentalAlpha found!!! double "+svmMentalAlpha[0]);
    }

    /**
     * Row-major, 24 values per row, up to 3890 rows; a remainder shorter than a full row is
     * ignored.
     */
    public void setSVMMentalSV(String alphaString)
    {
        if (bLog) Log.i(TAG,"setSVMMentalSV!!");
        String tmp[] = alphaString.split(",");
        int rows = tmp.length / 24;
        int index = 0;
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < 24; j++)
            {
                svmMentalSV[i][j] = Double.parseDouble(tmp[index]);
                index++;
            }
        }
        if (bLog) Log.i(TAG,"setSVMMentalSV found!!! string "+tmp[0]);
        if (bLog) Log.i(TAG,"setSVMMentalSV found!!! double "+svmMentalSV[0][0]);
    }

    /**
     * Same parsing as setSVMAttAlpha, with room for 4169 values.
     */
    public void setSVMRelaxAlpha(String alphaString)
    {
        if (bLog) Log.i(TAG,"setSVMRelaxAlpha!!");
        String tmp[] = alphaString.split(",");
        for (int i = 0; i < tmp.length; i++)
        {
            svmRelaxAlpha[i] = Double.parseDouble(tmp[i]);
        }
        if (bLog) Log.i(TAG,"setSVMRelaxAlpha found!!! string "+tmp[0]);
        if (bLog) Log.i(TAG,"setSVMRelaxAlpha found!!! double "+svmRelaxAlpha[0]);
    }

    /**
     * Row-major, 6 values per row, up to 4169 rows; a remainder shorter than a full row is
     * ignored.
     */
    public void setSVMRelaxSV(String alphaString)
    {
        if (bLog) Log.i(TAG,"setSVMRelaxSV!!");
        String tmp[] = alphaString.split(",");
        if (bLog) Log.i(TAG,"setSVMRelaxSV length"+tmp.length);
        int rows = tmp.length / 6;
        int index = 0;
        for (int i = 0; i < rows; i++)
        {
            for (int j = 0; j < 6; j++)
            {
                svmRelaxSV[i][j] = Double.parseDouble(tmp[index]);
                index++;
            }
        }
        if (bLog) Log.i(TAG,"setSVMRelaxSV found!!! string "+tmp[0]);
        if (bLog) Log.i(TAG,"setSVMRelaxSV found!!! double "+svmRelaxSV[0][0]);
    }

    /**
     * Stops saving and scoring; packets are still parsed and their raw hex is still sent to Unity.
     */
    public void stopEEGDatarecording()
    {
        if (bLog) Log.i(TAG,"stopEEGDataRecording!!");
        record=false;
    }

    /**
     * Also drops any partly received packet so recording resumes at a packet boundary.
     */
    public void resumeEEGDatarecording()
    {
        if (bLog) Log.i(TAG,"resumeEEGDataRecording");
        record=true;
        intBufferCount = 0;
        tmpArray = "";
        Arrays.fill(byteBuffer, (byte) 0);
        Arrays.fill(intBuffer, 0);
    }

    /**
     * Every line, including the last, gets a trailing newline; an empty stream gives an empty
     * string. The reader, and through it the stream, is closed.
     */
    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line + "\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Unregistered in onDestroy.
     */
    public void regReceiver(){
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onDestroy() {
        // mReceiver is registered by pluginInit, which Unity may not have called yet.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {if (bLog) Log.i(TAG, "unregister exception is "+e);}
        super.onDestroy();
    }

    /**
     * The default value "false" marks a missing key, so a stored value that is literally "false"
     * is treated as absent. When a device record exists, Unity receives it through
     * updatePairedList.
     */
    public void settingPreferences(){
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor=mPreferences.edit();
        if(mPreferences.getString("deviceRecord","false").equals("false")){
        } else {
            deviceRecordString=mPreferences.getString("deviceRecord","false");
            updatePairedList();
            if (bLog) Log.i(TAG,"deviceRecord in preferences "+deviceRecordString);
        }

        mPreferences1 = PreferenceManager.getDefaultSharedPreferences(context);
        editor1=mPreferences1.edit();
        if(mPreferences1.getString("autoConnect","false").equals("false")){
        } else {
            autoConnectString=mPreferences1.getString("autoConnect","false");
            if (bLog) Log.i(TAG,"autoConnect in preferences "+autoConnectString);
        }

    }

    /**
     * Unity is told to unset its device first; then the entry is removed from both the device list
     * and, if it matches, the auto-connect entry, and both are committed.
     */
    public void deletePreferences(String deviceRecordDelete){
        UnityPlayer.UnitySendMessage(UnityObject,"UnsetBluetoothDevice","");
        if (bLog) Log.i(TAG, "deletePreferences "+deviceRecordDelete);

        // The list is rebuilt without matching entries; String.matches treats the argument as a
        // regular expression that must match an entire entry, so dots or brackets in a name act as
        // pattern characters.
        String deleteString[]=deviceRecordString.split(",");
        deviceRecordString="";
        for (String str:deleteString){
            if (bLog) Log.i(TAG, "deletePreferences str and deviceName"+str+deviceRecordDelete);
            if (!str.matches(deviceRecordDelete)){
                if (deviceRecordString != "") {deviceRecordString += "," + str;} else {deviceRecordString = str;}
            }
        }
        if (bLog) Log.i(TAG, "afterdeletingPreferences "+deviceRecordString);

        editor.putString("deviceRecord",deviceRecordString);
        editor.commit();

        if (bLog) Log.i(TAG, "deletePreferences autoconnect "+autoConnectString);
        if (autoConnectString.matches(deviceRecordDelete)){
            autoConnectString="";
        }

        editor1.putString("autoConnect",autoConnectString);
        editor1.commit();
        if (bLog) Log.i(TAG, "afterdeletingPreferences autoconnect "+autoConnectString);
        updatePairedList();

    }

    /**
     * Only logs; nothing is restored on resume.
     */
    public void appResume(){
        if (bLog) Log.i(TAG,"appResume");
    }
    /**
     * Needs mBluetoothAdapter from BluetoothInitialization. When Bluetooth is off, the enable
     * dialog is requested and scanning starts later in mReceiver once the adapter reports
     * STATE_ON.
     */
    public void setBtAdapter() {

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            DeviceScanActivity.instance().initializeScan(mBluetoothAdapter);
            DeviceScanActivity.instance().pumpScanCallBack(scanDeviceFound);
            DeviceScanActivity.instance().scanLeDevice(true);
        }

        // Unity's switch indicator reflects the adapter state right after the request, so it reads
        // "off" while the enable dialog is still open.
        if(mBluetoothAdapter.isEnabled()){
            UnityPlayer.UnitySendMessage(UnityObject,"bluetoothSwitchStatus","on");
        } else{
            UnityPlayer.UnitySendMessage(UnityObject,"bluetoothSwitchStatus","off");
        }
    }

    /**
     * Sends the whole comma-separated record, possibly empty, to Unity.
     */
    public void updatePairedList(){
        if (bLog) Log.i(TAG,"updatePairedList");
        UnityPlayer.UnitySendMessage(UnityObject,"deviceRecordListDisplay",deviceRecordString);
    }


    /**
     * The command goes out only on a ready link, but ACK_Reply and stop are set either way, so the
     * next notifications are first checked for the acknowledgement.
     */
    public void sendEEGData() {
        if (bLog) Log.i(TAG, "sendEEGData btStatus is "+btStatus);
        if (btStatus==true){
            sendTxCommand(mGatt, sendCommand);
            mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        ACK_Reply = true;
        stop = false;
    }

    /**
     * Opens a new recording only after setGameInfo has named it and the link is ready.
     */
    public void startNROFile()
    {
        if((gameflag==true)&&(btStatus==true)) {
            generateNoteOnSD(gameString);
        }
    }

    /**
     * Writes the stop command, lowers connection priority, and closes the recording when one was
     * started; record is switched back on for the next session.
     */
    public void stopEEGData() {
        if (bLog)  Log.i(TAG, "stopEEGData");
        if(btStatus==true) {
            sendTxCommand(mGatt, stopCommand);
            mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        record=true;
        stop = true;
        try{
            if((gameflag==true)&&(btStatus==true)) {fos.close();}
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        gameflag=false;

    }

    public void settingScanFilter() {
        if (bLog) Log.i(TAG, "settingScanFilter");
    }

    /**
     * Without the BLE feature the activity is finished.
     */
    public void BluetoothCheck() {
        if (bLog) Log.i(TAG, "BluetoothCheck");
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showMessage("BLE not supported");
            finish();
        } else {
            showMessage("BLE is supported");
        }
    }

    /**
     * Fetches the adapter and requests enabling if needed; on API 23 and later it also checks
     * location services, which Android requires for BLE scan results there, and shows a dialog
     * that opens location settings and does not close on an outside touch.
     */
    @TargetApi(21)
    public void BluetoothInitialization()
    {
        if (bLog) Log.i(TAG,"BluetoothInitialization");
        final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        showMessage("Initializing BLE");
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if (bLog) Log.i(TAG, "Build Version > Lollipop_MR1");
            if(!isLocationEnabled(context))
            {
                if (bLog) Log.i(TAG, "Location service is "+isLocationEnabled(context));
                AlertDialog.Builder builder =new AlertDialog.Builder(this);
                builder.setTitle("Location Services Not Active");
                builder.setMessage("Please enable Location Services and GPS");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                Dialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
    }

    /**
     * Reads LOCATION_MODE on KitKat and later; if that setting is missing, locationMode stays 0,
     * which equals LOCATION_MODE_OFF, so the result is false. Before KitKat any non-empty provider
     * list counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Thin delegate for Unity.
     */
    public void scanLeDevice(boolean enable){
        DeviceScanActivity.instance().scanLeDevice(enable);
    }

    /**
     * deviceData must be "name address" exactly as scanned, compared ignoring case.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void connectBt(String deviceData) {
        attemptConnect=true;
        attemptConnectDevice=deviceData;
        // The request is still recorded before this return, so a retry happens when the current
        // link drops.
        if (mGatt != null) return;
        if (bLog) Log.i(TAG, "inConnectBt " + deviceData+" "+DeviceScanActivity.instance().mBLEDeviceStored.size());
        for (int i = 0; i < DeviceScanActivity.instance().mBLEDeviceStored.size(); i++) {
            if (bLog) Log.i(TAG, "inConnectBt " + mGatt+ " inConnectBt " + DeviceScanActivity.instance().mBLEDeviceStored.get(i).getName() +" "+ DeviceScanActivity.instance().mBLEDeviceStored.get(i).getAddress());
            if (mGatt == null && (DeviceScanActivity.instance().mBLEDeviceStored.get(i).getName() + " " + DeviceScanActivity.instance().mBLEDeviceStored.get(i).getAddress()).equalsIgnoreCase(deviceData)) {
                // autoConnect is false, so Android makes one direct attempt rather than waiting
                // for the device; the result arrives in gattCallback.
                mGatt = DeviceScanActivity.instance().mBLEDeviceStored.get(i).connectGatt(getApplicationContext(), false, gattCallback);
                if (bLog) Log.i(TAG, "inConnectBt after connectGatt(). "+ mGatt);
                // Both scan lists are emptied after a match, which is why a later retry can only
                // match devices scanned again afterwards.
                DeviceScanActivity.instance().mBLEDeviceStored.clear();
                DeviceScanActivity.instance().clearBLEDeviceList();
                attemptConnect=false;
                break;
            } else {
                if (bLog) Log.i(TAG, "inConnectBt cannot connect"+mGatt);
                continue;
            }
        }
        // Runs whether or not a device matched; puttingPref persists only when mGatt is set, but
        // always refreshes Unity's list.
        MCUIDBool=true;
        puttingPref();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void disconnectBt() {
        if (bLog) Log.i(TAG, "in disConnectBt");
        if (mGatt != null) {
            try {
                // Only requests the disconnect; closing, nulling mGatt and restarting the scan
                // happen in onConnectionStateChange.
                mGatt.disconnect();


            } catch (Exception e) {if (bLog)    Log.i(TAG, "disconnect exception is "+e);            }
        }
       if (bLog)  Log.i(TAG, "indisdisconnect "+mGatt);
    }

    public void clearBLEDeviceList(){
        DeviceScanActivity.instance().clearBLEDeviceList();
    }

    /**
     * Expected to run as the scan reports devices; besides retrying a pending attempt it asks
     * Unity to connect the saved auto-connect device.
     */
    public void autoConnectPairedDevice(){
        if (bLog) Log.i(TAG," autoConnectPairedDevice1 "+autoConnectString);
        if (bLog) Log.i(TAG," autoConnectPairedDevice2 "+DeviceScanActivity.instance().BLEDevicesString);
        if (bLog) Log.i(TAG," autoConnectPairedDevice3 "+btStatus);
        // An attempt that matched no scanned device is retried as new devices are found.
        if (attemptConnect && mGatt == null) connectBt(attemptConnectDevice);
        // Triggers only when an auto-connect entry exists, that entry appears as text inside the
        // scanned-device string, and no link is ready.
        if(!autoConnectString.isEmpty()&&DeviceScanActivity.instance().BLEDevicesString.contains(autoConnectString)&&btStatus!=true){
            if (bLog) Log.i(TAG," autoConnect "+autoConnectString);
            UnityPlayer.UnitySendMessage(UnityObject, "SetBluetoothDevice",autoConnectString);
        }

    }

    /**
     * Saves the connected device as the auto-connect target and appends it to the device record
     * unless its address already appears there.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void puttingPref(){
        if (mGatt != null) {
            if (bLog) Log.i(TAG,"putting pref "+mGatt.getDevice().getName()+" "+mGatt.getDevice().getAddress());
            autoConnectString=mGatt.getDevice().getName()+" "+mGatt.getDevice().getAddress();
            editor1.putString("autoConnect",autoConnectString);
            editor1.commit();
            // A plain substring test on the address, so a device already recorded under another
            // name is not added twice.
            if(!deviceRecordString.contains(mGatt.getDevice().getAddress())){
                if (!deviceRecordString.isEmpty()) {deviceRecordString += "," + mGatt.getDevice().getName() + " " + mGatt.getDevice().getAddress();} else {deviceRecordString = mGatt.getDevice().getName() + " " + mGatt.getDevice().getAddress();}
            }
            editor.putString("deviceRecord",deviceRecordString);
            editor.commit();

        }
        updatePairedList();
    }


    /**
     * Requires services from a finished discovery. Every characteristic whose UUID equals TXList
     * receives the command with an acknowledged write; the method returns true regardless, and the
     * real result is left in writeSucceed for onCharacteristicWrite.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean sendTxCommand(BluetoothGatt lGatt, String CommandBytes) {
        if(bLog) Log.i(TAG,"on sendTxCommand");
        for (int i=0; i < services.size();i++){
            for (int j=0; j<services.get(i).getCharacteristics().size();j++){
                if (TXList.equals(services.get(i).getCharacteristics().get(j).getUuid())) {

                    mCharacteristic = lGatt.getService(services.get(i).getUuid()).getCharacteristic(services.get(i).getCharacteristics().get(j).getUuid());
                    byte[] messageBytes = hexStringToByteArray(CommandBytes);
                    mCharacteristic.setValue(messageBytes);
                    mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    writeSucceed = lGatt.writeCharacteristic(mCharacteristic);
                    if (bLog) Log.i(TAG,"write succeed "+writeSucceed);
                }}}
        return true;
    }


    /**
     * Creates the folder under external storage if needed and opens a file named from the current
     * time formatted as yyyyMMdd-HHmmss-, then recordFileName, then ".nro".
     */
    public void generateNoteOnSD(String recordFileName){
        try {
            SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd-HHmmss-");

            File root = new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenretix.memorie/files");
            if (!root.exists()) {
                root.mkdirs();
            }
            String prefix = s.format(new Date());
            recordFileName=prefix+recordFileName+".nro";
            gpxfile = new File(root, recordFileName);
            fos = new FileOutputStream(gpxfile);

        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when no file is open or the write fails; an error leaves fos open.
     */
    public boolean saveNRO(byte[] str_array)
    {
        if(fos!=null) {
            try {
                if (bLog) Log.i(TAG,"SAVING NRO");
                fos.write(str_array);
                return true;
            } catch (IOException e) {
                if (bLog) Log.e(TAG,"saveNRO ERROR");
                e.printStackTrace();
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Joins the values as decimal text with no separators: {1, 23, 4} becomes "[1, 23, 4]" through
     * String.valueOf, then "1234" once the brackets and ", " are removed.
     */
    public static String convertIntToString(int myByte[])
    {
        List<Integer> bArray = new ArrayList<Integer>();
        for (int i = 0; i < myByte.length; i++)
        {
            bArray.add(myByte[i]);
        }
        return String.valueOf(bArray).replace("[", "").trim().replaceAll(", ", "").trim().replaceAll("\\]", "").trim();
    }

    /**
     * Two hex digits make one byte, high digit first: "0AFF" gives {0x0A, (byte)0xFF}, the latter
     * being -1. An odd length throws StringIndexOutOfBoundsException on the last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    @TargetApi(21)
    private Boolean setRxNotifications(BluetoothGatt lGatt)
    {
        // Every characteristic whose UUID is in RXList gets notifications enabled and its client
        // configuration descriptor queued. Descriptors left from a link that dropped mid-way go
        // first.
        gattDescriptors.clear();
        // Characteristics are looked up again through lGatt.getService so notifications are set on
        // the connection's own objects.
        for (int i=0; i < services.size();i++){
            for (int j=0; j<services.get(i).getCharacteristics().size();j++){
                if (RXList.contains(services.get(i).getCharacteristics().get(j).getUuid())) {
                    BluetoothGattCharacteristic characteristic= lGatt.getService(services.get(i).getUuid()).getCharacteristic(services.get(i).getCharacteristics().get(j).getUuid());
                    // A descriptor is queued only when notifications registered locally and the
                    // characteristic has the client configuration descriptor.
                    Boolean registeredNotify = lGatt.setCharacteristicNotification(characteristic,true);
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    if (registeredNotify && descriptor != null) {
                        if (bLog) Log.i(TAG,"BluetoothGattDescriptor found!");
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gattDescriptors.addLast(descriptor);
                    }

                }
            }}

        // descriptors are written one at a time; onDescriptorWrite writes the rest
        if (gattDescriptors.size() == 7) {
            lGatt.writeDescriptor(gattDescriptors.pollFirst());
            return true;
        }
        // With fewer than seven queued, no descriptor is written, onDescriptorWrite never fires
        // and btStatus stays false, so no start command is sent.
        return false;
    }


    /**
     * Sends an intent carrying only the action string, with no extras.
     */
    public void broadcastUpdate(final String action) {
        if(bLog) Log.i(TAG,"broadcastUpdate");
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Follows the adapter switch: turning on reinitializes and restarts scanning with the same
     * callback as setBtAdapter; intermediate states are only logged.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    if (bLog) Log.i(TAG, "BluetoothStateChanged to OFF");
                    UnityPlayer.UnitySendMessage(UnityObject,"bluetoothSwitchStatus","off");
                }
                else if (state == BluetoothAdapter.STATE_ON) {
                    if (bLog) Log.i(TAG, "BluetoothStateChanged to ON");
                    DeviceScanActivity.instance().initializeScan(mBluetoothAdapter);
                    DeviceScanActivity.instance().pumpScanCallBack(scanDeviceFound);
                    DeviceScanActivity.instance().scanLeDevice(true);
                    UnityPlayer.UnitySendMessage(UnityObject,"bluetoothSwitchStatus","on");
                } else {
                    if (bLog) Log.i(TAG, "BluetoothStateChanged Not Changed");
                }

            }

        }
    };
    /**
     * Resetting counter makes the first packet of a game use only its own attention value for
     * smoothing.
     */
    public void setGameInfo(String gameStr)
    {
        if (bLog) Log.i(TAG,"setGameInfo");
        gameString=gameStr;
        gameflag=true;
        counter=0;
        tbrcounter=0;
        tbrcounterMW=0;

    }


    /**
     * The codes sent are "0" on disconnect, "1" for a packet that passed the CRC and "3" for a
     * header or CRC failure.
     */
    public void changeColorCode(String colorCode)
    {
        if (bLog) Log.i(TAG,"changeColorCode");
        UnityPlayer.UnitySendMessage("MainGame", "EEG_ChangeColorCode", colorCode);
        return;
    }

//******************************************************************************//
//EEG analysis methods
    /////////////////Other methods
    public byte [] reverse(byte[] input)
    {
        // Reverses the byte order, then the bit order in each byte, so the whole array is
        // bit-reversed: {0x01, 0x02} becomes {0x02, 0x01}, then {0x40, 0x80}.
        byte [] output = input.clone();
        for (int i=0; i<output.length/2; i++)
        {
            byte temp=output[i];
            output[i]=output[output.length-i-1];
            output[output.length-i-1]=temp;
        }
        for(int i=0;i<output.length;i++) {
            // Integer.reverse moves the byte's low 8 bits to the top 8; the unsigned shift brings
            // them back, so sign extension of negative bytes does not leak in: 0x80 becomes 0x01.
            output[i]=(byte)(Integer.reverse(output[i])>>>24);
        }
        return output;

    }

    /**
     * Both helpers give the unsigned value of a byte, so (byte)-1 becomes 255.
     */
    public static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    public int BytestoInteger(byte b){
        return b & 0xFF;
    }

    /**
     * Reads the header from unsigned values: a signature at indices 1 to 7, battery level at 28,
     * device ID at 12 to 23 and accelerometer at 33 to 38. Battery and accelerometer are sent to
     * Unity on every call that passes the signature check.
     */
    public boolean checkinitialHeader(int[]e_data)
    {
        String myString = "";
        String accStr    = "";
        for (int i = 1; i <=7; i++) {
            myString += e_data[i] + " ";
        }
        if (bLog) Log.i(TAG, "checkInitialHeader " + myString);
        // The seven values are joined with spaces and the fixed sequence is searched in that text;
        // a mismatch returns false before anything is sent to Unity.
        int indexOfNeuro = myString.indexOf("78 69 69 85 82 79 49");
        if (indexOfNeuro == -1) return  false;
        String batteryLevelValue = String.valueOf(e_data[28]);
        UnityPlayer.UnitySendMessage(UnityObject,"batteryLevelUpdate",batteryLevelValue);
        if (bLog) Log.i(TAG, "batteryLevelValue " + batteryLevelValue);


        /////////////**MCUID***////////////////////

        if(MCUIDBool) {

            // Each four-byte group is read from its highest index down, and the groups are joined
            // third, second, first; bytes 01 02 03 04 at 12 to 15 give "04030201" as the last
            // eight of 24 hex digits.
            String mcuidValue1 = "";
            for (int i = 15; i >= 12; i--) {
                mcuidValue1 += String.format("%02X", e_data[i]);
            }
            if (bLog) Log.i(TAG, "MCUID1 " + mcuidValue1);

            String mcuidValue2 = "";
            for (int i = 19; i >= 16; i--) {
                mcuidValue2 += String.format("%02X", e_data[i]);
            }
            if (bLog) Log.i(TAG, "MCUID2 " + mcuidValue2);

            String mcuidValue3 = "";
            for (int i = 23; i >= 20; i--) {
                mcuidValue3 += String.format("%02X", e_data[i]);
            }
            if (bLog) Log.i(TAG, "MCUID3 " + mcuidValue3);

            String mcuidValue = mcuidValue3 + mcuidValue2 + mcuidValue1;


            UnityPlayer.UnitySendMessage("MainGame", "EEG_grabSenzeBandMCUID", mcuidValue);
            if (bLog) Log.i(TAG, "MCUID " + mcuidValue);



            MCUIDBool=false;
        }

        //////***** Accelerometer**///////
        double[] ASensor = new double[3];
        double[] AASensor = new double[3];

        for (int i = 0; i < 3; i++) {
            ASensor[i] = 0;
        }

        // Each axis is two bytes, high byte first, joined as four hex digits and parsed as one
        // number.
        String ASensorXYZ1 = "";
        for (int i = 33; i <= 34; i++) {
            ASensorXYZ1 += String.format("%02X", e_data[i]);
        }
        if (bLog) Log.i(TAG, "ASensorXYZ1= " + ASensorXYZ1);

        String ASensorXYZ2 = "";
        for (int i = 35; i <= 36; i++) {
            ASensorXYZ2 += String.format("%02X", e_data[i]);
        }

        if (bLog) Log.i(TAG, "ASensorXYZ2= " + ASensorXYZ2);
        String ASensorXYZ3 = "";

        for (int i = 37; i <= 38; i++) {
            ASensorXYZ3 += String.format("%02X", e_data[i]);
        }
        if (bLog) Log.i(TAG, "ASensorXYZ3= " + ASensorXYZ3);

        ASensor[0] = Integer.parseInt(ASensorXYZ1, 16);
        ASensor[1] = Integer.parseInt(ASensorXYZ2, 16);
        ASensor[2] = Integer.parseInt(ASensorXYZ3, 16);

        if (bLog) Log.i(TAG, "ASensorX= " + ASensor[0]);
        if (bLog) Log.i(TAG, "ASensorY= " + ASensor[1]);
        if (bLog) Log.i(TAG, "ASensorZ= " + ASensor[2]);

        for (int i = 0; i < 3; i++) {
            // Values above 2048 are treated as negative 12-bit numbers: 4095 becomes -1 and 2049
            // becomes -2047, while 2048 itself stays positive.
            if (ASensor[i] > 2048) {
                AASensor[i] = ASensor[i] - 4096;
            } else {
                AASensor[i] = ASensor[i];
            }
        }
        if (bLog) Log.i(TAG, "Acelerometer= "  + AASensor[0] + AASensor[1] + AASensor[2]);
        // Sent as "x>y>z>" with a trailing separator.
        for (int i = 0; i < 3; i++) {
            accStr = accStr + Integer.toString((int) AASensor[i]) + ">";
        }
        if (bLog) Log.i(TAG, "AccXYZ= " + accStr);
        UnityPlayer.UnitySendMessage("MainGame","EEG_GetAccXYZ",accStr);

        return true;

    }

    public boolean dataCheck(byte[]data,int len)
    {
        // Only the first len entries are converted; the rest stay 0.
        int[] intdata = new int[2041];
        for (int i = 0; i < len; i++)
        {
            intdata[i] = BytestoInteger(data[i]);
        }
        String myString="";
        String headerString="";
        // Indices 1 to 8 are joined, so the seven-value signature passes whatever the eighth value
        // is.
        for(int i=1;i<=8;i++) {
            myString+=intdata[i]+" ";
        }
        //Neuro in Ascii
        int indexofNeuro = myString.indexOf("78 69 69 85 82 79 49");
        if (indexofNeuro==-1) {return false;}
        // A second fixed four-value signature at indices 29 to 32 must also be present.
        for(int i=29;i<=32;i++) {
            headerString+=intdata[i]+" ";
        }
        indexofNeuro = headerString.indexOf("49 49 48 52");
        if (indexofNeuro==-1) {return false;}

        myString="";
        for(int i=0;i<len;i++) {
            myString+=intdata[i]+" ";

        }

        // The header stores the expected CRC high byte first: 0x12 at index 39 and 0x34 at index
        // 40 give 0x1234.
        short crc1 = (short) (data[39]&0xFF);
        short crc2 = (short) (data[40]&0xFF);
        byte[] dataArr=new byte[2000];
        for (int j = 41; j < len; j++) {
            dataArr[j - 41] = data[j];
        }
        // The CRC covers only the payload after the 41-byte header, 2000 bytes for a full packet.
        short crc = CRC16((short) (len-41), dataArr); //crc check
        if (bLog) Log.i(TAG,"Function CRC: " + (0xFFFF & crc));
        if (bLog) Log.i(TAG,"Header CRC: " + ((crc1 << 8) | crc2));
        EEG_startPoint=0;
        // Masking with 0xFFFF turns the signed short into 0 to 65535 so it compares with the
        // header value built from two unsigned bytes.
        if ((0xFFFF & crc) == ((crc1 << 8) | crc2)) {
            return true;
        } else {
            return false;
        }


    }

    /**
     * Bitwise CRC with polynomial 0x1021 and initial value 0, processing each byte from its most
     * significant bit; callers mask the signed short result with 0xFFFF.
     */
    public short CRC16(short len, byte[]puchMsg)
    {
        short msgpoint = 0;
        short crc = 0x0000;
        int CRCPOLY = 0x1021;
        int p;
        // len counts down to zero; a length of zero or less returns the initial 0.
        while (len-- > 0)	// For each byte of the data...
        {
            // ... XOR in the 8 bits

            for (p = 0x80; p != 0; p /= 2)
            {
                // The short is sign-extended when promoted to int, so this tests bit 15 correctly
                // even when crc is negative.
                if ((crc & 0x8000) != 0)
                {
                    // Multiplying by 2 and narrowing back to short is a 16-bit left shift that
                    // drops bit 15.
                    crc *= 2;
                    crc ^= CRCPOLY;
                }
                else
                {
                    crc *= 2;
                }

                // After the shift, the polynomial is XORed in again when the current message bit p
                // is set.
                if ((puchMsg[msgpoint] & p) != 0)
                {
                    crc ^= CRCPOLY;
                }
            }
            ++msgpoint;
        }
        if (bLog) Log.i(TAG,"CRC16: " + crc);
        return crc;
    }

    /**
     * len bytes become len/2 samples, 1000 for a full payload, read as four channels of 250
     * consecutive samples; with record on, each channel is filtered and transformed into band
     * powers that feed three RBF support-vector scores.
     */
    public void analyzeEEGData(byte[] eegraw_data,int len) {


        int sampleCount = 1000;
        int[] eegdata2 = new int[sampleCount];
        if (bLog) Log.i(TAG,"analyzeEEGData "+len);
        // combine byte pairs into signed 12-bit samples
        int cnt2=0;
        for(int i = 0; i < len; i+=2)
        {
            // High byte first: 0x0F, 0xFF gives 4095, stored as -1; 0x08, 0x00 gives 2048, stored
            // unchanged.
            int dpts = ((eegraw_data[i] & 0xFF) << 8 | (eegraw_data[i + 1] & 0xFF));
            if(dpts > 2048)
            {
                eegdata2[cnt2]=dpts-4096;
            }else
            {
                eegdata2[cnt2]=dpts;
            }
            cnt2++;
        }

        // With record off, only the raw hex in tmpArray is sent at the end.
        if(record==true) {

            int channelSamples = 250;
            int channelCount = 4;

            double[]  eeg = new double[channelSamples];	// mean-removed EEG signal of one channel
            double[][] pspec = new double[channelCount][channelSamples];	// power spectrum per channel

            for (int k = 0; k < channelCount; k++) {
                for (int i = 0; i < channelSamples; i++) {
                    pspec[k][i] = 0.0;
                }
            }



            double[] eegFFTrealX = new double[channelSamples];
            double[] eegFFTimagY = new double[channelSamples];
            double[] eegFFTmag = new double[channelSamples];
            double[] x =  new double[channelSamples];	// normalized signal for the FFT
            double[] eegBetaAlpha = new double[channelCount];
            double[] mentalScore = new double[channelCount+1];
            double[] HTSFinalScore = new double[channelCount];

            for (int k = 0; k < channelCount+1; k++) {
                mentalScore[k] = 0.0;
                if (k < channelCount)
                {
                    eegBetaAlpha[k] = 0.0;
                }
            }

            double[] b2=new double[13];
            int[] a2=new int[13];
            double[] xhat2= new double[channelSamples];
            double[] bandpassSample = new double[channelSamples];
            iir mWfilt = new iir();
            // ws is 0.4π; the section built from it has zeros on the unit circle at angle ±ws and
            // poles at radius 0.9 on the same angles.
            double ws=(float)(0.2f*(2*Math.PI));
            float tmpwsre=(float)Math.cos(ws);
            float tmpwsim=(float)Math.sin(ws);
            ComplexNumber wsPole = new ComplexNumber(tmpwsre,tmpwsim);
            ComplexNumber wsPoleConj = wsPole.conjugate();
            ComplexNumber pole = new ComplexNumber(0.9f,0.0);

            ComplexNumber polewsPole = ComplexNumber.multiply(pole,wsPole);
            ComplexNumber polewsPoleConj = ComplexNumber.multiply(pole,wsPoleConj);


            double[] bz = new double[3];
            double[] az = new double[3];
            ComplexNumber[] zerod = new ComplexNumber[3];

            // Expanding (z - w)(z - w*) gives zero coefficients {1, -2cos ws, 1}, about {1,
            // -0.618, 1}.
            zerod[0] =new ComplexNumber(1.0,0.0);
            zerod[1] =ComplexNumber.add(wsPole ,wsPoleConj);
            zerod[1] =ComplexNumber.multiply(zerod[1],new ComplexNumber(-1.0,0.0));
            zerod[2] =ComplexNumber.multiply(wsPole,wsPoleConj);

            // Poles at 0.9w give {1, -1.8cos ws, 0.81}, about {1, -0.556, 0.81}.
            ComplexNumber[] poled = new ComplexNumber[3];
            poled[0] =new ComplexNumber(1.0,0.0);
            poled[1] =ComplexNumber.add(polewsPole ,polewsPoleConj);
            poled[1] =ComplexNumber.multiply(poled[1],new ComplexNumber(-1.0,0.0));
            poled[2] =ComplexNumber.multiply(polewsPole,polewsPoleConj);


            ////
            for(int i=0; i<zerod.length;i++)
            {
                // Only real parts are kept; for conjugate pairs the imaginary parts cancel.
                bz[i]=zerod[i].getRe();
                az[i]=poled[i].getRe();
            }

            double flo  = 0.008;
            double fhi = 0.32;
            // mWfilt.bandpass fills b2 and a2 for a sixth-order band between 0.008 and 0.32 and
            // returns gain3, which is applied below.
            double gain3 = mWfilt.bandpass(6,flo,fhi,b2,a2);

            double[] a2f = new double[13];
            double[] b2f = new double[13];
            double[] indexHeli = new double[5];
            double[] indexMW = new double[5];
            double[] eegAlpha = new double[channelSamples];
            double[][] mentalWellBeingFeatures = new double[channelCount][5];

            //Initialize filter coefficients and buffers
            for(int k = 0; k < channelSamples; k++){
                if(k < 13){
                    a2f[k]=0;
                    // The gain scales the a2 coefficients, not b2, when building the thirteen
                    // filter coefficients.
                    a2f[k] = a2[k]*gain3;
                    b2f[k]=0;
                    b2f[k] = b2[k];
                }
                if(k < 5){
                    indexHeli[k] = 0.0;
                    indexMW[k] = 0.0;
                }
                eegAlpha[k] = 0.0;
            }

            double[] relaxScore = new double[channelCount];
            float[][] mentalStateFeature= new float[channelCount][5];
            float [][] HTSFeature = new float[channelCount][6];


            //BEGINEEPROCESSING
            for(int k = 0; k < channelCount; k++){
                for(int j = 0; j < channelSamples; j++){
                    eegFFTrealX[j] = 0.0;
                    eegFFTimagY[j] = 0.0;
                    eegFFTmag[j] = 0.0;
                    x[j] = 0.0;
                }
                for(int j = 0; j < channelSamples; j++){
                    // Each sample is reduced by its channel mean; channel k uses samples k*250 to
                    // k*250+249.
                    double temp = 0.0;
                    for(int i = 0; i<channelSamples; i++){
                        temp += eegdata2[k*channelSamples + i];
                    }

                    eeg[j] = (eegdata2[k*channelSamples + j] - (temp/channelSamples));
                }

                // Bandpass first; its output feeds the two-pole section, and the result of that is
                // what gets normalized.
                bandpassSample = mWfilt.Filter( ORDER2,  b2f, a2f,  NP, eeg, bandpassSample);
                xhat2 = mWfilt.Filter(ORDER1, az, bz, NP, bandpassSample, xhat2);
                //calculate mean of filtered signal
                int isum = 0;
                for (int i = 0; i < channelSamples; i++)
                {
                    // Each step truncates to int, so isum is not the exact sum: 0 + 2.7 gives 2,
                    // and imean then uses integer division.
                    isum = (int)(isum + xhat2[i]);
                }
                int imean = isum / channelSamples;

                //calculate std of filtered signal
                double asum1=0.0;
                for(int i = 0; i < channelSamples; i++)
                {
                    asum1 += Math.pow(xhat2[i] - imean,2);
                }
                // Sample variance, dividing by 249.
                double retval=asum1/(channelSamples-1.0);
                double std = Math.sqrt(retval);
                //normalize the signal

                for(int i=0; i<channelSamples;i++){
                    eegAlpha[i] = ((xhat2[i] - imean)/std);
                }

                for(int i = 0; i< channelSamples; i++){
                    x[i] = eegAlpha[i];
                }

                ///Compute FFT of filtered signal
                fft myfft=new fft();
                // A 250-point FFT of the normalized signal; the magnitudes become this channel's
                // spectrum in pspec.
                myfft.FFT(x, eegFFTrealX, eegFFTimagY, channelSamples, eegFFTmag);

                for(int i = 0; i < channelSamples; i++){
                    pspec[k][i]=eegFFTmag[i];
                }

                //FEATURE EXTRACTION: band powers
                float alpha = 0.0f;
                float beta = 0.0f;
                float theta = 0.0f;
                float delta = 0.0f;
                float gamma = 0.0f;

                // Bands are sums of FFT bins: 1 to 3, 4 to 7, 8 to 13, 14 to 30 and 30 to 40, so
                // bin 30 counts in both of the last two.
                for(int i = 1; i < 4; i++){
                    theta += pspec[k][i];
                }

                for(int i = 4; i < 8; i++){
                    delta += pspec[k][i];
                }

                for(int i = 8; i < 14; i++){
                    alpha += pspec[k][i];
                }

                for(int i = 14; i < 31; i++){
                    beta += pspec[k][i];
                }

                for(int i = 30; i < 41; i++){
                    gamma += pspec[k][i];
                }
                // Two ratios are derived: alpha over beta, a feature for the attention and relax
                // models, and beta over alpha plus delta for the well-being model.
                float alphaBetaRatio = alpha/beta;
                eegBetaAlpha[k] = alphaBetaRatio;
                float betaAlphaRatio = beta/(alpha+delta);
                indexHeli[k] = eegBetaAlpha[k];

                mentalWellBeingFeatures[k][0] = theta;
                mentalWellBeingFeatures[k][1] = delta;
                mentalWellBeingFeatures[k][2] = alpha;
                mentalWellBeingFeatures[k][3] = beta;
                mentalWellBeingFeatures[k][4] = gamma;

                mentalStateFeature[k][0] = theta;
                mentalStateFeature[k][1] = delta;
                mentalStateFeature[k][2] = alpha;
                mentalStateFeature[k][3] = beta;
                mentalStateFeature[k][4] = alphaBetaRatio;

                HTSFeature[k][0] = theta;
                HTSFeature[k][1] = delta;
                HTSFeature[k][2] = alpha;
                HTSFeature[k][3] = beta;
                HTSFeature[k][4] = gamma;
                HTSFeature[k][5] = betaAlphaRatio;

                //Relax model (RBF SVM) for this channel
                float[] relaxFeature = {theta, delta, alpha, beta, gamma, alphaBetaRatio};
                // RBF kernel: exp(-d²/2) weighted by the alpha of each support vector; taking the
                // square root and squaring again leaves d² unchanged.
                double Classify = 0.0;
                for(int p = 0; p < 4169; p ++){
                    double dist = 0.0;
                    for(int k1 = 0; k1 < 6; k1++){
                        dist += Math.pow(svmRelaxSV[p][k1]-relaxFeature[k1],2);
                    }
                    dist = Math.pow(dist, 0.5);
                    Classify +=  svmRelaxAlpha[p]*Math.exp(Math.pow(dist,2)*-1.0/2.0);
                }
                // Bias -0.193 is added for each of the four channels, but only the second
                // channel's score is used below.
                relaxScore[k] = Classify + -0.193;
            }

            //Relax score of the second channel
            double relaxCH2 = relaxScore[1];
            // Negative scores become positive magnitudes and non-negative ones become 0; the value
            // is only logged.
            double properClassifyRelax = relaxCH2 < 0.0 ? relaxCH2 * -1.0 : 0.0;
            if (bLog) Log.i(TAG, "properClassifyRelax = " + properClassifyRelax);

            /////////***********HELITRATE*************///////////////

            float[] fvect = new float[20];
            // 20 features: per channel theta, delta, alpha, beta and the alpha/beta ratio,
            // channels in order.
            int j=0;
            for(int k1 = 0; k1 < channelCount; k1++){
                for(int s = 0; s < 5; s++){
                    fvect[j] = mentalStateFeature[k1][s];
                    j++;
                }
            }

            double ClassifyHeli = 0.0;
            for(int i = 0; i < 3397; i ++){
                double dist = 0.0;
                for(int s = 0; s < 20; s++){
                    dist += Math.pow(svmSV[i][s]-fvect[s],2);
                }

                dist = Math.pow(dist, 0.5);
                ClassifyHeli += svmAlpha[i]*Math.exp(Math.pow(dist,2)*-1.0/2.0);
            }
            // The attention model's bias is a float literal widened to double.
            double tempClassifyHeli =ClassifyHeli + 0.7378f;

            // A negative score maps to a large value: -0.25 becomes 25, while 0.4 stays 0.4, so
            // the two ranges differ in scale.
            if (tempClassifyHeli<0)
            {
                indexHeli[2]=-100.0*tempClassifyHeli;
            }else
            {
                indexHeli[2]=tempClassifyHeli;
            }

            if (bLog) Log.i(TAG, "CLASSIFYHeli = " + tempClassifyHeli);

            /////////***********NOTIFTBR*************///////////////

            float[] fvect2 = new float[24];
            j=0;
            for(int k1 = 0; k1 < channelCount; k1++){
                for(int s = 0; s < 6; s++){
                    fvect2[j] = HTSFeature[k1][s];
                    j++;
                }
            }

            double ClassifyMW = 0.0;
            for(int i = 0; i < 3890; i ++){
                double dist = 0.0;
                for(int s = 0; s < 24; s++){
                    dist += Math.pow(svmMentalSV[i][s]-fvect2[s],2);
                }
                dist = Math.pow(dist, 0.5);
                ClassifyMW +=  svmMentalAlpha[i]*Math.exp(Math.pow(dist,2)*-1.0/2.0);
            }
            // 24 features per packet: six values from each of the four channels.
            double tempClassify = ClassifyMW + 1.0802;

            // Negative scores map to -100 times the score minus 10, so -0.3 gives 20; any
            // non-negative score gives 1.
            if (tempClassify<0) {
                indexMW[2] = -100.0*tempClassify - 10.0;
            }else
            {
                indexMW[2] = 1.0;
            }
            Log.i(TAG, "ClassifyMW = " + tempClassify);

            // Slot 0 carries the alpha power of the third channel; slots 2 and 3 are the two
            // mapped scores divided by 100.
            HTSFinalScore[0] = mentalWellBeingFeatures[2][2];
            HTSFinalScore[1] = 0.0;
            HTSFinalScore[2] = indexHeli[2]/100.0;
            HTSFinalScore[3] = indexMW[2]/100.0;

            for (int b = 0; b < 4; b++) {
                if(bLog) Log.i(TAG,"MSscore = ("+b+")" + HTSFinalScore[b]);
            }

            // These flags drive the tbrcounter counts below.
            double HSflag = tempClassifyHeli < 0.0 ? 1.0 : 0.0;
            double MWflag = tempClassify < 0.0 ? 1.0 : 0.0;

            if (bLog) Log.i(TAG, "CLASSIFYMW = " + tempClassify);

            double attention = indexHeli[2];

            // Only slot 2 carries data, the smoothed attention; slot 4 is set but not sent.
            mentalScore[0] = 0;
            mentalScore[1] = 0;
            mentalScore[3] = 0;
            mentalScore[4] = 24;

            //////////// Smoothening of BIO data//////////////

            if (bLog) Log.i(TAG, "X = " + attention);
            // The first packet uses its own value, the second the mean of two, and later ones the
            // mean of the last three: inputs 30, 60, 90 give 30, 45, 60.
            if (counter==0) {meanAtt[counter] = attention; mentalScore[2] = meanAtt[0];}
            else if(counter==1) {meanAtt[counter]= attention; mentalScore[2] = (meanAtt[0] + meanAtt[1]) / 2;}
            else {meanAtt[2]= attention;
                //Change of Data for next Iteration 0<-1, 1<-2;
                mentalScore[2] = (meanAtt[0] + meanAtt[1] + meanAtt[2]) / 3;
                meanAtt[0] = meanAtt[1];
                meanAtt[1] = meanAtt[2];
            }

            if(HSflag > 0) tbrcounter++;
            if(MWflag > 0) tbrcounterMW++;

            // Grows for each scored packet; only its values 0 and 1 change the smoothing, and
            // setGameInfo resets it.
            counter++;

            //////////////////////////Send Data//////////////////////////

            String svmAttentionData = tempClassifyHeli+">"+tempClassifyHeli+">"+tempClassifyHeli+">"+tempClassifyHeli;
            // Values are joined with '>', and svmAttentionData repeats the Heli score four times.
            String attentionData = mentalScore[0]+">"+mentalScore[1]+">"+mentalScore[2]+">"+mentalScore[3];
            // All four strings are joined with '>'; freqTypePowerData sends the five band powers
            // of the third channel.
            String mentalStateData = HTSFinalScore[0]+">"+HTSFinalScore[1]+">"+HTSFinalScore[2]+">"+HTSFinalScore[3];
            String freqTypePowerData = mentalWellBeingFeatures[2][0]+">"+mentalWellBeingFeatures[2][1]+">"+mentalWellBeingFeatures[2][2]+">"+mentalWellBeingFeatures[2][3]+">"+mentalWellBeingFeatures[2][4];



            UnityPlayer.UnitySendMessage("MainGame", "EEG_GetSVM_Attention", svmAttentionData);
            UnityPlayer.UnitySendMessage("MainGame", "EEG_GetAttention", attentionData);
            UnityPlayer.UnitySendMessage("MainGame", "EEG_GetFreqTypePower", freqTypePowerData);
            UnityPlayer.UnitySendMessage("MainGame", "EEG_GetMentalStateData", mentalStateData);

        }
        // Sent for every analyzed packet, including when record is off.
        UnityPlayer.UnitySendMessage("MainGame","EEG_GetData",tmpArray);

    }

    /**
     * True when pUUID equals any UUID added by pluginInit; false for an empty list.
     */
    private boolean compareUUID(ParcelUuid pUUID)
    {
        for(int i=0;i<pUUIDList.size();i++)
        { if (pUUID.equals(pUUIDList.get(i)))return true;
        }
        return false;
    }

}
