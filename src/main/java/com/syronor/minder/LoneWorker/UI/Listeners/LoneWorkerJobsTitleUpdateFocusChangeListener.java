/*
 * Tracks edits to the job title field between gaining and losing focus and chooses which of the
 * fragment's Update and Complete buttons to show. The text seen on focus gain is kept in a static
 * field, shared by all instances, and checked against the text on focus loss. A different title
 * hides Complete, reveals Update and stores the new title in Settings, while the same title brings
 * back an enabled, filled Complete button and stores the captured text.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Settings;

public class LoneWorkerJobsTitleUpdateFocusChangeListener implements View.OnFocusChangeListener {
    //<editor-fold desc="Private Properties">
    private final LWJobsFragment LWJobsFragment;
    private final EditText caller;
    /**
     * Being static, this holds the text from whichever instance last gained focus, and a focus
     * loss depends on an earlier gain having filled it.
     */
    private static String TextBeforeChange;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public LoneWorkerJobsTitleUpdateFocusChangeListener(LWJobsFragment lwJobsFragment, EditText textView) {
        this.LWJobsFragment = lwJobsFragment;
        this.caller = textView;
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods - View.OnFocusChangeListener interface">
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(LWJobsFragment != null) {
            if (hasFocus) {
                TextBeforeChange = caller.getText().toString();
            } else {
                if (LWJobsFragment.getContext() != null) {
                    // The check ignores case, so "Job" changed to "JOB" is treated as no edit and
                    // leaves Update hidden.
                    if (!TextBeforeChange.equalsIgnoreCase(caller.getText().toString())) {
                        LWJobsFragment.CompleteButton.setVisibility(View.GONE);
                        LWJobsFragment.CompleteButtonLayout.setVisibility(View.GONE);
                        LWJobsFragment.UpdateButtonLayout.setVisibility(View.VISIBLE);
                        LWJobsFragment.UpdateButton.setVisibility(View.VISIBLE);
                        new Settings(LWJobsFragment.getContext()).setLoneWorkerJobTitle(caller.getText().toString());
                    } else {
                        LWJobsFragment.CompleteButtonLayout.setVisibility(View.VISIBLE);
                        LWJobsFragment.CompleteButton.setVisibility(View.VISIBLE);
                        LWJobsFragment.CompleteButton.setBackground(ContextCompat.getDrawable(LWJobsFragment.getContext(), R.drawable.circle_filled_green_check_button));
                        LWJobsFragment.CompleteButton.setEnabled(true);
                        LWJobsFragment.UpdateButton.setVisibility(View.GONE);
                        LWJobsFragment.UpdateButtonLayout.setVisibility(View.GONE);
                        // Writes back the text captured on focus gain rather than the field's
                        // current text.
                        new Settings(LWJobsFragment.getContext()).setLoneWorkerJobTitle(TextBeforeChange);
                    }
                }
            }
        }
    }
    //</editor-fold>
}
