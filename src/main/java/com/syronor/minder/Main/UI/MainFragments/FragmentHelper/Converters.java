package com.syronor.minder.Main.UI.MainFragments.FragmentHelper;

import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;

/**
 * Converts values read from the media and custom alarm screens into the values an alarm carries.
 */
public class Converters {

    /**
     * Maps the position of the checked button in a severity radio group to a NotificationSeverity
     * ordinal. The groups hold four buttons in the order High, Medium, Low, Info, so position i is
     * ordinal i + 1; Critical is left to the panic alarms. With nothing checked (-1) the alarm is
     * sent as Info.
     */
    public static int ConvertSeverity(int radioIndex) {
        switch (radioIndex) {
            case 0:
                return NotificationSeverity.High.ordinal();
            case 1:
                return NotificationSeverity.Medium.ordinal();
            case 2:
                return NotificationSeverity.Low.ordinal();
            case 3:
            default:
                return NotificationSeverity.Info.ordinal();
        }
    }
}
