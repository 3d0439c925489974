/*
 * Carries the email, password and invitation identifier for a user registration. All three fields
 * are public and mutable, and they are stored as passed without checks.
 */
package com.syronor.minder.Utilities.Connection.Model;

public class UserRegistrationModel {
    @SuppressWarnings("unused")
    public String Email;
    @SuppressWarnings("unused")
    public String Password;
    @SuppressWarnings("unused")
    public String InvitationIdentifier;

    public UserRegistrationModel(String email, String password, String invitationIdentifier) {
        this.Email = email;
        this.Password = password;
        this.InvitationIdentifier = invitationIdentifier;
    }
}
