/*
 * Registers this device with the chosen site on a background thread and, on success, opens the
 * main screen. A device identifier comes from the phone's IMEI or MEID where the Android version
 * allows it, otherwise from a UUID kept in Settings. The server is then asked for a device with
 * that identifier in the site. If none exists, the background thread waits on this task's monitor
 * until a naming dialog on the UI thread notifies it, then creates the device. With a device ID in
 * hand it saves tokens, site and ID to Settings, sends device information and subscriptions, and
 * starts MinderMainUI; failures are shown on the login screen's password field.
 */
package com.syronor.minder.Login.Helpers.Tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.Main.UI.MinderMainUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.API.APIResponse;
import com.syronor.minder.Utilities.Connection.Model.DeviceInformationModel;
import com.syronor.minder.Utilities.Connection.Model.DeviceModel;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Utilities.SiteModel;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.gson.Gson;

import java.util.UUID;

public class RegisterDeviceTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Most failure paths cast this to LoginMainUI, so it is expected to be the login activity.
     */
    private final Activity mActivity;
    private final String Email;
    private final Settings settings;
    private final WebConnect webConnect;
    private final SiteModel Site;
    private String deviceName;

    public RegisterDeviceTask(Activity mActivity, String Server, String Email, SiteModel Site) {
        this.mActivity = mActivity;

        this.Email = Email;
        this.Site = Site;
        settings = new Settings(this.mActivity);
        webConnect = new WebConnect(mActivity, Server);
        // The default name doubles as a "no name given" marker: the dialog only replaces it with
        // non-empty input, so still matching it after the wait means the user cancelled or typed
        // nothing.
        deviceName = Email + " - Android";

    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        boolean success = false;
        try {

            Gson gson = new Gson();

            // Get IMEI of the device
            TelephonyManager telephonyManager = (TelephonyManager) mActivity
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String deviceImeiNo = null;
            try{
                // getImei is used on API 26 to 28 and getDeviceId below 26; from API 29 neither is
                // called, deviceImeiNo stays null and the stored serial below is used.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    deviceImeiNo = telephonyManager.getImei();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    deviceImeiNo = telephonyManager.getDeviceId();
                }

                //This line makes sure that we can work with devices that may return
                //0s instead of correct codes.
                if((deviceImeiNo == null || deviceImeiNo.isEmpty() || deviceImeiNo.equals("000000")) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    // MEID is tried only on API 26 to 28, when the IMEI is missing, empty or six
                    // zeros.
                    deviceImeiNo = telephonyManager.getMeid();
                }
            }catch (Exception ignored){}

            //This section makes sure that we can still work with devices that we
            //couldn't get their IMEI.
            if(deviceImeiNo == null || deviceImeiNo.isEmpty() || deviceImeiNo.equals("000000")){
                // Falls back to a serial kept in Settings, so later registrations on this phone
                // reuse the same identifier.
                deviceImeiNo = "" + settings.getDeviceSerial();

                if(deviceImeiNo.equals("")){
                    // A random UUID is generated and saved only when no serial is stored, then
                    // read back so the identifier used is the stored one.
                    settings.setDeviceSerial(UUID.randomUUID().toString());
                    deviceImeiNo = "" + settings.getDeviceSerial();
                }
            }

            Logger.LogDebug("Got controller information successfully. Trying to get corresponding device...");

            // The lookup is keyed by identifier and site, so one phone is looked up separately in
            // each site.
            APIResponse GetDeviceResponse = webConnect.GetDevice(deviceImeiNo, Site.ID);
            // -1 means no device ID; only a value above -1 leads to saving settings and opening
            // the main screen.
            int deviceId = -1;
            DeviceModel deviceInfo;

            if(!GetDeviceResponse.Success) {

                Logger.LogDebug("Couldn't get device with the current IMEI. Creating one now...");

                /*
                 * This part of code attempts to create a new device for the user.
                 * It also waits until the user has named its device (or cancelled the task)
                 * then try to add the device to the current site.
                 */
                synchronized (this) {
                    // The dialog is posted while this thread holds the task's monitor, and the
                    // dialog's notify must take the same monitor, so it cannot run until wait
                    // releases it and the wake-up is not lost.
                    DeviceNameDialog(this);
                    // Blocks the background thread until the dialog's Send or cancel handler calls
                    // notify.
                    this.wait();
                }

                //User has cancelled or has not typed anything
                if(deviceName == null || deviceName.isEmpty() || deviceName.contentEquals(Email + " - Android")) {

                    Logger.LogDebug("Failed to create Device!");

                    ((LoginMainUI) mActivity).runOnUiThread(() -> {

                        ((LoginMainUI) mActivity).showProgress(false);

                        ((LoginMainUI) mActivity).ShowLoginScreen();
                        ((LoginMainUI) mActivity).PasswordView.setError(mActivity.getResources().getString(R.string.InvalidDeviceName));
                        ((LoginMainUI) mActivity).PasswordView.requestFocus();
                    });
                    return success;

                }

                // The new device carries the derived identifier, the user's chosen name and the
                // selected site's ID.
                deviceInfo = new DeviceModel(deviceImeiNo, deviceName, 0, Site.ID);

                if (webConnect.AddDevice(deviceInfo)) {

                    Logger.LogDebug("Device creating successfully!");

                    // Fetched again to learn the id the server assigned. If this lookup fails,
                    // deviceId stays -1, the failure is shown and the task returns false.
                    GetDeviceResponse = webConnect.GetDevice(deviceImeiNo, Site.ID);
                    if(GetDeviceResponse.Success) {
                        deviceId = (gson.fromJson(GetDeviceResponse.Data, DeviceModel.class)).DeviceID;
                    } else {

                        Logger.LogDebug("Failed to get the created Device!");

                        ((LoginMainUI) mActivity).runOnUiThread(() -> {

                            ((LoginMainUI)mActivity).showProgress(false);

                            ((LoginMainUI)mActivity).ShowLoginScreen();
                            ((LoginMainUI)mActivity).PasswordView.setError(mActivity.getResources().getString(R.string.FailedToAddDevice));
                            ((LoginMainUI)mActivity).PasswordView.requestFocus();

                        });
                    }

                } else {

                    Logger.LogDebug("Failed to create Device!");

                    //Update some ui components
                    ((LoginMainUI) mActivity).runOnUiThread(() -> {

                        ((LoginMainUI)mActivity).showProgress(false);

                        ((LoginMainUI)mActivity).ShowLoginScreen();
                        ((LoginMainUI)mActivity).PasswordView.setError(mActivity.getResources().getString(R.string.FailedToAddDevice));
                        ((LoginMainUI)mActivity).PasswordView.requestFocus();

                    });
                }

            } else {

                // A known device is used as it is, with no naming dialog.
                deviceInfo = gson.fromJson(GetDeviceResponse.Data, DeviceModel.class);
                deviceId = deviceInfo.DeviceID;
            }

            if(deviceId > -1) {

                Logger.LogDebug("Got device information successfully!");

                //Save received data from server to settings (basically the tokens to log in)
                settings.setAccessToken(webConnect.getAccessToken());
                settings.setExpiryDate(webConnect.getTokenExpiration());
                settings.setRefreshToken(webConnect.getRefreshToken());

                //Save the current site data in settings
                settings.setSite(Site);
                //Add the device data to the settings

                settings.setDeviceID(deviceId);

                // Set before the extra calls, so a failure sending device information or
                // subscriptions is only logged and the main screen still opens.
                success = true;

                try {

                    DeviceInformationModel deviceInformation = new DeviceInformationModel(deviceId, new DeviceInformationModel.DeviceInformation(mActivity));

                    webConnect.UpdateDeviceInformation(deviceInformation);
                    webConnect.SubscribeWithDeviceID(deviceId);
                    webConnect.SubscribeWithSite(Site.ID);

                } catch(Exception ex) {
                    Logger.LogError("Exception in device info.", ex);
                }

                // Only this path opens the main screen; the failure paths handled here return the
                // user to the login screen.
                mActivity.startActivity(new Intent(this.mActivity, MinderMainUI.class));

            }

        } catch (Exception e) {

            Logger.LogError("Failed to register device with exception:" + e.getMessage());

            // Only the login screen has the progress bar and the field that shows the failure.
            if(mActivity instanceof LoginMainUI) {
                mActivity.runOnUiThread(() -> {

                    ((LoginMainUI)mActivity).showProgress(false);

                    ((LoginMainUI)mActivity).ShowLoginScreen();
                    ((LoginMainUI)mActivity).PasswordView.setError(mActivity.getResources().getString(R.string.FailedToAddDevice));
                    ((LoginMainUI)mActivity).PasswordView.requestFocus();

                });
            }

        }

        // No onPostExecute is overridden, so this value is not read here; all UI feedback goes
        // through runOnUiThread inside doInBackground.
        return success;
    }

    private void DeviceNameDialog(RegisterDeviceTask task){

        // Shown on whichever screen started the task, since the task waits for its answer.
        mActivity.runOnUiThread(() -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("Device Name");
            builder.setMessage("Your device appears to be new to our system." + System.lineSeparator() + "Please name your device:");

            final EditText input = new EditText(mActivity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            builder.setView(input);

            // Cancelling notifies without setting a name, so the waiting thread sees the default
            // name and reports an invalid device name.
            builder.setOnCancelListener(dialog -> {
                synchronized(task) {
                    task.notify();
                }
            });

            builder.setPositiveButton("Send", (dialog, which) -> {

                String name = input.getText().toString();

                // Empty input leaves the default name, which the waiting thread rejects the same
                // way as a cancel.
                if (!name.isEmpty()) {
                    deviceName = name;
                }

                synchronized(task) {
                    task.notify();
                }
            });

            builder.show();
        });
    }
}
