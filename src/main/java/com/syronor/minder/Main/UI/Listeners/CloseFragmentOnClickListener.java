/*
 * Finishes the calling activity on click; a null caller makes the click do nothing, and a caller
 * that is not an Activity throws on the cast.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class CloseFragmentOnClickListener implements View.OnClickListener
{
    private final Context Caller;

    public CloseFragmentOnClickListener(Context caller)
    {
        Caller = caller;
    }

    @Override
    public void onClick(View view)
    {
        if (Caller != null)
        {
            Activity activity = (Activity) Caller;
            activity.finish();
        }
    }
}
