package com.syronor.utilities.notifyUser;

import android.content.Context;

import com.syronor.utilities.notifyUser.methods.SoundNotification;
import com.syronor.utilities.notifyUser.methods.Vibration;

/**
 * Class that represents performing the action to notify the user
 */
@SuppressWarnings("unused")
public class NotifyUser {

    /**
     * This method executes all the methods of notification for users
     *
     * @param context The referencing Context used for creating the sound notification and the vibration
     */
    public static void NotifyWithAllMethods(final Context context) {
        // Vibration is started first. Neither call waits for the other to finish, so both run
        // together.
        NotifyWithVibration(context);
        NotifyWithSound(context);
    }

    /**
     * This method triggers the vibration notification
     *
     * @param context The referencing Context used for creating the vibration
     */
    public static void NotifyWithVibration(final Context context) {
        // Does nothing on devices that have no vibrator.
        Vibration.VibrateDevice(context);
    }

    /**
     * This method triggers the sound notification
     *
     * @param context The referencing Context used for creating the sound notification
     */
    public static void NotifyWithSound(final Context context) {
        // Does nothing if the default notification sound cannot be loaded.
        SoundNotification.PlayDefaultNotificationSound(context);
    }

}
