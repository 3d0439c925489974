/*
 * Runs the home screen. On creation it starts the sensor, communication and lone-worker services
 * and refreshes widgets. If a physical panic button is enabled, it tries to connect and turns the
 * setting off when no connection exists after 20 seconds. A background call asks the server
 * whether the user agreed to GDPR and opens GDPRActivity if not. SetupUI wires the main buttons
 * and disables those for unlicensed components; two local broadcast receivers keep the access
 * button style and the online/offline label current, and they are unregistered in onStop and
 * registered again in onResume.
 */
package com.syronor.minder.Main.UI;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Main.UI.AccessCredential.AccessCredentialModel;
import com.syronor.minder.Main.UI.Listeners.MediaTypeButtonOnClickListener;
import com.syronor.minder.Main.UI.Listeners.MinderMainPagerListener;
import com.syronor.minder.Main.UI.Listeners.PanicButtonOnClickListener;
import com.syronor.minder.Main.UI.Listeners.SafeAndWellOnClickListener;
import com.syronor.minder.Main.UI.Listeners.ShowSiteDialogOnClickListener;
import com.syronor.minder.PanicButton.BluetoothPanicButton;
import com.syronor.minder.R;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Connection.Model.GDPRModel;
import com.syronor.minder.Utilities.Connection.Model.LicenseComponentsModel;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.Sensors.InitializeSensors;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Widget.WidgetUpdater;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Executors;

public class MinderMainUI extends AppCompatActivity {

    /**
     * Latest connection state from connectionReceiver; it is false until a broadcast arrives.
     */
    public boolean isConnected = false;
    /**
     * JSON credential list, written by the background fetch and by credentialsReceiver, and passed
     * unchanged to AccessCredentialActivity on click. It starts as an empty JSON array.
     */
    String jsonCredentialsData = "[]";

    /**
     * Static, so each onCreate replaces the instance shared by all MinderMainUI objects. SetupUI
     * and the background tasks read it.
     */
    private static Settings mSettings;
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver credentialsReceiver;

