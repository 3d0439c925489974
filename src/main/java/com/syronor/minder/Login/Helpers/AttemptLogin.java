package com.syronor.minder.Login.Helpers;

import com.syronor.minder.Login.Helpers.Tasks.AuthenticationTask;
import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.utilities.loggerUtility.Logger;

/**
 * Validates the text read from the login screen and, if it passes, starts authentication in the
 * background.
 */
public class AttemptLogin {

    private final LoginMainUI UI;
    private final String ServerAddress;

    private final String UserName;
    private final String Password;

    public static final int PasswordValidationFailure = 1;
    public static final int UserNameValidationFailure = 2;
    private static final int Success = 0;

    /**
     * The three fields are read once here, so edits made after construction are not seen by
     * TryLogin.
     */
    public AttemptLogin(LoginMainUI UI) {
        this.UI = UI;
        this.ServerAddress = UI.ServerView.getText().toString();
        this.UserName = UI.EmailView.getText().toString();
        this.Password = UI.PasswordView.getText().toString();
    }

    /**
     * Returns 0 once authentication has started, 1 for an empty password, 2 for an empty user
     * name. The password is checked first, so both empty gives 1. A return of 0 does not mean the
     * login succeeded; AuthenticationTask reports the result on screen.
     */
    public int TryLogin() {

        // Check for validate of Password.
        if (!isPasswordValid(Password)) {
            Logger.LogWarning("Password Validation Failed.");
            return PasswordValidationFailure;
        }
        // Check for validate of Email address.
        else if (!isUserNameValid(UserName)) {
            Logger.LogWarning("Email Validation Failed.");
            return UserNameValidationFailure;
        } else {
            //Show progressView bar.
            UI.showProgress(true);

            AuthenticationTask authenticationTask = new AuthenticationTask(UI, this.ServerAddress, this.UserName, this.Password);
            authenticationTask.execute();

            UI.CancelFingerPrintSensor();

            return Success;
        }
    }

    /**
     * Check if password is valid or not
     * @param Password password
     * @return true for valid and false for invalid
     */
    private boolean isPasswordValid(String Password) {
        // Only emptiness is rejected, so a password of spaces passes.
        return !Password.isEmpty();
    }

    /**
     * Check if email address is valid or not
     * @param UserName email address
     * @return true for valid and false for invalid
     */
    private boolean isUserNameValid(String UserName) {
        return !UserName.isEmpty();
    }
}
