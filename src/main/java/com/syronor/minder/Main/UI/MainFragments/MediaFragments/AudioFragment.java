/*
 * Audio alarm screen with a back button, a capture button that starts the audio recording flow,
 * and a send button. The send button gets its alarm listener in onResume only after
 * audioLoadedCallback has run. From then on, each resume also shows the captured icon on the
 * capture button.
 */
package com.syronor.minder.Main.UI.MainFragments.MediaFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syronor.minder.Main.UI.Listeners.CloseMediaOnClickListener;
import com.syronor.minder.Main.UI.Listeners.OnLoadAudioCallback;
import com.syronor.minder.Main.UI.Listeners.RecordTypeButtonOnClickListener;
import com.syronor.minder.Main.UI.MainFragments.Listeners.SendAlarmOnClickListener;
import com.syronor.minder.R;

public class AudioFragment extends Fragment
{
    /**
     * Public, and set in onCreateView in the same branch as the callback, so whenever isLoaded is
     * true this button is set.
     */
    public Button audioRecord;
    private Context baseContext;
    /**
     * Becomes true only through audioLoadedCallback and is never reset in this class.
     */
    private boolean isLoaded = false;

    /**
     * Null until onCreateView runs with a context, so callers must wait for the view to exist.
     */
    public OnLoadAudioCallback audioLoadedCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //get view from current activity
        View root = inflater.inflate(R.layout.fragment_audio, container, false);
        baseContext = getContext();

        if (baseContext != null) {
            //assign onclick event for close event button
            Button btnFagmentCloseButton = root.findViewById(R.id.audio_back_to_media_button);
            btnFagmentCloseButton.setOnClickListener(new CloseMediaOnClickListener(baseContext));

            //find the audio record button & assign appropriate logic
            audioRecord = root.findViewById(R.id.audio_capture_button);
            audioRecord.setOnClickListener(new RecordTypeButtonOnClickListener(baseContext, RecordTypeButtonOnClickListener.RecordType.AUDIO));

            audioLoadedCallback = () -> isLoaded = true;
        }

        return root;
    }

    @Override
    public void onResume()
    {
        // Before the callback has run, resume leaves the icon and the send button untouched.
        if (isLoaded)
        {
            //get views -- severity radio group & send button
            if (getView() != null) {
                RadioGroup audioRadioGroupSeverity = getView().findViewById(R.id.audio_radio_group_severity);
                ImageButton btnSendAudioAlert = getView().findViewById(R.id.send_audio_alert);

                audioRecord.setBackground(ContextCompat.getDrawable(baseContext, R.drawable.ic_alert_audio_captured));
                // The severity is read from the radio group when the button is tapped, not now, so
                // a later change of choice still counts.
                btnSendAudioAlert.setOnClickListener(new SendAlarmOnClickListener(baseContext, "Audio Alarm", baseContext.getString(R.string.dialog_audio_message), audioRadioGroupSeverity));
            }
        }

        super.onResume();
    }
}