    /**
     * Set in onStop so onResume knows to register the receivers again. The first onResume skips
     * this because SetupUI has already registered them.
     */
    private boolean receiversUnregistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minder_main_ui);

        // Must be assigned before SetupUI, which reads licensing and connection state from it.
        mSettings = new Settings(this);

        // region Setup UI
        SetupUI();
        // endregion

        // Start Services
        Intent nIntent = new Intent(this, InitializeSensors.class).setAction("StartAllSensors");

        // The action string tells InitializeSensors to start every sensor; onDestroy stops this
        // same service.
        startService(nIntent);

        Intent communicationService = new Intent(this, CommunicationService.class);
        startService(communicationService);

        //Initialize Lone Worker Background Service
        Intent loneWorkerBackgroundService = new Intent(this, LoneWorkerBackgroundService.class);
        startService(loneWorkerBackgroundService);
        WidgetUpdater.UpdateWidgets(MinderMainUI.this);
        // Start service for Panic Button, if is in range we will get a connection
        if (mSettings.getPhysicalPanicButtonEnabled()) {
            final BluetoothPanicButton instance = BluetoothPanicButton.getInstance(MinderMainUI.this);
            // The check below waits before asking whether the button became enabled, giving the
            // connection time to form.
            instance.CreateConnection();

            Executors.newSingleThreadExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        try {
                            // Waits up to 20 seconds on the Runnable's own monitor. An interrupt
                            // ends the wait early, and the check runs anyway.
                            this.wait(20000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (!instance.isEnabled()) {
                        // The notification and toast are posted to the UI thread, while the
                        // settings write below stays on this worker thread.
                        runOnUiThread(() -> {
                            BluetoothPanicButton.CreateNotification(MinderMainUI.this, "Unable to connect. Panic Button is disabled.", false, true);
                            Toast.makeText(MinderMainUI.this, "Unable to connect." + System.lineSeparator() + "Panic Button is disabled.", Toast.LENGTH_LONG).show();
                        });
                        mSettings.setPhysicalPanicButtonEnabled(false);
                        try {
                            SettingsActivity settingsActivity = SettingsActivity.getInstance();
                            if (settingsActivity != null) {
                                // The listener is removed before unchecking so the open settings
                                // screen does not react to this change made in code. It is then
                                // put back for later user taps.
                                settingsActivity.mSwitchPhysicalPanicButtonEnabled.
                                        setOnCheckedChangeListener(null);
                                settingsActivity.mSwitchPhysicalPanicButtonEnabled
                                        .setChecked(false);
                                settingsActivity.mSwitchPhysicalPanicButtonEnabled
                                        .setOnCheckedChangeListener(
                                                settingsActivity.physicalPanicButtonOnCheckedChangeListener);
                            }
                        } catch (Exception exception) {
                            //MSG: do nothing
                        }
                    }
                }
            });
        }


        // The GDPR check runs off the main thread because WebConnect talks to the server. Only a
        // Status of false opens GDPRActivity.
        Executors.newSingleThreadExecutor().submit(() -> {
            WebConnect connect = new WebConnect(MinderMainUI.this, mSettings.getServerAddress());
            GDPRModel gdprModel = new Gson().fromJson(connect.DidUserAgreeToGDPR().Data, GDPRModel.class);
            if (!gdprModel.Status) {
                startActivity(new Intent(this, GDPRActivity.class));
            }
        });
    }

    private void SetupUI() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            View customView = this.getLayoutInflater().inflate(R.layout.actionbar_only_icon, new LinearLayout(this), false);

            ImageView mActionBarLogo = customView.findViewById(R.id.ActionBarIcon);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mActionBarLogo.getLayoutParams();

            // Set margins in dp
            float mScale = getResources().getDisplayMetrics().density;
            int mLeft = 0;
            int mTop = 0;
            // Same custom action bar as MinderMainContainerUI, but with a 50dp right margin on the
            // icon (150 px at density 3.0).
            int mRight = (int) (50 * mScale);
            int mBottom = 0;
            layoutParams.setMargins(mLeft, mTop, mRight, mBottom);

            // Set margins for child
            mActionBarLogo.setLayoutParams(layoutParams);

            Drawable menuIcon = AppCompatResources.getDrawable(this, R.drawable.ic_menu_settings);

            if (menuIcon != null) {
                menuIcon = DrawableCompat.wrap(menuIcon);
                DrawableCompat.setTint(menuIcon, Color.WHITE);
                actionBar.setHomeAsUpIndicator(menuIcon);
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(customView);
        }

        // Licensing is read once here, so the enabled state of the buttons does not follow licence
        // changes while the screen stays open.
        LicenseComponentsModel licensedComponentsModel = mSettings.getLicensedComponents(mSettings.getSite().ID);

        // Main Menu Buttons
        View mButtonMainMedia = findViewById(R.id.main_button_media);
        // Each button is looked up and null-checked, so a layout without it is tolerated. The
        // media, custom, job and locate buttons open MinderMainContainerUI at the page chosen by
        // their FRAGMENT_* code.
        if (mButtonMainMedia!=null) {
            mButtonMainMedia.setOnClickListener(new MinderMainPagerListener(this, MinderMainContainerUI.FRAGMENT_MEDIA));

            if (!licensedComponentsModel.Components.contains("Syronor.Minder.App.MediaEvents")){
                // The listener stays attached; the disabled view is what stops clicks from
                // reaching it.
                mButtonMainMedia.setEnabled(false);
            }
        }

        View mButtonMainCustom = findViewById(R.id.main_button_custom);
        if (mButtonMainCustom!=null) {
            mButtonMainCustom.setOnClickListener(new MinderMainPagerListener(this, MinderMainContainerUI.FRAGMENT_CUSTOM_DIALOG));

            if (!licensedComponentsModel.Components.contains("Syronor.Minder.App.CustomEvents")){
                mButtonMainCustom.setEnabled(false);
            }
        }

        View mButtonMainJobList = findViewById(R.id.main_button_lw_jobs);
        if (mButtonMainJobList!=null) {
            mButtonMainJobList.setOnClickListener(new MinderMainPagerListener(this, MinderMainContainerUI.FRAGMENT_LW_JOBS));

            if (!licensedComponentsModel.Components.contains("Syronor.Minder.Comp.LoneWorker")){
                mButtonMainJobList.setEnabled(false);
            }
        }

        View mButtonMainLocate = findViewById(R.id.main_button_locate);
        if (mButtonMainLocate!=null) {
            mButtonMainLocate.setOnClickListener(new MinderMainPagerListener(this, MinderMainContainerUI.FRAGMENT_LOCATE));

            if (!licensedComponentsModel.Components.contains("Syronor.Minder.App.Locate")){
                mButtonMainLocate.setEnabled(false);
            }
        }

        View mButtonMainSafeAndWell = findViewById(R.id.main_button_safe_and_well);
        if (mButtonMainSafeAndWell!=null) {
            // Safe-and-well and panic use their own listeners rather than the pager, and each is
            // gated by its own licence string.
            mButtonMainSafeAndWell.setOnClickListener(new SafeAndWellOnClickListener(this));

            if (!licensedComponentsModel.Components.contains("Syronor.Minder.App.SafeWell")){
                mButtonMainSafeAndWell.setEnabled(false);
            }
        }

        View AccessButton= findViewById(R.id.main_button_access);
        if (AccessButton!=null) {

            // Credentials are fetched off the main thread. The result is kept in
            // jsonCredentialsData for the click handler, and the button is restyled on the UI thread.
            Executors.newSingleThreadExecutor().submit(()->{
                jsonCredentialsData = ComController.GetAccessCredentials(MinderMainUI.this);
                runOnUiThread(() -> updateAccessButton(AccessButton,jsonCredentialsData));
            });


            // The handler reads jsonCredentialsData at click time. It passes the latest value
            // stored by the fetch or a broadcast, or the initial empty array if neither has
            // arrived.
            AccessButton.setOnClickListener(v->{
                Intent intent = new Intent(this, AccessCredentialActivity.class);
                intent.putExtra(ComController.USER_ACCESS_CREDENTIALS,jsonCredentialsData);
                startActivity(intent);
            });

            credentialsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // LocalBroadcastManager delivers on the main thread, so the button can be
                    // restyled directly here.
                    jsonCredentialsData = intent.getStringExtra(ComController.USER_ACCESS_CREDENTIALS);
                    updateAccessButton(AccessButton,jsonCredentialsData);
                }
            };

            // Registered only when the access button exists; from then on onStop and onResume
            // handle this receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    credentialsReceiver, new IntentFilter(ComController.COMMS_CREDENTIALS_ACTION));
        }

        TextView ConnectionTextView = findViewById(R.id.main_connection_status_textview);
        if (ConnectionTextView!=null) {

            // The first label comes from the stored connection flag; the receiver below replaces
            // it on each COMMS_CONNECTED_ACTION broadcast.
            if (mSettings.getIsConnected()){
                ConnectionTextView.setText(R.string.OnlineText);
                ConnectionTextView.setTextColor(ContextCompat.getColor(this,R.color.PrimaryButton));
            }else{
                ConnectionTextView.setTextColor(ContextCompat.getColor(this,R.color.Panic));
                ConnectionTextView.setText(R.string.OfflineText);
            }

            connectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the IS_CONNECTED extra counts as offline.
                    isConnected = intent.getBooleanExtra(ComController.IS_CONNECTED, false);

                    Logger.LogVerbose("Connection: " + isConnected);

                    if (isConnected) {
                        ConnectionTextView.setText(R.string.OnlineText);
                        ConnectionTextView.setTextColor(ContextCompat.getColor(MinderMainUI.this,R.color.PrimaryButton));
                    } else {
                        ConnectionTextView.setTextColor(ContextCompat.getColor(MinderMainUI.this,R.color.Panic));
                        ConnectionTextView.setText(R.string.OfflineText);
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    connectionReceiver, new IntentFilter(ComController.COMMS_CONNECTED_ACTION));
        }

        Button mButtonMainPanic = findViewById(R.id.main_button_panic);
        if (mButtonMainPanic!=null) {
            mButtonMainPanic.setShadowLayer(24, 4, 4,getColor(R.color.FontFaded));
            mButtonMainPanic.setOnClickListener(new PanicButtonOnClickListener(this));

            if (!licensedComponentsModel.Components.contains("Syronor.Minder.App.Panic")){
                mButtonMainPanic.setEnabled(false);
            }
        }

        Button mButtonMainPhoto = findViewById(R.id.main_button_photo);
        if (mButtonMainPhoto!=null) {
            // The photo button has no licence check.
            mButtonMainPhoto.setOnClickListener(new MediaTypeButtonOnClickListener(this, MediaTypeButtonOnClickListener.MediaType.PHOTO));
        }
    }

    /**
     * Sets the access button's background from the credential list. It uses the primary style when
     * every State equals the Active name, and the panic style when the list is empty or any
     * credential is not Active. A null string, or JSON that parses to null, leaves the background
     * as it was. For example, [Active, Active] gives primary, while [Active, anything else] stops
     * at the second entry and gives panic.
     */
    private void updateAccessButton(View view, String jsonData) {
        if (jsonData!=null) {
            Type credentialListType = new TypeToken<List<AccessCredentialModel>>() {
            }.getType();
            List<AccessCredentialModel> mCredentialsModels = new Gson().fromJson(jsonData, credentialListType);
            if (mCredentialsModels != null) {
                if (mCredentialsModels.size() > 0) {
                    Logger.LogVerbose("Credentials: " + mCredentialsModels.size());
                    boolean isActive = true;
                    for (AccessCredentialModel credential : mCredentialsModels) {
                        if (!credential.State.contentEquals(AccessCredentialModel.CredentialState.Active.name())) {
                            isActive = false;
                            break;
                        }
                    }
                    if (isActive) {
                        if (view != null) {
                            view.setBackground(ContextCompat.getDrawable(this, R.drawable.roundedless_primary_style));
                        }
                        return;
                    } else {
                        if (view != null) {
                            view.setBackground(ContextCompat.getDrawable(this,R.drawable.roundedless_primary_panic_style));
                        }
                        return;
                    }
                }else{
                    if (view != null) {
                        view.setBackground(ContextCompat.getDrawable(this, R.drawable.roundedless_primary_panic_style));
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        if (receiversUnregistered){
            // Registers again the receivers removed in onStop. They were created in SetupUI, which
            // runs only from onCreate.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    credentialsReceiver, new IntentFilter(ComController.COMMS_CREDENTIALS_ACTION));
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    connectionReceiver, new IntentFilter(ComController.COMMS_CONNECTED_ACTION));
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        receiversUnregistered = true;
        // Local broadcasts sent while the receivers are unregistered are not delivered, so the
        // label and access button keep their old state until the next broadcast after onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(credentialsReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Only the sensor service is stopped here; the communication and lone-worker services
        // started in onCreate keep running.
        stopService(new Intent(this, InitializeSensors.class));
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home slot shows the settings icon, so it opens settings instead of navigating
            // up.
            startActivity(new Intent(this,SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Back navigation is disabled on the main screen
    @Override
    public void onBackPressed() {
    }



    /**
     * Builds a dialog that cannot be cancelled, with a spinner of the stored sites. The OK
     * listener receives the spinner, the server address and the last login email so it can act on
     * the chosen site.
     */
    private void showSiteDialog() {
        View titleView = LayoutInflater.from(this).inflate(R.layout.site_dialog, new LinearLayout(this), false);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setView(titleView);

        Spinner mSiteSpinner = titleView.findViewById(R.id.siteSpinner);

        ArrayAdapter<?> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, mSettings.getSites());
        mSiteSpinner.setAdapter(adapter);

        alert.setCancelable(false)
                // Add action buttons
                .setPositiveButton("OK",new ShowSiteDialogOnClickListener(this,mSettings.getServerAddress(),mSiteSpinner,mSettings.getLastLoginEmail()));

        AlertDialog dialog = alert.create();
        dialog.show();
    }
}
