/*
 * Immutable lone-worker configuration record. It holds an ID, device, rule, check and timeout
 * intervals, vitals settings, whether the user may disable it, and a lone-worker state. The
 * constructor sets every field and the getters only read them. The nested LoneWorkerState enum
 * carries @SerializedName values, so Gson reads and writes it as "0", "1" or "2".
 */
package com.syronor.minder.Utilities.Connection.Model;

import com.google.gson.annotations.SerializedName;

public final class LWConfigModelGroup {
    @SuppressWarnings({"unused"})
    private final int ID;
    @SuppressWarnings({"unused"})
    private final int DeviceID;
    @SuppressWarnings({"unused"})
    private final int RuleID;
    @SuppressWarnings({"unused"})
    private final int CheckInterval;
    @SuppressWarnings({"unused"})
    private final int UserTimeOut;
    @SuppressWarnings({"unused"})
    private final boolean VitalsEnabled;
    @SuppressWarnings({"unused"})
    private final int VitalsInterval;
    @SuppressWarnings({"unused"})
    private final int VitalsDuration;
    @SuppressWarnings({"unused"})
    private final boolean AllowUserDisable;
    @SuppressWarnings({"unused"})
    private final LoneWorkerState LWState;

    /**
     * Arguments are assigned by position. Every parameter except the last is an int or a boolean,
     * so swapping two int arguments still compiles but stores each value in the other's field.
     */
    public LWConfigModelGroup(int id, int deviceID, int ruleID, int checkInterval, int usertimeOut, boolean vitalsEnabled, int vitalsInterval, int vitalsDuration, boolean allowUserDisable, LoneWorkerState LWState) {
        this.ID = id;
        this.DeviceID = deviceID;
        this.RuleID = ruleID;
        this.CheckInterval = checkInterval;
        this.UserTimeOut = usertimeOut;
        this.VitalsEnabled = vitalsEnabled;
        this.VitalsInterval = vitalsInterval;
        this.VitalsDuration = vitalsDuration;
        this.AllowUserDisable = allowUserDisable;
        this.LWState = LWState;
    }

    public int getID() {
        return ID;
    }

    public int getDeviceID() {
        return DeviceID;
    }

    public int getRuleID() {
        return RuleID;
    }

    public int getCheckInterval() {
        return CheckInterval;
    }

    public int getUserTimeOut() {
        return UserTimeOut;
    }

    public boolean getVitalsEnabled() {
        return VitalsEnabled;
    }

    public int getVitalsInterval() {
        return VitalsInterval;
    }

    public int getVitalsDuration() {
        return VitalsDuration;
    }

    public boolean getAllowUserDisable() {
        return AllowUserDisable;
    }

    public LoneWorkerState getLWState() {
        return LWState;
    }

    /**
     * Constants are declared in the order of their serialized codes, so each ordinal matches its
     * code. A JSON value outside "0" to "2" matches no constant and becomes null under Gson's
     * default enum handling.
     */
    public enum LoneWorkerState {
        @SerializedName("0")
        Unchanged,
        @SerializedName("1")
        Start,
        @SerializedName("2")
        Stop
    }


}
