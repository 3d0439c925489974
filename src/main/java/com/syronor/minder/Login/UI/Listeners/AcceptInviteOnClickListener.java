/*
 * Click handler that opens the invitation-acceptance screen from the given activity and then
 * closes that activity.
 */
package com.syronor.minder.Login.UI.Listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.syronor.minder.Login.UI.AcceptInviteUI;

public class AcceptInviteOnClickListener implements View.OnClickListener {
    private final Activity activity;

    public AcceptInviteOnClickListener(Activity loginMainUI) {
        this.activity = loginMainUI;
    }

    @Override
    public void onClick(View v) {
        var intent = new Intent(activity, AcceptInviteUI.class);
        activity.startActivity(intent);
        // Finishing the launching activity means Back from the new screen does not return to it.
        activity.finish();
    }
}
