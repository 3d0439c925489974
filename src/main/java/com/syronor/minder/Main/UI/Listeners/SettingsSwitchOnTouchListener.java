/*
 * Consumes only move events, so a drag on the view is swallowed, while down, up and other actions
 * still reach the view's own handling.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class SettingsSwitchOnTouchListener implements View.OnTouchListener
{
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        int eventAction = event.getActionMasked();
        return eventAction == MotionEvent.ACTION_MOVE;
    }
}
