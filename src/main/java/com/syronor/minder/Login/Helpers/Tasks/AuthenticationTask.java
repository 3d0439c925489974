/*
 * Runs the login against the server off the UI thread, then passes the chosen site on to device
 * registration. doInBackground logs on and saves the credentials. It then fetches the user's
 * sites, checks each site's license for the core component and loads the user's info, writing each
 * failure message into displayError. onPostExecute then reads Sites and displayError on the UI
 * thread. With one site it starts RegisterDeviceTask directly, with several it first asks the user
 * to pick one, and on failure it returns to the login screen with the message on the password
 * field.
 */
package com.syronor.minder.Login.Helpers.Tasks;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.API.APIResponse;
import com.syronor.minder.Utilities.Connection.Model.LicenseComponentsModel;
import com.syronor.minder.Utilities.Connection.Model.LoginModel;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Utilities.SiteModel;
import com.syronor.minder.Utilities.UserInfoModel;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class AuthenticationTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Activity used as the Context for Settings, web calls and dialogs, and as the target of every
     * progress and error update.
     */
    private final LoginMainUI UI;
    private final String UserName;
    private final String Password;
    private final String Server;
    private final Settings settings;
    /**
     * Set only when the sites request succeeds; onPostExecute reads it only when success is true,
     * which that request's success is required for.
     */
    private List<SiteModel> Sites;
    /**
     * A later failing step overwrites an earlier message, so the last failure is the one shown.
     */
    private String displayError;

    public AuthenticationTask(LoginMainUI UI, String serverAddress, String UserName, String Password) {

        this.UI = UI;
        // Adds a trailing slash when missing, e.g. "srv:8080" becomes "srv:8080/"; null or blank
        // input is stored unchanged.
        if(serverAddress != null && serverAddress.trim().length() > 0 && !serverAddress.endsWith("/")) {
            serverAddress += "/";
        }
        this.Server = serverAddress;
        this.UserName = UserName;
        this.Password = Password;
        // Both this task and RegisterDeviceTask write to Settings built from the same login
        // activity.
        this.settings = new Settings(this.UI);

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean success = false;

        try {

            Gson gson = new Gson();

            // Saved before the logon call, so the email is remembered even when the credentials
            // are rejected or the call throws.
            settings.setLastLoginEmail(UserName);

            WebConnect webConnect = new WebConnect(UI, Server);
            LoginModel loginModel = webConnect.Logon(UserName, Password);

            // success starts as the logon result; every later step can only clear it, never set it
            // back to true.
            success = loginModel.Success;

            if(success) {
                // Server and credentials are saved as soon as logon succeeds and stay saved even
                // if a later site, license or user-info step fails.
                settings.setServerAddress(Server);
                settings.setUsername(UserName);
                settings.setPassword(Password);
                Logger.LogDebug("Authentication successful. Trying to get list of sites for current user...");

                APIResponse GetSitesResponse = webConnect.GetSites();
                if(GetSitesResponse.Success) {
                    // The anonymous TypeToken keeps the List<SiteModel> element type that erasure
                    // would lose, so Gson builds SiteModel objects rather than maps.
                    Sites = gson.fromJson(GetSitesResponse.Data, new TypeToken<List<SiteModel>>() {}.getType());
                    settings.setSites(Sites);
                    // The loop stops at the first failing site, so later sites are neither checked
                    // nor stored; an empty list passes with success still true and is handled in
                    // onPostExecute.
                    for (SiteModel siteModel : Sites) {
                        APIResponse GetLicensedComponentsResponse = webConnect.GetLicensedComponents(siteModel.ID);

                        if (!GetLicensedComponentsResponse.Success) {
                            String error = "Failed to get licensed components for site: " + siteModel;
                            Logger.LogError(error);
                            displayError = error;
                            success = false;
                            break;
                        }

                        LicenseComponentsModel licenseModel = gson.fromJson(GetLicensedComponentsResponse.Data, LicenseComponentsModel.class);
                        if (!licenseModel.IsValid) {
                            String error = "License for site: " + siteModel + " is invalid.";
                            Logger.LogError(error);
                            displayError = error;
                            success = false;
                            break;
                        }

                        //Check for core component in list of licensed components.
                        if(licenseModel.Components.contains("Syronor.Minder.App.Core")) {
                            // Licenses are stored per site ID only once the core component is
                            // found; sites stored before a later failure keep their entry.
                            settings.setLicensedComponents(siteModel.ID, licenseModel);
                        } else {
                            String error = "License for site: " + siteModel + " is invalid. Missing core license component.";
                            Logger.LogError(error);
                            displayError = error;
                            success = false;
                            break;
                        }
                    }
                } else {
                    String error = "Failed to get sites for current user.";
                    Logger.LogError(error);
                    displayError = error;
                    success = false;
                }

                // Requested even after a site or license failure, so if both fail displayError
                // ends up as the user-info message.
                APIResponse GetUserInfoResponse = webConnect.GetUserInfo();
                if (!GetUserInfoResponse.Success) {
                    String error = "Failed to get the user's information.";
                    Logger.LogError(error);
                    displayError = error;
                    success = false;
                } else {
                    UserInfoModel userInfo = gson.fromJson(GetUserInfoResponse.Data, UserInfoModel.class);
                    settings.setUserInfo(userInfo);
                }
            }else{
                String error = "Failed to login with the given credentials.";
                Logger.LogWarning(error);
                // Non-empty error text from the server takes precedence over the generic message.
                if(loginModel.Error != null && !loginModel.Error.isEmpty()) {
                    displayError = loginModel.Error;
                } else {
                    displayError = error;
                }
            }

        } catch (Exception e) {

            // A step that throws after a good Logon fails the login too, so no device is
            // registered without the license check having passed.
            success = false;
            Logger.LogError("Failed to login with exception:" + e.getMessage());
            displayError = "Failed to login with exception:" + e.getMessage();

        }

        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {

            Logger.LogInfo("User Logged in successfully!");

            // A good login with no sites stays on the login screen with the FailedSiteInfo message
            // instead of registering a device.
            if(Sites.size() == 0) {
                Logger.LogError("Login process failed.");
                UI.ShowLoginScreen();
                // There was an informational error to the user.
                UI.PasswordView.setError(UI.getString(R.string.FailedSiteInfo));
                UI.PasswordView.requestFocus();
                UI.showProgress(false);
            } else {

                if(Sites.size() == 1) {

                    Logger.LogDebug("Only one site associated with current user so using that one.");
                    SiteModel site = Sites.get(0);

                    //Show the bar.
                    UI.showProgress(true);

                    //Register the device now.
                    try {

                        // Registration receives the slash-normalised server address and the email,
                        // not the password.
                        RegisterDeviceTask deviceTask = new RegisterDeviceTask(UI, Server, UserName, site);
                        deviceTask.execute();

                    } catch (Exception ex) {

                        Logger.LogError("Authentication failed with exception: " + ex.getMessage());

                    }

                } else {

                    //Show site selection in a dialog
                    Logger.LogDebug("Showing dialog for site selection...");
                    showSiteDialog();

                }

            }

        } else {
            Logger.LogError("Login process failed.");
            UI.ShowLoginScreen();
            // There was an error (like bad UserName/Password)
            if(displayError != null && !displayError.isEmpty()) {
                UI.PasswordView.setError(displayError);
            } else {
                UI.PasswordView.setError(UI.getString(R.string.LoginProcessFailed));
            }
            UI.PasswordView.requestFocus();
            UI.showProgress(false);
        }

    }

    @Override
    protected void onCancelled() {
        // Only hides the progress bar; the login screen and error field are left as they are.
        Logger.LogError("Login process canceled.");
        UI.showProgress(false);
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch and has only OK, so registration
     * always proceeds with the spinner's current site.
     */
    private void showSiteDialog(){
        //Inflate dialog windows view
        View alertLayout = LayoutInflater.from(UI).inflate(R.layout.site_dialog, new LinearLayout(UI),false);

        //Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(UI);
        //Set the view
        builder.setView(alertLayout);

        Spinner spinner = alertLayout.findViewById(R.id.siteSpinner);
        // ArrayAdapter shows each SiteModel through its toString().
        spinner.setAdapter(new ArrayAdapter<SiteModel>(UI, android.R.layout.simple_spinner_dropdown_item, Sites));

        //Configure the dialog
        builder
                .setCancelable(false)
                .setPositiveButton("OK", (dialogInterface, i) -> {
                    //Do the linking operation.

                    SiteModel site = (SiteModel) spinner.getSelectedItem();

                    //Show the bar.
                    UI.showProgress(true);

                    //Register the device now.
                    RegisterDeviceTask deviceTask = new RegisterDeviceTask(UI, Server, UserName, site);
                    // Runs from the OK click on the UI thread, like the single-site path in
                    // onPostExecute.
                    deviceTask.execute();
                });
        //Create the dialog
        AlertDialog alert = builder.create();
        //Show the dialog
        alert.show();
    }
}
