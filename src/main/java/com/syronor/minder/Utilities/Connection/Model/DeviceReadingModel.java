package com.syronor.minder.Utilities.Connection.Model;

public class DeviceReadingModel {
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final int deviceID;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final int featureID;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final String featureName;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final String featureUnit;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final String currentValue;

    /**
     * Constructor
     *
     * @param deviceID     ID of the device
     * @param featureName  Name of the feature.
     * @param featureUnit  Unit for the feature.
     * @param currentValue Current Value of the feature.
     */
    public DeviceReadingModel(int deviceID, String featureName, String featureUnit, String currentValue) {
        this.deviceID = deviceID;
        // This constructor always sets featureID to -1; a caller cannot supply a real feature id.
        this.featureID = -1;
        this.featureName = featureName;
        this.featureUnit = featureUnit;
        this.currentValue = currentValue;
    }

}
