/*
 * Editor action handler for the password field that lets the keyboard's submit action run the same
 * login attempt and field-error mapping as the sign-in button.
 */
package com.syronor.minder.Login.UI.Listeners;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.syronor.minder.Login.Helpers.AttemptLogin;
import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.R;

public class PasswordOnEditorActionListener implements TextView.OnEditorActionListener {
    private final LoginMainUI UI;

    public PasswordOnEditorActionListener(LoginMainUI ui) {
        UI = ui;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Reacts only to the custom login action id or IME_NULL, which Enter on a hardware
        // keyboard produces; other actions return false and keep their default handling.
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
            var result = new AttemptLogin(UI).TryLogin();
            switch (result) {
                case AttemptLogin.PasswordValidationFailure: // wrong password
                    UI.ShowLoginScreen();
                    UI.PasswordView.setError(UI.getString(R.string.InvalidPassword));
                    UI.PasswordView.requestFocus();
                    break;
                case AttemptLogin.UserNameValidationFailure: // wrong email
                    UI.ShowLoginScreen();
                    UI.EmailView.setError(UI.getString(R.string.InvalidEmail));
                    UI.EmailView.requestFocus();
                    break;

            }
            // True marks the action as consumed whatever the login result was.
            return true;
        }
        return false;
    }
}
