/*
 * Takes a snapshot of the lone-worker configuration from Settings at construction and serializes
 * it to JSON through toJson. Values are read only once, so later changes to the settings do not
 * show up in an existing instance.
 */
package com.syronor.minder.Utilities.Connection.Model;

import android.content.Context;

import com.syronor.minder.Utilities.Settings;
import com.google.gson.Gson;

public class LWConfigModel {
    @SuppressWarnings("FieldCanBeLocal")
    private final int DeviceID;
    @SuppressWarnings("FieldCanBeLocal")
    private final int CheckInterval;
    @SuppressWarnings("FieldCanBeLocal")
    private final int UserTimeOut;
    @SuppressWarnings("FieldCanBeLocal")
    private final Boolean VitalsEnabled;
    @SuppressWarnings("FieldCanBeLocal")
    private final int VitalsInterval;
    @SuppressWarnings("FieldCanBeLocal")
    private final int VitalsDuration;

    public LWConfigModel(Context ctx) {
        Settings settings = new Settings(ctx);
        this.DeviceID = settings.getDeviceID();

        this.CheckInterval = settings.getSettingsLoneworkerAutomaticRequestInterval();
        this.UserTimeOut = settings.getSettingsLoneworkerUserTimeout();
        this.VitalsEnabled = settings.getSettingsLoneworkerSensorEnabled();
        this.VitalsInterval = settings.getSettingsLoneworkerSensorInterval();
        this.VitalsDuration = settings.getSettingsLoneworkerSensorDuration();
    }

    /**
     * Gson writes all six fields as JSON keys under their Java names, such as DeviceID and
     * CheckInterval.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
