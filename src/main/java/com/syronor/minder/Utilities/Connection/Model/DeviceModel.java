/*
 * Holds a device's serial, name, ID and site ID as a payload. The constructor always fixes the
 * type to one Android device-type string.
 */
package com.syronor.minder.Utilities.Connection.Model;

public class DeviceModel {
    @SuppressWarnings("unused")
    private final String DeviceSerial;
    @SuppressWarnings("unused")
    private final String DeviceName;
    /**
     * DeviceID is the only public field, so it is the one value other code can read directly.
     */
    @SuppressWarnings("unused")
    public final int DeviceID;
    @SuppressWarnings("unused")
    private final String DeviceType;
    @SuppressWarnings("unused")
    private final int DeviceSiteID;


    public DeviceModel(String deviceSerial, String deviceName, int deviceID, int deviceSiteID) {
        this.DeviceSerial = deviceSerial;
        this.DeviceName = deviceName;
        this.DeviceID = deviceID;
        this.DeviceType = "Response.Devices.Android";
        this.DeviceSiteID = deviceSiteID;
    }
}
