/*
 * Static accessors that gather device facts: per-core and whole-CPU figures through the helper
 * classes, memory counters parsed from /proc/meminfo, the Wi-Fi hardware address, storage space,
 * screen size and build strings. Each call reads the current state again and keeps nothing between
 * calls. The CPU and disk methods only construct helpers, and those helpers' constructors do the
 * actual reading.
 */
package com.syronor.utilities.generalUtilities;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.syronor.utilities.generalUtilities.helpers.CPUCoreStats;
import com.syronor.utilities.generalUtilities.helpers.CPUStats;
import com.syronor.utilities.generalUtilities.helpers.DiskInfo;
import com.syronor.utilities.generalUtilities.helpers.MemInfo;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceInfo {

    @SuppressWarnings("SameParameterValue")
    public static ArrayList<CPUCoreStats> getCoreStats() {
        ArrayList<CPUCoreStats> coreStats = new ArrayList<>();
        // The core count is read again on each pass. Cores are numbered from 0, so a count of 4
        // builds entries for cores 0 through 3.
        for(int coreNumber = 0; coreNumber < getCPUCoreCount(); coreNumber++) {
            coreStats.add(new CPUCoreStats(coreNumber));
        }
        return coreStats;
    }

    public static int getCPUCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int getPlayServicesVersion() {
        // Returns the version constant compiled in from the linked Play services client library,
        // not a value queried from the device.
        return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }

    public static CPUStats getCPUStats() throws IOException {
        return new CPUStats();
    }

    public static MemInfo getMemInfo() throws IOException {
        MemInfo memInfo = new MemInfo();

        BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
        String line;
        // Every non-digit is stripped from a matching line, so "MemTotal: 2048 kB" stores 2048 in
        // the kB unit the file uses. A later line matching the same key overwrites the earlier
        // value, and unmatched lines are ignored.
        while ((line = reader.readLine()) != null) {
            if (line.contains("MemTotal:"))
                memInfo.RAM.Total = Long.parseLong(line.replaceAll("[^0-9]+", ""));
            else if (line.contains("MemFree:"))
                memInfo.RAM.Free  = Long.parseLong(line.replaceAll("[^0-9]+", ""));
            else if (line.contains("Buffers:"))
                memInfo.RAM.Buffers = Long.parseLong(line.replaceAll("[^0-9]+", ""));
            else if (line.contains("Cached:") && !line.contains("Swap"))
                memInfo.RAM.Cached  = Long.parseLong(line.replaceAll("[^0-9]+", ""));
            else if (line.contains("Active:"))
                memInfo.RAM.Used = Long.parseLong(line.replaceAll("[^0-9]+", ""));
            else if (line.contains("Inactive:"))
                memInfo.RAM.Available = Long.parseLong(line.replaceAll("[^0-9]+", ""));
            else if (line.contains("SwapTotal:"))
                memInfo.Swap.Total  = Long.parseLong(line.replaceAll("[^0-9]+", ""));
            else if (line.contains("SwapFree:"))
                memInfo.Swap.Free = Long.parseLong(line.replaceAll("[^0-9]+", ""));
            else if (line.contains("Dirty:"))
                memInfo.Swap.Waiting = Long.parseLong(line.replaceAll("[^0-9]+", ""));
            else if (line.contains("SwapCached:"))
                memInfo.Swap.Cached = Long.parseLong(line.replaceAll("[^0-9]+", ""));
        }

        return memInfo;
    }

    @SuppressWarnings("unused")
    public static String getWiFiMacAddress() throws IOException {
        File macAddressFile = new File("/sys/class/net/wlan0/address");
        BufferedReader reader = new BufferedReader(new FileReader(macAddressFile));
        return reader.readLine();
    }

    public static String getWiFiMac() throws Exception {
        List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
        // Stays empty when no interface is named wlan0; if several match, the last one wins.
        String wiFiMacAddress = "";
        for (NetworkInterface intf : all) {
            if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

            byte[] macByte = intf.getHardwareAddress();
            StringBuilder stringBuilder = new StringBuilder();
            if (macByte != null) {
                for (byte aMacByte : macByte) {
                    // Each byte becomes two upper-case hex digits plus a colon. A negative byte
                    // prints as its unsigned value, so -1 gives "FF".
                    stringBuilder.append(String.format("%02X:", aMacByte));
                }
            }
            // Drops the trailing colon, so the bytes 0x0A, 0x1B give "0A:1B". A null or empty
            // hardware address leaves an empty string.
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            wiFiMacAddress = stringBuilder.toString();
        }
        return wiFiMacAddress;
    }

    public static DiskInfo getDiskSpace() {
        return new DiskInfo();
    }

    @SuppressWarnings({"deprecation", "unused"})
    public static Point getScreenSizeInPixel(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point result = new Point();
        display.getSize(result);
        return result;
    }

    public static String getDeviceManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    public static String getAndroidVersion()
    {
        // Combines the numeric API level with the release name, in the form "Android SDK: <level>
        // (<release>)".
        return "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
    }

}
