/*
 * Lists lone-worker response statuses, each carrying an int code equal to its ordinal.
 * @SerializedName makes Gson write and read each constant as that code in string form, for example
 * ManDown as "2".
 */
package com.syronor.minder.Utilities.Connection.Model.Enumerations;

import com.google.gson.annotations.SerializedName;

public enum LWDeviceResponseEnum {

    @SerializedName("0")
    Ok(0),
    @SerializedName("1")
    PossibleManDown(1),
    @SerializedName("2")
    ManDown(2),
    @SerializedName("3")
    Snoozed(3),
    @SerializedName("4")
    NoResponse(4),
    @SerializedName("5")
    Completed(5);


    private final int value;

    LWDeviceResponseEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
