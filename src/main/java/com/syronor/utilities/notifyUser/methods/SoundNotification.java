package com.syronor.utilities.notifyUser.methods;

import android.content.Context;
import android.media.MediaPlayer;
import android.provider.Settings;

/**
 * Class that represents sound notification
 */
public class SoundNotification {

    /**
     * This method performs the sound notification
     *
     * @param context The referencing Context used for creating the sound notification
     */
    public static void PlayDefaultNotificationSound(Context context) {
        // create returns null when the URI cannot be prepared. In that case the method ends
        // silently.
        final MediaPlayer mediaPlayer = MediaPlayer.create(context, Settings.System.DEFAULT_NOTIFICATION_URI);
        if (mediaPlayer != null) {
            // Frees the player once the sound has played.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
    }
}
