/*
 * Opens the main container activity on a given page by passing the page number fixed at
 * construction as an extra under the container's CURRENT_FRAGMENT key.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.syronor.minder.Main.UI.MinderMainContainerUI;

public class MinderMainPagerListener implements View.OnClickListener
{
    private final Activity Caller;
    private final int FragmentPageNumber;

    public MinderMainPagerListener(Activity context, int fragmentNumber)
    {
        Caller = context;
        FragmentPageNumber = fragmentNumber;
    }

    @Override
    public void onClick(View view)
    {
        Intent MinderMainIntent = new Intent(Caller, MinderMainContainerUI.class);
        // The number is passed on as given, and the receiving activity decides how to read it.
        MinderMainIntent.putExtra(MinderMainContainerUI.CURRENT_FRAGMENT, FragmentPageNumber);
        Caller.startActivity(MinderMainIntent);
    }
}
