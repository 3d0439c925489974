/*
 * Lets the user extend a job by choosing a new end. A tap opens a date picker on today's date that
 * writes into the fragment's ending-time field, and passes true as the extend flag so that
 * DatePickerListener and then TimePickerListener receive it. Nothing opens when the fragment is
 * null or has no context.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;
import com.syronor.minder.R;

import java.util.Calendar;

public class ExtendButtonOnClickListener implements View.OnClickListener
{
    private final LWJobsFragment Caller;

    public ExtendButtonOnClickListener( LWJobsFragment lwJobsFragment ) {
        this.Caller = lwJobsFragment;
    }

    @Override
    public void onClick( View v ) {
        if( Caller != null ){
            Context context = Caller.getContext();
            if( context != null ){
                DatePickerDialog dpd = new DatePickerDialog( context,
                                                             new DatePickerListener( Caller, Caller.LoneWorkerJobEndingTimeEditText, true ),
                                                             Calendar.getInstance().get( Calendar.YEAR ),
                                                             Calendar.getInstance().get( Calendar.MONTH ),
                                                             Calendar.getInstance().get( Calendar.DAY_OF_MONTH )
                );
                TextView tv = new TextView( context );
                tv.setText( R.string.PickTimeTitle );
                tv.setGravity( 4 );
                dpd.setCustomTitle( tv );
                dpd.show();
            }
        }
    }
}
