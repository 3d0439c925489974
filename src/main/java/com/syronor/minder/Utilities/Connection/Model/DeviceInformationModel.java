/*
 * Builds a device-information payload. The nested DeviceInformation gathers hardware and OS facts
 * from DeviceInfo when it is constructed with a Context. The outer constructor then turns that
 * snapshot into a JSON string with Gson and pairs it with a device ID. Because the JSON is kept as
 * a String field, serializing the outer object embeds those details as a JSON string, not as a
 * nested object.
 */
package com.syronor.minder.Utilities.Connection.Model;

import android.content.Context;
import android.graphics.Point;

import com.syronor.utilities.generalUtilities.DeviceInfo;
import com.syronor.utilities.generalUtilities.helpers.DiskInfo;
import com.syronor.utilities.generalUtilities.helpers.MemInfo;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.gson.Gson;

import java.io.IOException;

public class DeviceInformationModel {
    @SuppressWarnings("FieldCanBeLocal")
    private final int DeviceID;
    @SuppressWarnings("FieldCanBeLocal")
    private final String DeviceInformation;

    public DeviceInformationModel(int deviceID, DeviceInformation DeviceInformation) {
        this.DeviceID = deviceID;
        // Gson writes each field of the snapshot, including those initialized at declaration.
        // Fields left null, such as WiFiMac after a failed lookup, are skipped under Gson's
        // default settings.
        this.DeviceInformation = new Gson().toJson(DeviceInformation);
    }

    public static class DeviceInformation {
        public String WiFiMac;
        @SuppressWarnings("unused")
        public final int GPlayServices = DeviceInfo.getPlayServicesVersion();
        @SuppressWarnings("unused")
        public final DiskInfo DiskUsageInformation;
        @SuppressWarnings("unused")
        public final Point ScreenSize;
        @SuppressWarnings("unused")
        public final int CPUCoreCount = DeviceInfo.getCPUCoreCount();
        @SuppressWarnings("unused")
        public final String Manufacturer;
        @SuppressWarnings("unused")
        public final String Model;
        @SuppressWarnings("unused")
        public final String OSVersion;
        @SuppressWarnings("unused")
        public MemInfo MemoryInfo;

        public DeviceInformation(Context ctx) {
            // The memory and MAC lookups are caught so that a failure is logged and the field
            // stays null instead of aborting construction. That is why these two fields are not
            // final.
            try {
                this.MemoryInfo = DeviceInfo.getMemInfo();
            } catch (IOException e) {
                Logger.LogError("Error retrieving Memory Info.", e);
            }

            try {
                this.WiFiMac = DeviceInfo.getWiFiMac();
            } catch (Exception e) {
                Logger.LogError("Error retrieving Mac Address.", e);
            }

            // These lookups are not guarded, so an exception from any of them propagates out of
            // the constructor.
            this.DiskUsageInformation = DeviceInfo.getDiskSpace();
            this.ScreenSize = DeviceInfo.getScreenSizeInPixel(ctx);
            this.Manufacturer = DeviceInfo.getDeviceManufacturer();
            this.Model = DeviceInfo.getDeviceModel();
            this.OSVersion = DeviceInfo.getAndroidVersion();
        }
    }
}
