package com.syronor.utilities.sensorUtilities.enumerations;

/**
 * Enumeration that represents the types of sensors supported
 */
public enum eSensorType {
    /**
     * GPS sensor
     */
    GPS,
    /**
     * Step Detector sensor
     */
    StepDetector,
    /**
     * Heart Rate sensor
     */
    HeartRate,
    /**
     * Shake Detector sensor
     */
    ShakeDetector,
    /**
     * Battery sensor
     */
    Battery
}
