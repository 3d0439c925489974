/*
 * Sign-in button handler that runs one login attempt against the login screen and maps its two
 * validation-failure results back onto the matching input field.
 */
package com.syronor.minder.Login.UI.Listeners;

import android.view.View;

import com.syronor.minder.Login.Helpers.AttemptLogin;
import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.R;

public class EmailSignInOnClickListener implements View.OnClickListener {
    private final LoginMainUI UI;

    public EmailSignInOnClickListener(LoginMainUI ui) {
        this.UI = ui;
    }

    @Override
    public void onClick(View v) {
        //Clear any errors for the UI
        UI.PasswordView.setError(null);
        UI.EmailView.setError(null);
        // A fresh AttemptLogin is built on each click; any other result matches no case and leaves
        // the screen as it is here.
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
    }
}
