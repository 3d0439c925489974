/*
 * Registration screen that sets a password for an email address and invitation id handed in by the
 * launching intent, then sends them to the server. The register button runs client-side checks in
 * a fixed order and stops at the first failure, showing its message in red in the error text. When
 * all checks pass, a background task serializes the details to JSON and calls the server; on
 * success it returns to the login screen, and in every branch it opens a result screen with a
 * message and a success flag. Back clears field focus before it navigates to the login screen.
 */
package com.syronor.minder.Login.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.syronor.minder.Main.UI.SendAlertResultActivity;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.API.APIResponse;
import com.syronor.minder.Utilities.Connection.Model.UserRegistrationModel;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.gson.Gson;

import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class RegisterUI extends AppCompatActivity {

    private String ServerURL = "";
    private String InvitationUUID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_ui);

        var email_register = (EditText) findViewById(R.id.register_email);
        // Disabled so the address cannot be edited here; it is filled only from the launch extras.
        email_register.setEnabled(false);
        var password_register = (EditText) findViewById(R.id.register_password);
        var repeat_password_register = (EditText) findViewById(R.id.register_repeat_password);
        var error_register = (TextView) findViewById(R.id.register_error_textview);

        var button_register = (Button) findViewById(R.id.register_button);

        repeat_password_register.setOnEditorActionListener((textView, id, keyEvent) ->
        {
            // Done on the last field just drops focus; returning false lets the text view still
            // apply its own Done handling.
            if (id == EditorInfo.IME_ACTION_DONE) {
                View v = this.getCurrentFocus();
                if (v != null) {
                    v.clearFocus();
                }

            }
            return false;
        });
        button_register.setOnClickListener(view -> {
            //Validate password and emails
            //1. check email has valid email address
            if (!Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$").matcher(email_register.getText().toString()).matches()) {
                Logger.LogError(getString(R.string.RegisterErrorEmail));
                error_register.setText(getString(R.string.RegisterErrorEmail));
                error_register.setTextColor(ContextCompat.getColor(this, R.color.Panic));
                return;
            }
            //2. check password has at least one digit
            if (!Pattern.compile("^(?=.*[0-9]).*$").matcher(password_register.getText().toString()).matches()) {
                Logger.LogError(getString(R.string.RegisterErrorDigit));
                error_register.setText(getString(R.string.RegisterErrorDigit));
                error_register.setTextColor(ContextCompat.getColor(this, R.color.Panic));
                return;
            }
            //3. check password has at least one lowercase
            if (!Pattern.compile("^(?=.*[a-z]).*$").matcher(password_register.getText().toString()).matches()) {
                Logger.LogError(getString(R.string.RegisterErrorLower));
                error_register.setText(getString(R.string.RegisterErrorLower));
                error_register.setTextColor(ContextCompat.getColor(this, R.color.Panic));
                return;
            }
            //4. has at least one upper case
            if (!Pattern.compile("^(?=.*[A-Z]).*$").matcher(password_register.getText().toString()).matches()) {
                Logger.LogError(getString(R.string.RegisterErrorUpper));
                error_register.setText(getString(R.string.RegisterErrorUpper));
                error_register.setTextColor(ContextCompat.getColor(this, R.color.Panic));
                return;
            }
            //5. repeat password
            if (!password_register.getText().toString().contentEquals(repeat_password_register.getText().toString())) {
                Logger.LogError(getString(R.string.RegisterErrorPasswordNotMatches));
                error_register.setText(getString(R.string.RegisterErrorPasswordNotMatches));
                error_register.setTextColor(ContextCompat.getColor(this, R.color.Panic));
                return;
            }
            //ReInitialize text
            error_register.setText("");
            error_register.setTextColor(ContextCompat.getColor(this, R.color.PrimaryButton));

            // The network work runs off the UI thread; each click that passes validation submits
            // its own request.
            var executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                try {
                    Logger.LogDebug("Sending registration to server.");
                    var gson = new Gson();
                    // InvitationUUID is the empty string unless the launch extras supplied one.
                    var UserInformation = new UserRegistrationModel(email_register.getText().toString(), password_register.getText().toString(), InvitationUUID);
                    var Json = gson.toJson(UserInformation);
                    // The stored server address goes to the WebConnect constructor, while the URL
                    // from the extras is passed to Register.
                    var webConnect = new WebConnect(this, new Settings(this).getServerAddress());
                    APIResponse response = webConnect.Register(this.ServerURL, Json);
                    if (response.Success) {
                        // On success the login screen opens and this one finishes before the
                        // success result screen is launched.
                        var intent = new Intent(this, LoginMainUI.class);
                        startActivity(intent);
                        finish();

                        OpenResultActivity(getString(R.string.Register_Successfully_Registered), true);

                    } else {
                        Logger.LogError("Failed to register. Error: " + response.ResponseMessage);
                        OpenResultActivity(getString(R.string.Register_Failed_Registered), false);
                    }
                } catch (Exception e) {
                    Logger.LogError("Failed to register.", e);
                    OpenResultActivity(getString(R.string.Register_Failed_Registered), false);
                }
            });
        });

        // Email, server URL and invitation id come from the launch extras; missing or empty values
        // leave the defaults in place.
        var extras = getIntent().getExtras();
        if (extras != null) {
            var email = extras.getString("EMAIL_REGISTER_KEY");
            if ((email != null) && (!email.contentEquals("")))
                email_register.setText(email);

            var server_url = extras.getString("SERVER_URL_REGISTER_KEY");
            if ((server_url != null) && (!server_url.contentEquals("")))
                this.ServerURL = server_url;

            var inviteUid = extras.getString("INVITATION_UID_KEY");
            if ((inviteUid != null) && (!inviteUid.contentEquals("")))
                this.InvitationUUID = inviteUid;
        }


    }

    /**
     * Starts the result screen with the message and success flag without finishing this activity,
     * so after a failure the form is still there to return to.
     */
    private void OpenResultActivity(String msg, boolean success) {
        Intent intent = new Intent(this, SendAlertResultActivity.class);
        intent.putExtra("ALERT_MESSAGE_TITLE", msg);
        intent.putExtra("IS_RESULT_SUCCESSFUL", success);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The first Back press only clears focus from a field; when nothing is focused it opens
        // the login screen and finishes. The default Back handling is never called.
        var v = this.getCurrentFocus();
        if (v != null)
            v.clearFocus();
        else {
            var intent = new Intent(this, LoginMainUI.class);
            startActivity(intent);
            finish();
        }
    }
}
