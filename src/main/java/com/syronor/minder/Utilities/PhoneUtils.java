/*
 * Builds paths for the app's media and log files: fixed names in an internal cache folder and
 * millisecond-stamped names in an external cache log folder, both created by the constructor.
 */
package com.syronor.minder.Utilities;

import android.content.Context;
import android.net.Uri;

import com.syronor.utilities.loggerUtility.Logger;

import java.io.File;
import java.util.Calendar;

public class PhoneUtils {
    private static final String AUDIO_FILE_NAME = "audio_recording.wav";
    private static final String VIDEO_FILE_NAME = "video_recording.mp4";
    private static final String PHOTO_FILE_NAME = "photo.jpg";
    private static final String PROFILE_PHOTO_FILE_NAME = "profile_photo.jpg";

    private final String storageDir;
    private final String logDir;

    /**
     * Static and initially null; nothing in this class assigns or reads them.
     */
    public static Uri LastVideoPath = null;
    public static Uri LastPhotoPath = null;

    public PhoneUtils(final Context context) {
        this.storageDir = context.getCacheDir().getAbsolutePath() + "/Minder/cache";

        // mkdirs returns true only when it creates the folder, so the message appears only on
        // first creation.
        if (new File(this.storageDir).mkdirs()) {
            Logger.LogDebug("Successfully created cache folders.");
        }

        this.logDir = context.getExternalCacheDir().getAbsolutePath() + "/Minder/logs/";

        if (new File(this.logDir).mkdirs()) {
            Logger.LogDebug("Successfully created log folders.");
        }
    }

    public String getAudioFilePath() {
        return String.format("%s/%s", storageDir, AUDIO_FILE_NAME);
    }

    public String getVideoFilePath() {
        return String.format("%s/%s", storageDir, VIDEO_FILE_NAME);
    }

    public String getPhotoFilePath() {
        return String.format("%s/%s", storageDir, PHOTO_FILE_NAME);
    }

    public String getProfilePhotoFilePath() {
        return String.format("%s/%s", storageDir, PROFILE_PHOTO_FILE_NAME);
    }

    public String getLogFilePath() {
        // Names come from the current millisecond count, so calls in the same millisecond return
        // the same path. logDir already ends in a slash, hence no separator in the format.
        String logFileName = Calendar.getInstance().getTimeInMillis() + ".txt";
        return String.format("%s%s", logDir, logFileName);
    }
}
