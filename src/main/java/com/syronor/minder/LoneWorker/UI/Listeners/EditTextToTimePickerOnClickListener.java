/*
 * Opens a date picker on today's date, with a custom title, when a time field is tapped. The
 * chosen date goes to DatePickerListener with the extend flag false, which writes it into the
 * tapped EditText and then asks for the time. If the fragment has no context, no dialog opens.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;
import com.syronor.minder.R;

import java.util.Calendar;

public class EditTextToTimePickerOnClickListener implements View.OnClickListener
{
    private final LWJobsFragment Caller;
    private final EditText CallingTextView;
    
    public EditTextToTimePickerOnClickListener( LWJobsFragment lwJobsFragment, EditText callingTextView ) {
    	this.Caller = lwJobsFragment;
    	this.CallingTextView = callingTextView;
    }

    @Override
    public void onClick( View v ) {
        Context context = Caller.getContext();
        if( context != null ){
            DatePickerDialog dpd = new DatePickerDialog( context,
                                                         new DatePickerListener( Caller, CallingTextView, false ),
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
