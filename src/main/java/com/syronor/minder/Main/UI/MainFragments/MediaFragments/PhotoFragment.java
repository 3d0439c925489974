/*
 * Runs the photo-alert screen. onCreateView wires a back button, a capture button and a severity
 * radio group, and starts the send button disabled. The capture button's listener is given
 * REQUEST_IMAGE_CAPTURE. When onActivityResult gets that code with RESULT_OK, it swaps the capture
 * button's background to the captured icon and enables the send button, binding it to a
 * SendAlarmOnClickListener. The fields filled in onCreateView are shared with onActivityResult, so
 * sending can be enabled only after the view was built while an activity was attached.
 */
package com.syronor.minder.Main.UI.MainFragments.MediaFragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.syronor.minder.Main.UI.AlarmActivities.Listeners.TakePhotoOnClickListener;
import com.syronor.minder.Main.UI.Listeners.CloseMediaOnClickListener;
import com.syronor.minder.Main.UI.MainFragments.Listeners.SendAlarmOnClickListener;
import com.syronor.minder.R;

public class PhotoFragment extends Fragment {
    /**
     * onActivityResult matches incoming results against this code, which is also handed to the
     * capture listener.
     */
    public final static int REQUEST_IMAGE_CAPTURE = 100;
    private Activity baseContext;
    private Button capturePhoto;
    private RadioGroup severityGroup;
    private ImageButton sendAlert;

    public PhotoFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);

        baseContext = getActivity();
        // When no activity is attached, no listener is set and every field stays null, so a later
        // result changes nothing.
        if (baseContext != null) {
            Button back = view.findViewById(R.id.photo_back_to_media_button);
            back.setOnClickListener(new CloseMediaOnClickListener(baseContext));

            capturePhoto = view.findViewById(R.id.photo_capture_button);
            capturePhoto.setOnClickListener(new TakePhotoOnClickListener(baseContext, REQUEST_IMAGE_CAPTURE));

            severityGroup = view.findViewById(R.id.photo_radio_group_severity);
            sendAlert = view.findViewById(R.id.send_photo_alert);
            // The send button stays disabled until a successful capture result arrives.
            sendAlert.setEnabled(false);
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PhotoFragment.REQUEST_IMAGE_CAPTURE) {
            if(resultCode == Activity.RESULT_OK) {

                try{
                    // Any field is still null if onCreateView ran without an activity.
                    if(capturePhoto != null && sendAlert != null && severityGroup != null && baseContext != null){
                        capturePhoto.setBackground(ContextCompat.getDrawable(baseContext, R.drawable.ic_alert_photo_captured));
                        sendAlert.setEnabled(true);

                        // A new listener replaces the old one on every successful capture; it gets
                        // the radio group itself rather than a selected value.
                        sendAlert.setOnClickListener(new SendAlarmOnClickListener (baseContext, "Photo Alarm", baseContext.getString(R.string.dialog_photo_message), severityGroup));
                    }
                }
                catch (Exception ex){
                }
            }
        }
    }
}
