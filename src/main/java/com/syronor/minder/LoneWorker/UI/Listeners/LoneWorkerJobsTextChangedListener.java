/*
 * Watches an edit field of the jobs fragment and, as soon as its text actually changes, hides the
 * Complete button and reveals the Update button; it never switches them back.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;

public class LoneWorkerJobsTextChangedListener implements TextWatcher {

    // <editor-fold desc="Private Properties">
    private final LWJobsFragment caller;
    private String CurrentText = "";
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public LoneWorkerJobsTextChangedListener(LWJobsFragment caller)
    {
        this.caller = caller;
    }
    //</editor-fold>

    //<editor-fold desc="Public Methods">
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // Snapshots the text before each edit so afterTextChanged can tell a real change from one
        // that leaves it the same, such as replacing "abc" with "abc".
        CurrentText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if(caller != null)
        {
            if(!CurrentText.contentEquals(s))
            {
                caller.UpdateButtonLayout.setVisibility(View.VISIBLE);
                caller.UpdateButton.setVisibility(View.VISIBLE);
                caller.CompleteButton.setVisibility(View.GONE);
                caller.CompleteButtonLayout.setVisibility(View.GONE);
            }
        }
    }
    //</editor-fold>
}
