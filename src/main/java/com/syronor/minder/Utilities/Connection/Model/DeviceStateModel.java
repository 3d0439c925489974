package com.syronor.minder.Utilities.Connection.Model;

public class DeviceStateModel {
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final double positionLatitude;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final double positionLongitude;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final int deviceID;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final int state;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final int batteryLevel;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final int interval;

    /**
     * Constructor
     *
     * @param deviceID          ID of the device
     * @param state             Device State
     * @param interval          Interval between requests
     * @param batteryLevel      Battery Level
     * @param positionLatitude  Position Latitude
     * @param positionLongitude Position Longitude
     */
    public DeviceStateModel(int deviceID, int state, int interval, int batteryLevel, double positionLatitude, double positionLongitude) {
        this.deviceID = deviceID;
        this.state = state;
        this.interval = interval;
        this.batteryLevel = batteryLevel;
        this.positionLatitude = positionLatitude;
        this.positionLongitude = positionLongitude;

    }


}
