/*
 * Receives the time picked in a dialog for a field of the jobs fragment, appends it to that field
 * and, when the pick extends the job's ending time, reopens the job for editing with Update as the
 * only active action.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;
import com.syronor.minder.R;

import java.util.Locale;

class TimePickerListener implements TimePickerDialog.OnTimeSetListener {

    //<editor-fold desc="Private Properties">
    private final boolean isCalledByExtend;
    private final LWJobsFragment Caller;
    private final EditText CallingTextView;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public TimePickerListener(LWJobsFragment caller, EditText textView, boolean calledByExtend)
    {
        this.Caller = caller;
        this.CallingTextView = textView;
        this.isCalledByExtend = calledByExtend;
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods - Method inherited from TimePickerDialog.OnTimeSetListener">
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        if(Caller.getContext() !=null)
        {
            // Appends rather than replaces: a field holding "X" with 9 h and 5 min picked becomes
            // "X 09:05", the format padding each part to two digits.
            CallingTextView.setText(String.format(Locale.getDefault(), CallingTextView.getText() + " %02d:%02d", hourOfDay, minute));
            CallingTextView.setError(null);
            // Clearing focus also ends editing of the field, which can fire any focus listener
            // attached to it.
            CallingTextView.clearFocus();

            // View equality is identity, so this holds only when the dialog was opened for the
            // fragment's own ending time field.
            if(CallingTextView.equals(Caller.LoneWorkerJobEndingTimeEditText) && isCalledByExtend)
            {
                Caller.LoneWorkerJobTitleEditText.setEnabled(true);
                Caller.LoneWorkerJobLocation.setEnabled(true);
                Caller.CompleteButton.setBackground(ContextCompat.getDrawable(Caller.getContext(), R.drawable.circle_empty_green_check_button));
                Caller.CompleteButton.setEnabled(false);
                Caller.UpdateButtonLayout.setVisibility(View.VISIBLE);
                Caller.UpdateButton.setVisibility(View.VISIBLE);
                Caller.UpdateButton.setBackground(ContextCompat.getDrawable(Caller.getContext(), R.drawable.circle_play_fiiled_green_button));
                Caller.UpdateButton.setEnabled(true);
            }
        }
    }
    //</editor-fold>
}
