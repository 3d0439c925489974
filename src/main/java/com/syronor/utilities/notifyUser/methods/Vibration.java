package com.syronor.utilities.notifyUser.methods;

import android.content.Context;
import android.os.Vibrator;

import com.syronor.utilities.LibrarySettings;

/**
 * Class that represents the vibration notification
 */
public class Vibration {

    /**
     * Default class integer parameter value used for vibration duration in milliseconds.
     */
    private final static int VIBRATION_DURATION = (LibrarySettings.getInt(Vibration.class, "VIBRATION_DURATION") == Integer.MIN_VALUE ? 500 : LibrarySettings.getInt(Vibration.class, "VIBRATION_DURATION"));

    /**
     * This method performs the vibration notification for the duration defined in the settings configuration or the {@link #VIBRATION_DURATION} class integer parameter value in milliseconds.
     *
     * @param context The referencing Context used for creating the vibration
     */
    public static void VibrateDevice(final Context context) {
        final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Skips devices without vibration hardware instead of calling vibrate on them.
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATION_DURATION);
        }
    }

}
