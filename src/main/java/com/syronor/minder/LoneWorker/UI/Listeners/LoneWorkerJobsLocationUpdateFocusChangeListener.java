/*
 * Tracks edits to the job location field across a focus change and switches the jobs fragment
 * between its Update and Complete buttons. Gaining focus stores the field's text in a static field
 * shared by every instance, and losing focus compares the current text with it. A changed text
 * hides Complete, shows Update and saves the new location in Settings, while an unchanged one
 * restores an enabled Complete button and saves the earlier text again.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Settings;

public class LoneWorkerJobsLocationUpdateFocusChangeListener implements View.OnFocusChangeListener {
    //<editor-fold desc="Private Properties">
    private final LWJobsFragment LoneWorkerJobs;
    private final EditText caller;
    /**
     * Static, so it holds whatever text the most recent focus gain of any instance captured, and a
     * loss of focus relies on a gain having set it first.
     */
    private static String TextBeforeChange;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public LoneWorkerJobsLocationUpdateFocusChangeListener(LWJobsFragment lwJobsFragment, EditText textView) {
        this.LoneWorkerJobs = lwJobsFragment;
        this.caller = textView;
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods - View.OnFocusChangeListener interface">
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(LoneWorkerJobs != null) {
            if (hasFocus) {
                TextBeforeChange = caller.getText().toString();
            } else {
                if (LoneWorkerJobs.getContext() != null) {
                    // Compared ignoring case, so an edit from "site a" to "Site A" counts as
                    // unchanged and takes the else branch.
                    if (!TextBeforeChange.equalsIgnoreCase(caller.getText().toString())) {
                        LoneWorkerJobs.CompleteButton.setVisibility(View.GONE);
                        LoneWorkerJobs.CompleteButtonLayout.setVisibility(View.GONE);
                        LoneWorkerJobs.UpdateButtonLayout.setVisibility(View.VISIBLE);
                        LoneWorkerJobs.UpdateButton.setVisibility(View.VISIBLE);
                        new Settings(LoneWorkerJobs.getContext()).setLoneWorkerJobLocation(caller.getText().toString());
                    } else {
                        LoneWorkerJobs.CompleteButtonLayout.setVisibility(View.VISIBLE);
                        LoneWorkerJobs.CompleteButton.setVisibility(View.VISIBLE);
                        LoneWorkerJobs.CompleteButton.setBackground(ContextCompat.getDrawable(LoneWorkerJobs.getContext(), R.drawable.circle_filled_green_check_button));
                        LoneWorkerJobs.CompleteButton.setEnabled(true);
                        LoneWorkerJobs.UpdateButtonLayout.setVisibility(View.GONE);
                        LoneWorkerJobs.UpdateButton.setVisibility(View.GONE);
                        new Settings(LoneWorkerJobs.getContext()).setLoneWorkerJobLocation(TextBeforeChange);
                    }
                }
            }
        }
    }
    //</editor-fold>
}
