/*
 * Click listener that starts SplashCountdownActivity for an alarm, passing the type and message
 * given at construction and a severity read from the radio group at the moment of the click.
 */
package com.syronor.minder.Main.UI.MainFragments.Listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import com.syronor.minder.Main.UI.MainFragments.FragmentHelper.Converters;
import com.syronor.minder.Main.UI.SplashCountdownActivity;

public class SendAlarmOnClickListener implements View.OnClickListener{
    private final Context Caller;
    private final String AlarmType;
    private final String AlarmMessage;
    private final RadioGroup SeverityRadioGroup;

    public SendAlarmOnClickListener(Context context, String alarmType, String alarmMessage, RadioGroup severityRadioGroup) {
        Caller = context;
        AlarmType = alarmType;
        AlarmMessage = alarmMessage;
        SeverityRadioGroup = severityRadioGroup;
    }

    /**
     * The severity comes from the checked button's position among the group's children, passed
     * through Converters, so reordering the buttons in the layout changes which severity each one
     * sends.
     */
    @Override
    public void onClick(View v) {
        //convert severity group radio button into integer value
        final int severity = Converters.ConvertSeverity(SeverityRadioGroup.indexOfChild(SeverityRadioGroup.findViewById(SeverityRadioGroup.getCheckedRadioButtonId())));

        //send alarm like normal
        Intent intent = new Intent(Caller, SplashCountdownActivity.class);
        // The extras travel under the keys type, message and severity; whatever reads the intent
        // must use the same keys.
        intent.putExtra("type", AlarmType);
        intent.putExtra("message", AlarmMessage);
        intent.putExtra("severity", severity);
        Caller.startActivity(intent);
    }
}
