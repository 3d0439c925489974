/*
 * Shows the outcome of sending an alert. The title and a success flag come from intent extras, and
 * a failure swaps in the fail icon. The screen closes itself after 2.5 seconds, or when the close
 * button is tapped.
 */
package com.syronor.minder.Main.UI;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syronor.minder.Main.UI.Listeners.CloseFragmentOnClickListener;
import com.syronor.minder.R;
import com.syronor.utilities.loggerUtility.Logger;

public class SendAlertResultActivity extends AppCompatActivity {

    public static final String ALERT_MESSAGE_TITLE = "ALERT_MESSAGE_TITLE";
    public static final String IS_RESULT_SUCCESSFUL = "IS_RESULT_SUCCESSFUL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_alert_result);

        // Defaults used when the intent has no extras: an empty title and a successful result.
        String title="";
        boolean isResultSuccessful = true;

        Bundle extras = getIntent().getExtras();

        if (extras!=null) {
            // If extras exist but lack the title key, getString returns null and the text view
            // shows nothing.
            title = extras.getString(ALERT_MESSAGE_TITLE);
            isResultSuccessful = extras.getBoolean(IS_RESULT_SUCCESSFUL,true);
        }

        TextView mAlarmSendingTextView = findViewById(R.id.result_alarm_textview);
        mAlarmSendingTextView.setText(title);

        // The success image is whatever the layout defines; only a failure changes it.
        if (!isResultSuccessful){
            ImageView mAlarmSendingImageView = findViewById(R.id.result_alarm_imageview);
            mAlarmSendingImageView.setImageResource(R.drawable.ic_alert_fail);
        }


        Button mMediaAlarmCloseButton = findViewById(R.id.result_alarm_close_button);
        mMediaAlarmCloseButton.setOnClickListener(new CloseFragmentOnClickListener(this));

        // Remove activity after 2.5 sec
        Thread thread = new Thread(() -> {
            try {
                // The delay runs on a separate thread so the UI thread is not blocked. If the
                // sleep is interrupted, the error is only logged and this thread does not call
                // finish().
                Thread.sleep(2500);
                finish();
            } catch (Exception ex) {
                Logger.LogError("Thread error: on closing send alarm result screen.",ex);
            }
        });
        thread.start();
    }
}
