/*
 * On click, makes an edit text focusable, clears its error, focuses it and shows the soft
 * keyboard. It also installs an editor action listener that hides the keyboard again when editing
 * ends.
 */
package com.syronor.minder.Main.UI.Listeners;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextFocusOnClickListener implements View.OnClickListener
{
    private final EditText EditText;
    private final Context Caller;

    public EditTextFocusOnClickListener(Context caller, EditText editText)
    {
        this.Caller = caller;
        this.EditText = editText;
    }

    @Override
    public void onClick(View view)
    {
        EditText.setFocusableInTouchMode(true);
        EditText.setError(null);
        EditText.requestFocus();

        // A new listener is set on every click and replaces the earlier one. Because && binds
        // before ||, the keyboard is hidden on the Done action or on a numpad Enter key event.
        EditText.setOnEditorActionListener((v, actionId, event) ->
        {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || actionId == EditorInfo.IME_ACTION_DONE)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) Caller.getSystemService(Activity.INPUT_METHOD_SERVICE);
                View currentFocus = ((Activity) Caller).getCurrentFocus();
                if (currentFocus != null)
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            // Returning false leaves the action unconsumed, so the default handling still runs
            // after the keyboard is hidden.
            return false;
        });
        InputMethodManager inputMethodManager = (InputMethodManager) Caller.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(EditText, InputMethodManager.SHOW_IMPLICIT);
    }
}
