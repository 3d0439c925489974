/*
 * Places a voice call to the number from settings after an alarm is sent, turning the call volume
 * down for its duration. A call-state listener waits for the call to go off-hook and then back to
 * idle; at that point it raises the volume back, wakes the parent's waiter through
 * NotifyUponComplete and unregisters itself.
 */
package com.syronor.minder.Utilities.Connection.Alarms.Tasks;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;

public class PhoneCall {
    private final PendingAlarmTasks parent;
    /**
     * Set when the call goes off-hook; an idle state reported before that is ignored, so only the
     * end of a placed call restores the volume and notifies.
     */
    private boolean Ringing;

    //  ----------------------------------------------------------------------------------
    //      Constructor
    //  ----------------------------------------------------------------------------------
    public PhoneCall(PendingAlarmTasks parent) {
        this.parent = parent;
        this.Ringing = false;
    }

    //  ----------------------------------------------------------------------------------
    //      Methods
    //  ----------------------------------------------------------------------------------
    public void StartPhoneCall() {
        Settings settings = new Settings(parent.getContext());
        String mPhoneNumber = settings.getPhoneCallNumber();

        String mDial = "tel:" + mPhoneNumber;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(mDial));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
        parent.getContext().startActivity(intent);

        Logger.LogInfo("Calling phone number...");

        // Listen for phone state
        final TelephonyManager telephonyManager = (TelephonyManager) parent.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        final AudioManager audioManager = (AudioManager) parent.getContext().getSystemService(Context.AUDIO_SERVICE);

        // Save the current volume
        final int CurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        // Lowers one step at a time until a step no longer reduces the volume. Example: from 2,
        // lastVolume becomes 2 and the volume 1, then 1 and 0, then 0 and 0, and 0 > 0 ends the
        // loop.
        int lastVolume = 300; // Set to 300 (nonzero and greater than max volume)
        while (lastVolume > audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)) {
            lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, 0);
        }

        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                switch (state) {

                    case TelephonyManager.CALL_STATE_IDLE: {
                        if (Ringing) {
                            Logger.LogInfo("Phone call terminated.");

                            // At the end of the call restore the volume
                            while (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < CurrentVolume)
                                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, 0);

                            // CurrentVolume is the level saved before lowering, so the loop above
                            // returns the stream to where it was before the call.
                            parent.NotifyUponComplete();

                            Ringing = false;
                            // Unregistering keeps later state changes from running this block
                            // again.
                            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                        }
                    } break;

                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        Logger.LogInfo("Calling Number: " + incomingNumber);
                        Ringing = true;
                    } break;

                }

            }
        }, PhoneStateListener.LISTEN_CALL_STATE);

    }
}
