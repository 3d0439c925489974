package com.syronor.utilities.sensorUtilities.abstracts;

import android.content.Context;
import android.os.Bundle;

/**
 * Abstraction class that represents base sensor actions used to manipulate data from a sensor
 */
@SuppressWarnings("unused")
public abstract class aSensor {

    /**
     * Context used to get and manage the sensors
     */
    protected final Context baseContext;

    /**
     * The context is held for the object's lifetime. Passing an Activity keeps it alive until the
     * sensor is dropped.
     */
    protected aSensor(final Context context) {
        baseContext = context;
    }

    /**
     * Clean up method for performing clean up actions when the class is no longer in use
     */
    public abstract void cleanUp();

    /**
     * Gets the most recent data collected by the sensor and returns it
     *
     * @return The most recent sensor data collected in a Bundle
     */
    public abstract Bundle getData();

}
