/*
 * Background task that builds the event from the parent's type, severity, message and GPS fix,
 * attaches the uploaded media link where one fits, and sends it through ComController. On the UI
 * thread it then either opens the result screen and starts a phone call or wakes the parent's
 * waiter, or shows a failure toast and notification. As an AsyncTask it can run once;
 * PendingAlarmTasks starts it after the upload has completed.
 */
package com.syronor.minder.Utilities.Connection.Alarms.Tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syronor.minder.Main.UI.SendAlertResultActivity;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Alarms.DataTypes.CommunicationDataTypes;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.Utilities.Connection.Model.EventModel.EventModel;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.loggerUtility.Logger;

class SendAlarm extends AsyncTask<Void,Void,Boolean> {
    //  ----------------------------------------------------------------------------------
    //      Member Variables
    //  ----------------------------------------------------------------------------------
    private final PendingAlarmTasks parent;
    /**
     * Set only in onPostExecute after a successful send, so it reads false while the task is still
     * running.
     */
    private boolean AlarmSendSuccessfully;
    /**
     * Captured in doInBackground for use in onPostExecute.
     */
    private Context mContext;


    //  ----------------------------------------------------------------------------------
    //      Constructor
    //  ----------------------------------------------------------------------------------
    public SendAlarm(PendingAlarmTasks parent) {
        this.parent = parent;
        AlarmSendSuccessfully = false;
    }


    //  ----------------------------------------------------------------------------------
    //      Parent Overrides
    //  ----------------------------------------------------------------------------------
    @Override
    protected Boolean doInBackground(Void... voids) {
        mContext = parent.getContext();
        String mAlarmType = parent.getAlarmType();
        int mAlarmSeverity = parent.getAlarmSeverity();
        String mAlarmMessage = parent.getAlarmMessage();
        // Null when no upload ran or it failed; the event is then sent without media.
        String mUploadURI = parent.getUploadTask().getUploadURI();
        Settings settings = new Settings(mContext);

        boolean success = false;

        try {
            synchronized (this) {
                this.wait(500L);
            }

            // A key missing from the Bundle reads as 0.0, so the location text is like
            // "51.5,-0.12,8.0", or "0.0,0.0,0.0" without a fix; a null Bundle throws into the
            // catch.
            Bundle locationData = parent.getGps().getData();

            // Severity is used as an ordinal: 0 picks the first NotificationSeverity constant, and
            // a value outside the enum's range throws, which the catch reports as a failed send.
            EventModel event = new EventModel(  settings.getSite().ID,
                    settings.getDeviceID(),
                    mAlarmType, mAlarmMessage,
                    mAlarmType, NotificationSeverity.values()[mAlarmSeverity],
                    locationData.getDouble("Latitude") + "," + locationData.getDouble("Longitude") + "," + locationData.getFloat("Accuracy")
            );

            // Audio is attached when it was recorded for this panic, or for an audio alarm, and
            // only when an upload URI exists.
            if(     (parent.isAudioRecorded() || mAlarmType.equals(CommunicationDataTypes.ALARM_TYPE_AUDIO))
                    && mUploadURI != null                                          ) {

                event.addAudioData(mUploadURI);

            } else if (mAlarmType.equals(CommunicationDataTypes.ALARM_TYPE_VIDEO)
                    && mUploadURI != null ) {

                event.addVideoData(mUploadURI);

            } else if(mAlarmType.equals(CommunicationDataTypes.ALARM_TYPE_PHOTO)
                    && mUploadURI != null ) {

                event.addImageData(mUploadURI);

            }

            Logger.LogInfo("Sending alarm to server...");

            String result = ComController.SendEvent(mContext, event);

            // Only the exact string "true" counts as sent, and a null result throws into the
            // catch; on success the shared upload or failure notification is removed.
            if(result.equals("true")) {
                Logger.LogInfo("Alarm was successfully sent!");
                success = true;

                PendingAlarmTasks.DeleteNotification(mContext);
            } else {
                Logger.LogError("Alarm was not sent! Error Code: " + result);
                PendingAlarmTasks.CreateNotification( mContext, "Sending Failed!" );
            }

        } catch (Exception e) {
            Logger.LogError("Alarm was not sent! Exception Occurred! Error Code: " + e.getMessage(), e);
            PendingAlarmTasks.CreateNotification( mContext, "Sending Failed!" );
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if(success) {
            // Note: Opening a side screen to notify of sending an alarm:

            String message = mContext.getString(R.string.toast_alarm_successful);
            // Safe and well alarms show their own confirmation text in place of the general one.
            if(parent.getAlarmType().contentEquals(CommunicationDataTypes.ALARM_TYPE_SAFE_AND_WELL))
                message = mContext.getResources().getString(R.string.SafeNWellText);

            Intent intent = new Intent(mContext, SendAlertResultActivity.class);
            intent.putExtra("ALERT_MESSAGE_TITLE", message);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);


            AlarmSendSuccessfully = true;

            Settings settings = new Settings(mContext);

            // A call is placed only for the three panic types with calls enabled; PhoneCall then
            // notifies the parent when the call ends, otherwise the parent is notified here.
            if(settings.getPhoneCallEnabled() && ((parent.getAlarmType().contentEquals(CommunicationDataTypes.ALARM_TYPE_PANIC))
                    || parent.getAlarmType().contentEquals(CommunicationDataTypes.ALARM_TYPE_LoneWorker_PANIC)
                    || parent.getAlarmType().contentEquals(CommunicationDataTypes.ALARM_TYPE_Button_PANIC))) {

                parent.getPhoneCall().StartPhoneCall();
            } else {
                parent.NotifyUponComplete();
            }

        } else {
            Toast toast = Toast.makeText(mContext, R.string.toast_failed_to_reach_server, Toast.LENGTH_LONG);
            //  Text toasts have no view on newer Android versions:
            if(toast.getView() != null) {
                // Where a view exists, its first child is the text view, enlarged to 25 sp.
                TextView v = (TextView)((LinearLayout) toast.getView()).getChildAt(0);
                v.setTextSize(25);
            }
            toast.show();

            // This failure path does not call NotifyUponComplete.
            PendingAlarmTasks.CreateNotification(mContext, "Sending Failed!");
        }

        // GPS is released on both paths once the result is handled.
        parent.getGps().cleanUp();
    }


    //  ----------------------------------------------------------------------------------
    //      Getter & Setter
    //  ----------------------------------------------------------------------------------
    public boolean isAlarmSendSuccessfully() {
        return AlarmSendSuccessfully;
    }
}
