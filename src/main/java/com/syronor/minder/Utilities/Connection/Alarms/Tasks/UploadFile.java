/*
 * Uploads the media that belongs to an alarm and keeps the returned link for SendAlarm. Recorded
 * panic audio or an audio alarm uploads the audio file, a video or photo alarm uploads the last
 * captured file, and any other type uploads nothing and returns false. Whatever the result,
 * onPostExecute hands control back to the parent through UploadTaskComplete so the alarm can be
 * sent.
 */
package com.syronor.minder.Utilities.Connection.Alarms.Tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.syronor.minder.Utilities.Connection.Alarms.DataTypes.CommunicationDataTypes;
import com.syronor.minder.Utilities.PhoneUtils;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.loggerUtility.Logger;

public class UploadFile extends AsyncTask<Void, Integer, Boolean> {

    private final String mAlarmType;
    private final Context mContext;

    private final PendingAlarmTasks parent;
    /**
     * Null unless an upload returned a link; SendAlarm reads it through getUploadURI.
     */
    private String UploadURI;


    //  ----------------------------------------------------------------------------------
    //      Constructor & Destructor.
    //  ----------------------------------------------------------------------------------
    public UploadFile(PendingAlarmTasks parent) {
        this.parent = parent;
        mContext = parent.getContext();
        mAlarmType = parent.getAlarmType();
    }


    //  ----------------------------------------------------------------------------------
    //      Parent Overrides
    //  ----------------------------------------------------------------------------------
    @Override
    protected Boolean doInBackground(Void... v) {
        PhoneUtils phoneUtils = new PhoneUtils(mContext);

        // The audio flag is checked first, so a recorded panic always uploads audio.
        if(     parent.isAudioRecorded()
                || mAlarmType.contentEquals(CommunicationDataTypes.ALARM_TYPE_AUDIO)
                                                                                                    ) {

            String sUploadURI = uploadFile(phoneUtils.getAudioFilePath());
            if(sUploadURI != null) {
                Logger.LogDebug("Audio Upload was successful!");
                UploadURI = sUploadURI;
                return true;
            } else {
                Logger.LogError("Audio Upload was unsuccessful!");
                PendingAlarmTasks.CreateNotification(mContext, "Audio Upload Failed!");

                return false;
            }

        } else if (mAlarmType.contentEquals(CommunicationDataTypes.ALARM_TYPE_VIDEO)) {

            String sUploadVideoURI;
            // From Android Q the capture is read through the content Uri kept in
            // PhoneUtils.LastVideoPath; older versions use a file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                sUploadVideoURI = uploadFileUri(PhoneUtils.LastVideoPath);
            else
                sUploadVideoURI = uploadFile(phoneUtils.getVideoFilePath());

            if(sUploadVideoURI != null) {
                Logger.LogDebug("Video Upload was successful!");
                UploadURI = sUploadVideoURI;
                return true;
            } else {
                Logger.LogError("Video Upload was unsuccessful!");
                PendingAlarmTasks.CreateNotification(mContext, "Video Upload Failed!");

                return false;
            }

        } else if(mAlarmType.contentEquals(CommunicationDataTypes.ALARM_TYPE_PHOTO)) {

            String sUploadImageURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                sUploadImageURI = uploadFileUri(PhoneUtils.LastPhotoPath);
            else
                sUploadImageURI = uploadFile(phoneUtils.getPhotoFilePath());

            if(sUploadImageURI != null) {
                Logger.LogDebug("Photo Upload was successful!");
                UploadURI = sUploadImageURI;
                return true;
            } else {
                Logger.LogError("Photo Upload was unsuccessful!");
                PendingAlarmTasks.CreateNotification(mContext, "Photo Upload Failed!");
            }

        }
        // Reached for a failed photo upload and for alarm types with no media; no notification is
        // posted in the latter case.
        return false;
    }

    private String uploadFileUri(Uri LastFilePath) {
        Logger.LogInfo("Uploading File...");

        // Shares the alarm notification ID, so this progress bar is replaced by a failure
        // notification or removed by a successful send.
        PendingAlarmTasks.CreateNotificationWithProgress(mContext, "Uploading File. Please Wait...");

        // A null return is treated by the caller as a failed upload.
        return ComController.UploadFileUri(mContext, LastFilePath);
    }

    private String uploadFile(String FilePath) {
        Logger.LogInfo("Uploading File...");

        PendingAlarmTasks.CreateNotificationWithProgress(mContext, "Uploading File. Please Wait...");

        return ComController.UploadFile(mContext, FilePath);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs only if the task was not cancelled, and regardless of success, so an alarm still
        // goes out without media after a failed upload.
        parent.UploadTaskComplete();
    }


    //  ----------------------------------------------------------------------------------
    //      Getters
    //  ----------------------------------------------------------------------------------
    public String getUploadURI() {
        return UploadURI;
    }
}
