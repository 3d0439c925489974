/*
 * Carries a login result, a success flag and an error message, both stored as given.
 */
package com.syronor.minder.Utilities.Connection.Model;

public class LoginModel {
    @SuppressWarnings("unused")
    public String Error;
    @SuppressWarnings("unused")
    public boolean Success;

    public LoginModel(boolean success, String errorMessage) {
        this.Success = success;
        this.Error = errorMessage;
    }
}
