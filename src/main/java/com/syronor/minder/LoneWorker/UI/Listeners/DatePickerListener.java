/*
 * Receives the picked date and writes it as day/month/year into the target text field. It then
 * opens a 24-hour time picker set to the current hour and minute, with a custom title, and hands
 * the same fragment, field and extend flag on to TimePickerListener.
 */
package com.syronor.minder.LoneWorker.UI.Listeners;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.syronor.minder.Main.UI.MainFragments.LWJobsFragment;
import com.syronor.minder.R;

import java.util.Calendar;
import java.util.Locale;

class DatePickerListener implements DatePickerDialog.OnDateSetListener
{
    private final LWJobsFragment Caller;
    private final EditText CallingTextView;
    /**
     * It is not read here, only passed on to TimePickerListener; it is true when the chain was
     * opened from the extend button.
     */
    private final boolean isCalledByExtend;
    
    public DatePickerListener(LWJobsFragment lwJobsFragment, EditText callingTextView, boolean isCalledByExtend ) {
    	Caller = lwJobsFragment;
    	CallingTextView = callingTextView;
    	this.isCalledByExtend = isCalledByExtend;
    }
    
    public void onDateSet( DatePicker view, int year, int month, int day ) {
        // DatePicker months count from 0, hence month + 1: day 5 with month index 2 gives "05/03/"
        // followed by the four-digit year.
        CallingTextView.setText( String.format(Locale.getDefault(), "%02d/%02d/%04d", day, month + 1, year ) );
        TimePickerDialog tpd = new TimePickerDialog( Caller.getContext(),
                                                     new TimePickerListener( Caller, CallingTextView, isCalledByExtend ),
                                                     Calendar.getInstance().get( Calendar.HOUR_OF_DAY ),
                                                     Calendar.getInstance().get( Calendar.MINUTE ),
                                                     true
        );
        TextView tv = new TextView( Caller.getContext() );
        tv.setText( R.string.PickTimeTitle );
        tv.setGravity( 4 );
        tpd.setCustomTitle( tv );
        tpd.show();
	}
}
