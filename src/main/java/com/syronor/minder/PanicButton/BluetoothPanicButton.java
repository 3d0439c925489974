/*
 * Connects to a BLE panic button whose address is stored in Settings and turns its key presses
 * into a critical alarm screen. One shared instance, from getInstance, serves as its own GATT
 * callback. CreateConnection starts connectGatt, and the setup then runs as a chain: connection,
 * service discovery, a verification write, a key-detection write, enabling notifications and
 * writing the configuration descriptor. Each step is started from the success callback of the step
 * before. Only a successful descriptor write stores the GATT, sets IsEnabled and queues a battery
 * read. StartScan and StopScan separately fill the devices map with matching nearby devices.
 * wasAutomaticDisconnection, set by CloseConnection, decides whether reconnect notifications are
 * posted.
 */
package com.syronor.minder.PanicButton;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syronor.minder.Main.UI.SplashCountdownActivity;
import com.syronor.minder.R;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;

import java.util.HashMap;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class BluetoothPanicButton extends BluetoothGattCallback {
    /**
     * A fixed id makes each CreateNotification replace the previous notice, and lets
     * DeleteNotification cancel it.
     */
    private static final int NotificationID = 15000;
    /**
     * Service that holds the three vendor characteristics written during setup.
     */
    private final static UUID VSN_IDENTIFIER = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");

    private final static UUID CHAR_APP_VERIFICATION = UUID.fromString("fffffff5-00f7-4000-b000-000000000000");
    /**
     * Written unchanged after discovery; its successful write starts the key-detection step.
     */
    private final static byte[] CHAR_APP_VERIFICATION_VALUE = new byte[]{-128, -66, -11, -84, -1};

    private final static UUID ENABLE_KEY_DETECTION = UUID.fromString("fffffff2-00f7-4000-b000-000000000000");
    private final static byte[] ENABLE_KEY_DETECTION_VALUE = new byte[]{0x1};

    private final static UUID ENABLE_KEY_PRESS_NOTIFY = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");
    /**
     * Same bytes as BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written to the descriptor
     * below.
     */
    private final static byte[] ENABLE_KEY_PRESS_NOTIFY_DESCRIPTOR_VALUE = new byte[] {0x1, 0x0};

    /**
     * Standard client characteristic configuration descriptor; writing it tells the device to send
     * notifications.
     */
    private final static UUID ENABLE_KEY_PRESS_NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Battery Service and its Battery Level characteristic.
     */
    private final static UUID Battery_Service_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private final static UUID Battery_Level_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Assigned by the constructor and cleared by CloseConnection(false), so the next getInstance
     * builds a new object.
     */
    private static BluetoothPanicButton Instance = null;
    @SuppressWarnings("FieldCanBeLocal")
    private final Context BaseContext;
    /**
     * Keyed by device address, so repeated scan results for one device replace its entry instead
     * of adding duplicates.
     */
    private final HashMap<String, BluetoothDevice> devices = new HashMap<>();
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * IsEnabled becomes true only after the descriptor write succeeds. wasAutomaticDisconnection
     * is true only after CloseConnection(true).
     */
    private boolean IsEnabled, wasAutomaticDisconnection;
    /**
     * Assigned only in onDescriptorWrite, so it stays null until setup has fully succeeded.
     */
    private BluetoothGatt DeviceGatt;
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private final Settings settings;
    /**
     * Stays 0 until the first successful battery read.
     */
    private int BatteryPercentage;
    private ScanCallback scanCallback;


    private BluetoothPanicButton(Context baseContext){
        this.BaseContext = baseContext;
        Instance = this;
        IsEnabled = false;
        BluetoothManager bluetoothManager = (BluetoothManager) baseContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        settings = new Settings(baseContext);

        wasAutomaticDisconnection = false;
    }

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored
     * until the instance is dropped.
     */
    public static BluetoothPanicButton getInstance(Context baseContext){
        if(Instance == null){
            Instance = new BluetoothPanicButton(baseContext);
        }

        return Instance;
    }

    /**
     * Static so the notice can be removed without creating an instance.
     */
    public static void DeleteNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationID);
    }

    /**
     * Returns the live map, which scan callbacks keep adding to.
     */
    public HashMap<String, BluetoothDevice> getDevices(){return devices;}

    /**
     * Returns false without trying when no address is stored or the adapter is off. A true result
     * only means connectGatt was started; the outcome arrives through the callbacks below.
     */
    public boolean CreateConnection(){
        if(settings.getPhysicalPanicButtonAddress().isEmpty()|| !bluetoothAdapter.isEnabled()){
            return false;
        }

        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(settings.getPhysicalPanicButtonAddress());
        Logger.LogDebug( "Connecting to device: " + bluetoothDevice.getAddress());
        // autoConnect false makes a direct attempt; this object receives every GATT callback.
        bluetoothDevice.connectGatt(BaseContext, false, this);

        return true;
    }

    public void StartScan(){
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // There is no scanner while Bluetooth is off, so nothing is scanned.
        if(bluetoothLeScanner == null){
            return;
        }

        // Stops the previous callback first, so a repeated call does not leave a second scan
        // running.
        if(scanCallback != null){
            StopScan();
        }

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // Keeps only LE devices of uncategorized class whose name contains the given text;
                // devices without a name are skipped.
                if(device.getType() == BluetoothDevice.DEVICE_TYPE_LE &&
                        device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED
                        && device.getName() != null && device.getName().contains("V.ALRT")) {
                    Logger.LogDebug("New Device: " + device.getName());
                    devices.put(device.getAddress(), device);
                }
                super.onScanResult(callbackType, result);
            }
        };

        bluetoothLeScanner.startScan(scanCallback);
    }

    /**
     * Does nothing if no scan was ever started. cancelDiscovery also stops any classic discovery
     * in progress.
     */
    public void StopScan(){
        if(scanCallback != null && bluetoothLeScanner != null && bluetoothAdapter != null){
            bluetoothLeScanner.stopScan(scanCallback);
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * With true, the GATT (closed already if its link dropped) and Instance are kept for the
     * reconnect path. With false, the GATT is disconnected and closed (only while the adapter is
     * on) and the singleton dropped, so the next getInstance builds a new one.
     */
    public void CloseConnection(boolean reinitialiseConnection){
        // Recorded before anything else, because the connection and descriptor callbacks read it
        // to decide on reconnect notices.
        wasAutomaticDisconnection = reinitialiseConnection;

        if(Instance!=null){
            StopScan();
            if(DeviceGatt != null){
                if(bluetoothAdapter.isEnabled() && !reinitialiseConnection ) {
                    DeviceGatt.disconnect();
                    DeviceGatt.close();
                }
                // Cleared only when a GATT was stored.
                IsEnabled = false;
            }
        }

        if(!reinitialiseConnection) {
            Instance = null;
        }

        Logger.LogInfo( "Disconnected from device.");
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if(newState == BluetoothProfile.STATE_CONNECTED){
            Logger.LogInfo("Connected to device.");
            if(wasAutomaticDisconnection) {
                CreateNotification(BaseContext, "Attempting to reconnect...", false, false);
                if(DeviceGatt != null) {
                    DeviceGatt.disconnect();
                    DeviceGatt.close();
                }
            }
            // Service discovery reports back in onServicesDiscovered, which continues the setup
            // chain.
            gatt.discoverServices();
        }
        else if(newState == BluetoothProfile.STATE_DISCONNECTED){
            // A failed attempt or a dropped link frees its client; a new connection gets a new one.
            gatt.close();
        }
    }

    /**
     * Posts or replaces the single Bluetooth notice. Tapping it opens SettingsActivity, with the
     * RepairAction action when allowRepair is true.
     */
    public static void CreateNotification(Context baseContext, String message, boolean progressIndeterminate, boolean allowRepair){
        Intent settingsIntent = new Intent(baseContext, SettingsActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(allowRepair){
            settingsIntent.setAction("RepairAction");
        }
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        baseContext,
                        (int) System.currentTimeMillis(),
                        settingsIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        NotificationManager notificationManager = (NotificationManager) baseContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;

        // Notification channels exist only from Android O onward; older versions take the id
        // without a channel.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Minder", "Minder", NotificationManager.IMPORTANCE_HIGH);
            channel.setBypassDnd(true);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(baseContext, channel.getId());
        } else {
            builder = new NotificationCompat.Builder(baseContext, "Minder");
        }

        builder.setContentTitle("Bluetooth Service");
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_stat_logo);
        builder.setContentIntent(resultPendingIntent);
        builder.setAutoCancel(true);
        // Passing true shows an indeterminate bar; passing false with a maximum of 0 shows no bar.
        builder.setProgress(0, 0, progressIndeterminate);

        notificationManager.notify(NotificationID, builder.build());
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On success, setup continues with the verification write. On failure, the connection is
        // dropped and the chain ends.
        if(status == BluetoothGatt.GATT_SUCCESS){
            Logger.LogDebug("Locking device to our app...");
            BluetoothGattCharacteristic localCharacteristic = gatt.getService(VSN_IDENTIFIER).getCharacteristic(CHAR_APP_VERIFICATION);
            localCharacteristic.setValue(CHAR_APP_VERIFICATION_VALUE);
            gatt.writeCharacteristic(localCharacteristic);
        }
        else{
            gatt.disconnect();
            gatt.close();
        }

        super.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The level is read as an unsigned byte at offset 0; a byte of 0x64 gives 100.
        if(status == BluetoothGatt.GATT_SUCCESS){
            if(characteristic.getUuid().equals(Battery_Level_UUID)){
                Logger.LogError("characteristic.getIntValue(0) = " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                this.BatteryPercentage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }
        }
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Android allows one pending GATT operation at a time, so each write is issued from the
        // success callback of the previous one.
        if(characteristic.getUuid().equals(CHAR_APP_VERIFICATION) && status == BluetoothGatt.GATT_SUCCESS){
            Logger.LogDebug("Device Locked.");
            Logger.LogDebug("Enabling key press detection...");
            BluetoothGattCharacteristic localCharacteristic = gatt.getService(VSN_IDENTIFIER).getCharacteristic(ENABLE_KEY_DETECTION);
            localCharacteristic.setValue(ENABLE_KEY_DETECTION_VALUE);
            gatt.writeCharacteristic(localCharacteristic);
        }
        else if(characteristic.getUuid().equals(ENABLE_KEY_DETECTION) && status == BluetoothGatt.GATT_SUCCESS){
            Logger.LogDebug("Key Press Detection Enabled");
            BluetoothGattCharacteristic localCharacteristic = gatt.getService(VSN_IDENTIFIER).getCharacteristic(ENABLE_KEY_PRESS_NOTIFY);
            localCharacteristic.setValue(ENABLE_KEY_DETECTION_VALUE);
            // setCharacteristicNotification only enables delivery on the phone; the descriptor
            // write asks the device to send.
            if(gatt.setCharacteristicNotification(localCharacteristic, true)){
                BluetoothGattDescriptor descriptor = localCharacteristic.getDescriptor(ENABLE_KEY_PRESS_NOTIFY_DESCRIPTOR);
                descriptor.setValue(ENABLE_KEY_PRESS_NOTIFY_DESCRIPTOR_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
        else{
            // A failed write, or a write to any other characteristic, ends the chain here, leaving
            // IsEnabled false.
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Presses are ignored while the setting is off, but the connection stays open.
        if(characteristic.getUuid().equals(ENABLE_KEY_PRESS_NOTIFY) && settings.getPhysicalPanicButtonEnabled()){
            byte[] value = characteristic.getValue();
            // Only a first byte of 0 counts as a press: a value of {0} launches the alarm, while
            // {1} or an empty value does nothing.
            if ((value.length > 0) && (value[0] == 0)) {
                Logger.LogInfo( "Panic Button Pressed", true);

                Intent launchIntent = new Intent(BaseContext, SplashCountdownActivity.class);
                // NEW_TASK is required because BaseContext may not be an activity. SINGLE_TOP with
                // CLEAR_TOP reuses an open countdown screen instead of stacking a new one.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                launchIntent.putExtra("type", "Panic Button: Man-Down!");
                // The severity is sent as an enum ordinal, so reordering NotificationSeverity
                // changes what the receiver reads.
                launchIntent.putExtra("severity", NotificationSeverity.Critical.ordinal());

                BaseContext.startActivity(launchIntent);
            }
        }

        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if(descriptor.getUuid().equals(ENABLE_KEY_PRESS_NOTIFY_DESCRIPTOR)){
            // Only now does the connection count as usable; a failed descriptor write leaves
            // DeviceGatt and IsEnabled unchanged.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Logger.LogDebug("Our app will be notified for key press.");
                DeviceGatt = gatt;
                IsEnabled = true;
                requestBatteryLevelUpdate();
                if(wasAutomaticDisconnection){
                    CreateNotification(BaseContext, "Panic button is operational.", false, false);
                }
            }
        }

        super.onDescriptorWrite(gatt, descriptor, status);
    }

    /**
     * Queues an asynchronous read whose value lands in onCharacteristicRead. Logs a warning and
     * returns when no GATT is stored, or when the service or characteristic is missing.
     */
    public void requestBatteryLevelUpdate() {
        if(DeviceGatt == null){
            Logger.LogWarning("Device not connected!");
            return;
        }

        BluetoothGattService service = DeviceGatt.getService(Battery_Service_UUID);
        if (service == null) {
            Logger.LogWarning("Battery service not found!");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(Battery_Level_UUID);
        if (characteristic == null) {
            Logger.LogWarning("Battery level not found!");
            return;
        }
        DeviceGatt.readCharacteristic(characteristic);
    }

    /**
     * True from a successful setup until CloseConnection clears it.
     */
    public boolean isEnabled(){
        return  IsEnabled;
    }

    @SuppressWarnings("unused")
    private int getBatteryPercentage() {
        return BatteryPercentage;
    }
}
