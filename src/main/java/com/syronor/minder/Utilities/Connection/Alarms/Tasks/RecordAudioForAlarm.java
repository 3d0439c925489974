/*
 * Records panic audio on a background thread for the duration set in settings, then starts the
 * parent's upload, which sends this recording because the parent's audio flag is set. Always
 * reports true.
 */
package com.syronor.minder.Utilities.Connection.Alarms.Tasks;

import android.os.AsyncTask;

import com.syronor.minder.Utilities.AudioLibrary.AudioRecordingThread;
import com.syronor.minder.Utilities.PhoneUtils;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;

class RecordAudioForAlarm extends AsyncTask<Void, Void, Boolean> {
    private final PendingAlarmTasks parent;

    public RecordAudioForAlarm(PendingAlarmTasks parent) {
        this.parent = parent;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Logger.LogInfo("Started audio recording...");

        PhoneUtils phoneUtils = new PhoneUtils(parent.getContext());

        AudioRecordingThread recordingThread = new AudioRecordingThread(phoneUtils.getAudioFilePath(),null);
        recordingThread.start();

        try {
            synchronized (this) {
                // The setting is in seconds, so 30 becomes 30000 ms; an interrupt, as from
                // cancel(true), ends the wait early and the recording still stops.
                this.wait(new Settings(parent.getContext()).getPanicAudioRecordingDuration() * 1000L);
            }
        } catch (Exception e) {
            Logger.LogError("Exception During Audio Recording: " + e.getMessage());
        }

        recordingThread.stopRecording();

        Logger.LogInfo("Finished audio recording!");

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        synchronized (this) {
            try {
                // Runs on the UI thread and pauses it for up to a second before the upload starts.
                this.wait(1000L);
            } catch (InterruptedException e) {
            }
        }

        parent.startUpload();
    }
}
