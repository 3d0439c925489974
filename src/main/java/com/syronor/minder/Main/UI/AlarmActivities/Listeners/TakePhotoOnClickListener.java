/*
 * Starts a camera app to take a photo and returns the result to the calling activity's
 * onActivityResult under the request id given at construction. A click picks the profile or
 * regular photo path from PhoneUtils and makes sure that file exists. It then chooses an output
 * URI: a new MediaStore image entry from Android 10 on, or a FileProvider URI for the file before
 * that.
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

import com.syronor.minder.Utilities.PhoneUtils;
import com.syronor.utilities.loggerUtility.Logger;

import java.io.File;
import java.io.IOException;

public class TakePhotoOnClickListener implements View.OnClickListener {

    private final Activity Caller;
    /**
     * Used unchanged as the request code; 101 selects the profile photo path, and any other value
     * selects the regular one.
     */
    private final int RequestId;

    public TakePhotoOnClickListener(Activity caller, int requestId) {

        Caller = caller;
        RequestId=requestId;
    }

    @Override
    public void onClick(View view) {
        // When no installed app handles the capture action, the click does nothing and no file is
        // created.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        if (takePictureIntent.resolveActivity(Caller.getPackageManager()) != null) {
            File photoFile = null;


            // Request id 101 asks for a profile photo
            if(RequestId!=101) {
                photoFile=new File(new PhoneUtils(Caller).getPhotoFilePath());
            }else{
                photoFile=new File(new PhoneUtils(Caller).getProfilePhotoFilePath());
            }

            try {
                boolean exists = photoFile.exists();
                if (!photoFile.exists())
                    exists = photoFile.createNewFile();
                // The camera is launched only if the file already existed or createNewFile made
                // it; a false from createNewFile ends the click silently.
                if (exists) {
                    Uri photoURI = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, "MinderPhoto");
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    photoURI= Caller.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // From Android 10 on, the photo is written to the MediaStore entry rather than
                    // to photoFile, so its URI is kept in the static PhoneUtils.LastPhotoPath.
                    PhoneUtils.LastPhotoPath=photoURI;
                    }else {
                        photoURI= FileProvider.getUriForFile(Caller, "com.syronor.minderrtp.provider",photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    }
                    Caller.startActivityForResult(takePictureIntent, RequestId);
                }
            } catch (IOException ex) {
                // Error occurred while creating the File
                Logger.LogError("Exception occurred during capturing photo:" + ex.getMessage(), ex);
            }

        }
    }
}
