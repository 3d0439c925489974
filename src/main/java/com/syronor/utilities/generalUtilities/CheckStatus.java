package com.syronor.utilities.generalUtilities;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;

import com.syronor.utilities.loggerUtility.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Static checks of the device's state: network, GPS, Bluetooth, vibration, sound mode, server
 * reachability and running services.
 */
public final class CheckStatus {

    private CheckStatus() {
    }

    /**
     * True when there is an active network that is connected. Reading the active network requires
     * the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True when the device has GPS hardware, whether or not it is switched on.
     */
    public static boolean isGPSAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * True when the GPS location provider is switched on.
     */
    public static boolean isGPSEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when the device has a Bluetooth adapter.
     */
    public static boolean isBluetoothAvailable() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * True when the device has a Bluetooth adapter and it is switched on.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * True when the device has vibration hardware, the same test Vibration makes before vibrating.
     */
    public static boolean isVibrationAvailable(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator.hasVibrator();
    }

    /**
     * True when Do Not Disturb is on in any of its modes ("zen_mode" is 0 only when it is off).
     *
     * @throws Settings.SettingNotFoundException when the device does not have the setting
     */
    public static boolean isPhoneInDnDMode(Context context) throws Settings.SettingNotFoundException {
        return Settings.Global.getInt(context.getContentResolver(), "zen_mode") != 0;
    }

    /**
     * True when the ringer is set to silent. Vibrate-only is not counted as silent.
     */
    public static boolean isPhoneInSilentMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * Opens a TCP connection to the host and port and closes it again. This blocks for up to
     * timeoutMs, so it must not run on the UI thread.
     */
    public static boolean isReachableByTcp(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException e) {
            Logger.LogDebug("Host " + host + ":" + port + " is not reachable: " + e.getMessage());
            return false;
        }
    }

    /**
     * True when a service of the given class is running. Since Android 8 getRunningServices only
     * reports the caller's own services, which is all this is used for.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
