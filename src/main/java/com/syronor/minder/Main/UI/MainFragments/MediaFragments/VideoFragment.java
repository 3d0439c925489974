/*
 * Runs the video-alert screen. onCreateView wires a back button, a capture button and a severity
 * radio group, and starts the send button disabled. When onActivityResult receives
 * REQUEST_VIDEO_CAPTURE with RESULT_OK, it marks the capture button with the captured icon and
 * enables sending through a SendAlarmOnClickListener. The fields set during view creation are
 * shared with that result handler. Unlike the photo screen's capture listener, the video capture
 * listener is built without a request code argument.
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

import com.syronor.minder.Main.UI.AlarmActivities.Listeners.TakeVideoOnClickListener;
import com.syronor.minder.Main.UI.Listeners.CloseMediaOnClickListener;
import com.syronor.minder.Main.UI.MainFragments.Listeners.SendAlarmOnClickListener;
import com.syronor.minder.R;

public class VideoFragment extends Fragment {
    /**
     * Only results carrying this code enable sending. The capture listener asks for its result
     * under this code.
     */
    public final static int REQUEST_VIDEO_CAPTURE = 150;
    private Activity baseContext;
    private Button captureVideo;
    private ImageButton sendAlert;
    private RadioGroup severityGroup;

    public VideoFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        baseContext = getActivity();
        // Without an attached activity nothing is wired and every field stays null, which the
        // check in onActivityResult relies on.
        if (baseContext != null) {
            Button back = view.findViewById(R.id.video_back_to_media_button);
            back.setOnClickListener(new CloseMediaOnClickListener(baseContext));

            captureVideo = view.findViewById(R.id.video_capture_button);

            captureVideo.setOnClickListener(new TakeVideoOnClickListener(baseContext));

            severityGroup = view.findViewById(R.id.video_radio_group_severity);
            sendAlert = view.findViewById(R.id.send_video_alert);
            // Sending is possible only after a captured video is reported.
            sendAlert.setEnabled(false);

        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VideoFragment.REQUEST_VIDEO_CAPTURE) {
            if(resultCode == Activity.RESULT_OK) {

                // Any field is null when the view was created without an activity, so the result
                // is then ignored.
                if(captureVideo != null && sendAlert != null && severityGroup != null && baseContext != null){
                    captureVideo.setBackground(ContextCompat.getDrawable(baseContext, R.drawable.ic_alert_video_captured));
                    sendAlert.setEnabled(true);

                    // Each successful capture rebinds the send button, passing the radio group
                    // itself rather than a chosen value.
                    sendAlert.setOnClickListener(new SendAlarmOnClickListener (baseContext, "Video Alarm", baseContext.getString(R.string.dialog_video_message), severityGroup));
                }
            }
        }
    }
}
