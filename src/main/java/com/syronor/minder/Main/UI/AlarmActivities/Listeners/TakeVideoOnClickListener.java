/*
 * Starts a camera app to record a video and returns the result to the calling activity under
 * VideoFragment.REQUEST_VIDEO_CAPTURE. A click gets the video path from PhoneUtils and makes sure
 * that file exists. It then sets the output URI: a new entry in the MediaStore video collection
 * from Android 10 on, or a FileProvider URI for the file before that.
 */
package com.syronor.minder.Main.UI.AlarmActivities.Listeners;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.syronor.minder.Main.UI.MainFragments.MediaFragments.VideoFragment;
import com.syronor.minder.Utilities.PhoneUtils;
import com.syronor.utilities.loggerUtility.Logger;

import java.io.File;
import java.io.IOException;

public class TakeVideoOnClickListener implements View.OnClickListener {

    private final Activity Caller;

    public TakeVideoOnClickListener(Activity caller) {

        Caller = caller;
    }

    @Override
    public void onClick(View view) {

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is read in seconds, so recording is capped at 30 seconds.
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
        // Create the File where the video should go
        if (takeVideoIntent.resolveActivity(Caller.getPackageManager()) != null) {
            File videoFile = null;


            videoFile = new File(new PhoneUtils(Caller).getVideoFilePath());

            try {
                boolean exists = videoFile.exists();
                if (!videoFile.exists())
                    exists = videoFile.createNewFile();
                // The camera starts only for an existing or newly created file; a false from
                // createNewFile ends the click with nothing logged, while an IOException is
                // logged.
                if (exists) {
                    Uri videoURI = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, "MinderVideo");
                        values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
                        videoURI = Caller.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                        // Here the recording goes to the MediaStore entry rather than to
                        // videoFile, so its URI is kept in the static PhoneUtils.LastVideoPath.
                        PhoneUtils.LastVideoPath = videoURI;
                    } else {
                        videoURI = FileProvider.getUriForFile(Caller, "com.syronor.minderrtp.provider", videoFile);
                        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
                    }
                    Caller.startActivityForResult(takeVideoIntent, VideoFragment.REQUEST_VIDEO_CAPTURE);
                }
            } catch (IOException ex) {
                // Error occurred while creating the File
                Logger.LogError("Exception occurred during capturing video:" + ex.getMessage(), ex);
            }

        }
    }
}
