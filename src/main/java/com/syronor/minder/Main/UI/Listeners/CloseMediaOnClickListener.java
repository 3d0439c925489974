/*
 * Pops the top entry off the calling activity's fragment back stack, undoing the last transaction
 * added to it, such as a media fragment shown by the media-type listeners.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class CloseMediaOnClickListener implements View.OnClickListener
{
    private final Context Caller;

    public CloseMediaOnClickListener(Context caller)
    {
        Caller = caller;
    }

    @Override
    public void onClick(View view)
    {
        if (Caller != null)
        {
            FragmentActivity fragmentActivity = (FragmentActivity) Caller;
            // The pop is asynchronous, and on an empty back stack nothing changes.
            fragmentActivity.getSupportFragmentManager().popBackStack();
        }
    }
}
