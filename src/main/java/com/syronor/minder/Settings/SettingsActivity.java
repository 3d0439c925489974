/*
 * Builds the settings screen from one Settings object, hands that object to the listeners and text
 * watchers that save each change, and redraws views when other code asks. onCreate finds and fills
 * the views before it publishes the instance and registers the lone-worker broadcast receiver, so
 * a refresh never reaches a view that has not been found yet. Other classes reach the open screen
 * through getInstance and call the public Refresh methods, which only read settings and set views.
 * A panic-button repair request can arrive with the launch intent or a later one and is handled in
 * both cases. onDestroy undoes the registration, stops the log threads and clears the instance.
 */
package com.syronor.minder.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syronor.minder.Communication.Services.CommunicationService;
import com.syronor.minder.Login.UI.LoginMainUI;
import com.syronor.minder.LoneWorker.Services.LoneWorkerBackgroundService;
import com.syronor.minder.Main.UI.DiagnosticsActivity;
import com.syronor.minder.Main.UI.Listeners.ButtonBarComOnClickListener;
import com.syronor.minder.Main.UI.Listeners.ButtonBarGPSOnClickListener;
import com.syronor.minder.Main.UI.Listeners.ButtonBarLWOnClickListener;
import com.syronor.minder.Main.UI.Listeners.ButtonBarMasterOnClickListener;
import com.syronor.minder.Main.UI.Listeners.SettingsSwitchOnTouchListener;
import com.syronor.minder.Main.UI.Listeners.StatusClearOnClickListener;
import com.syronor.minder.Main.UI.Listeners.StatusCopyOnClickListener;
import com.syronor.minder.Main.UI.Listeners.StatusEnableSwitchListener;
import com.syronor.minder.Main.UI.Listeners.StatusFileOnClickListener;
import com.syronor.minder.R;
import com.syronor.minder.Settings.Listeners.CommsOnCheckedChangeListener;
import com.syronor.minder.Settings.Listeners.EnhancedGPSChangeListener;
import com.syronor.minder.Settings.Listeners.GPSOnCheckedChangeListener;
import com.syronor.minder.Settings.Listeners.LoneWorkerSensorEnabledOnClickListener;
import com.syronor.minder.Settings.Listeners.LoneWorkerSoundRepeaterEnabledOnClickListener;
import com.syronor.minder.Settings.Listeners.LoneWorkerStatusOnClickListener;
import com.syronor.minder.Settings.Listeners.PanicAudioRecordingOnCheckedChangeListener;
import com.syronor.minder.Settings.Listeners.PhoneCallsOnCheckedChangeListener;
import com.syronor.minder.Settings.Listeners.PhysicalPanicButtonOnCheckedChangeListener;
import com.syronor.minder.Settings.Listeners.PhysicalPanicButtonWipeOnClickListener;
import com.syronor.minder.Settings.Listeners.PowerSwitchOnCheckedChangeListener;
import com.syronor.minder.Settings.Listeners.ShakeOnCheckedChangeListener;
import com.syronor.minder.Settings.TextWatchers.AudioDurationTextWatcher;
import com.syronor.minder.Settings.TextWatchers.CommunicationIntervalTextWatcher;
import com.syronor.minder.Settings.TextWatchers.FocusChangedListener;
import com.syronor.minder.Settings.TextWatchers.LWScheduledCheckIntervalTextWatcher;
import com.syronor.minder.Settings.TextWatchers.LWSensorDurationTextWatcher;
import com.syronor.minder.Settings.TextWatchers.LWSensorIntervalTextWatcher;
import com.syronor.minder.Settings.TextWatchers.LWSoundRepeaterDurationTextWatcher;
import com.syronor.minder.Settings.TextWatchers.LWUserTimeoutTextWatcher;
import com.syronor.minder.Settings.TextWatchers.PowerTriggerLimitTextWatcher;
import com.syronor.minder.Settings.TextWatchers.ShakeCountLimitTextWatcher;
import com.syronor.minder.Settings.TextWatchers.SplashScreenDurationTextWatcher;
import com.syronor.minder.Utilities.Settings;
import com.syronor.minder.Widget.WidgetUpdater;
import com.syronor.minder.common.communication.controllers.ComController;

/**
 * Settings screen: the master/comms/GPS/lone-worker button bar, the feature switches, the numeric
 * fields and the live log. Every view shows its stored value before its listener is attached, so
 * showing a value never saves it back or starts a service.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Action of the panic button notification (BluetoothPanicButton.CreateNotification with
     * allowRepair) that asks for the pairing to be run again.
     */
    private static final String REPAIR_ACTION = "RepairAction";

    /**
     * The live log view is on. Static, so the choice outlives this screen.
     */
    public static boolean isShowLogEnabled = false;

    /**
     * The instance on screen, or null. Read from background threads by MinderMainUI.
     */
    private static SettingsActivity instance = null;

    /**
     * Assigned in SetupButtonBar; RefreshButtonBarStatus sets their icons from settings.
     */
    public ImageButton ButtonBarMaster;
    public ImageButton ButtonBarCom;
    public ImageButton ButtonBarGPS;
    public ImageButton ButtonBarLW;

    /**
     * RepairPanicButton uses both this switch and this listener: it calls pairingProcess on the
     * listener when the switch is already checked.
     */
    public SwitchCompat mSwitchPhysicalPanicButtonEnabled;
    public PhysicalPanicButtonOnCheckedChangeListener physicalPanicButtonOnCheckedChangeListener;
    /**
     * Carries a click listener, not a checked-change one, so the setChecked calls in
     * RefreshSwitchStatus and RefreshLWStatus set it without running the listener.
     */
    public SwitchCompat LoneWorkerEnabled;
    public SwitchCompat LoneWorkerSensorsEnabled;
    public TextView showLogView;

    /**
     * Assigned in SetupEditTexts; each gets a text watcher and a FocusChangedListener holding its
     * allowed range.
     */
    public EditText mEditTextCommunicationInterval;
    public EditText mEditTextAudioDuration;
    public EditText mEditTextShakeCountLimit;
    public EditText mEditTextPowerTriggerLimit;
    public EditText mEditTextSplashScreenDuration;
    public EditText mEditTextLoneWorkerScheduledCheckInterval;
    public EditText mEditTextLoneWorkerUserTimeout;
    public EditText mEditTextLoneWorkerSensorInterval;
    public EditText mEditTextLoneWorkerSensorDuration;
    public EditText mEditTextLoneWorkerSoundRepeaterDuration;

    /**
     * Created in onCreate before any Setup method, which all read it; every listener and watcher
     * built here gets this same object.
     */
    private Settings settings;
    private SwitchCompat mSwitchCommsEnabled;
    private SwitchCompat mSwitchGPSEnabled;
    /**
     * Kept so RefreshSwitchStatus can put the same instances back after detaching them.
     */
    private CommsOnCheckedChangeListener commsOnCheckedChangeListener;
    private GPSOnCheckedChangeListener gpsOnCheckedChangeListener;
    /**
     * Kept so onDestroy can stop the threads it runs.
     */
    private StatusEnableSwitchListener statusEnableSwitchListener;
    /**
     * The same instance must be passed to unregisterReceiver in onDestroy.
     */
    private BroadcastReceiver loneWorkerStateReceiver;

    /**
     * Null until onCreate has set up every view, and again once the screen on display is
     * destroyed, so callers must check for null.
     */
    public static SettingsActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Must come before the Setup calls below, which read stored values from it.
        settings = new Settings(this);

        // region Setup UI
        SetupActionBar();
        // Each Setup step finds its own views; the refresh inside SetupButtonBar needs only the
        // four bar buttons, and the one inside SetupEditTexts only the lone-worker fields it has
        // just found.
        SetupButtonBar();
        SetupSwitches();
        SetupEditTexts();
        SetupButtons();
        // endregion

        instance = this;

        // The server starts and stops lone-worker mode through CommunicationService, which tells
        // about it with this local broadcast.
        loneWorkerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The server may have changed both the lone-worker state and its values, so the
                // switch, the bar icon and the fields are all refreshed.
                RefreshLWStatus();
                RefreshButtonBarStatus();
                RefreshLWTextViews();
            }
        };

        // Registered only after every view is set up, so a broadcast finds every field assigned;
        // LocalBroadcastManager delivers it on the main thread, where setting views is allowed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                loneWorkerStateReceiver, new IntentFilter(ComController.COMMS_LW_STATE_ACTION));

        // Needs the physical panic button switch and its listener, so it runs after SetupSwitches.
        RepairPanicButton(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // From now on getIntent returns this intent rather than the one that first started the
        // screen.
        setIntent(intent);

        // An intent that reaches the screen while it is already open comes here, not to onCreate,
        // so the repair request is checked here as well.
        RepairPanicButton(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no lone-worker refresh reaches a screen that is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loneWorkerStateReceiver);

        // The live log stops with the screen; onCreate starts it again while isShowLogEnabled.
        statusEnableSwitchListener.StopThreads();

        // A newer screen may already have set instance; clearing it only when it is still this one
        // keeps the newer screen reachable.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    private void SetupActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // A custom view set on the action bar is shown only while this is enabled.
            actionBar.setDisplayShowCustomEnabled(true);

            // The throwaway LinearLayout lets the root's layout attributes be read without
            // attaching the view to any parent.
            View mCustomView = getLayoutInflater().inflate(R.layout.actiobar, new LinearLayout(this), false);

            ImageView actionBarLogo = mCustomView.findViewById(R.id.ActionBarLogo);

            // ActionBarLogo's parent in R.layout.actiobar is a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionBarLogo.getLayoutParams();

            // 25 dp right margin, as on the other screens with a home button.
            int margin = (int) (25 * getResources().getDisplayMetrics().density);

            // Only the right margin is set, with the dp value converted to pixels and truncated;
            // at density 1.5 that is (int) 37.5 = 37 px, at 3.0 it is 75 px.
            params.setMargins(0, 0, margin, 0);

            actionBarLogo.setLayoutParams(params);

            actionBar.setCustomView(mCustomView);
        }
    }

    private void SetupButtonBar() {
        ButtonBarMaster = findViewById(R.id.buttonBarMaster);
        ButtonBarCom = findViewById(R.id.buttonBarCom);
        ButtonBarGPS = findViewById(R.id.buttonBarGPS);
        ButtonBarLW = findViewById(R.id.buttonBarLW);

        // Icons are drawn from settings before any listener is attached, so the bar is right on
        // first display.
        RefreshButtonBarStatus();

        // The master listener switches the other three through callOnClick, so they must carry
        // these listeners.
        ButtonBarMaster.setOnClickListener(new ButtonBarMasterOnClickListener(this, ButtonBarMaster));
        ButtonBarCom.setOnClickListener(new ButtonBarComOnClickListener(this, ButtonBarCom));
        ButtonBarGPS.setOnClickListener(new ButtonBarGPSOnClickListener(this, ButtonBarGPS));
        ButtonBarLW.setOnClickListener(new ButtonBarLWOnClickListener(this, ButtonBarLW));
    }

    private void SetupSwitches() {
        mSwitchCommsEnabled = findViewById(R.id.switchCommsEnabled);
        mSwitchCommsEnabled.setChecked(settings.getCommsEnabled());
        // Kept in a field so RefreshSwitchStatus can detach and reattach it.
        commsOnCheckedChangeListener = new CommsOnCheckedChangeListener(this, settings);
        mSwitchCommsEnabled.setOnCheckedChangeListener(commsOnCheckedChangeListener);

        mSwitchGPSEnabled = findViewById(R.id.switchGPSEnabled);
        mSwitchGPSEnabled.setChecked(settings.getGpsEnabled());
        gpsOnCheckedChangeListener = new GPSOnCheckedChangeListener(this, settings);
        mSwitchGPSEnabled.setOnCheckedChangeListener(gpsOnCheckedChangeListener);

        SwitchCompat mSwitchEnhancedGPS = findViewById(R.id.switchEnhancedGPS);
        mSwitchEnhancedGPS.setChecked(settings.getEnhancedGPS());
        mSwitchEnhancedGPS.setOnCheckedChangeListener(new EnhancedGPSChangeListener(this, settings));

        SwitchCompat mSwitchShakeEnabled = findViewById(R.id.switchShakeEnabled);
        mSwitchShakeEnabled.setChecked(settings.getShakeEnabled());
        mSwitchShakeEnabled.setOnCheckedChangeListener(new ShakeOnCheckedChangeListener(this, settings));

        SwitchCompat mSwitchPowerTriggerEnabled = findViewById(R.id.switchPowerTriggerEnabled);
        mSwitchPowerTriggerEnabled.setChecked(settings.getPowerTriggerEnabled());
        mSwitchPowerTriggerEnabled.setOnCheckedChangeListener(new PowerSwitchOnCheckedChangeListener(this, settings));

        SwitchCompat mSwitchPanicAudioRecording = findViewById(R.id.switchPanicAudioRecording);
        mSwitchPanicAudioRecording.setChecked(settings.getPanicAudioRecordingEnabled());
        // Receives only settings, not this activity.
        mSwitchPanicAudioRecording.setOnCheckedChangeListener(new PanicAudioRecordingOnCheckedChangeListener(settings));

        SwitchCompat mSwitchPhoneCalls = findViewById(R.id.switchPhoneCalls);
        mSwitchPhoneCalls.setChecked(settings.getPhoneCallEnabled());
        mSwitchPhoneCalls.setOnCheckedChangeListener(new PhoneCallsOnCheckedChangeListener(settings));

        // MinderMainUI detaches and re-attaches this same listener instance.
        mSwitchPhysicalPanicButtonEnabled = findViewById(R.id.switchPhysicalPanicButton);
        mSwitchPhysicalPanicButtonEnabled.setChecked(settings.getPhysicalPanicButtonEnabled());
        physicalPanicButtonOnCheckedChangeListener = new PhysicalPanicButtonOnCheckedChangeListener(this, settings);
        mSwitchPhysicalPanicButtonEnabled.setOnCheckedChangeListener(physicalPanicButtonOnCheckedChangeListener);

        // The lone-worker switches act on click, which a drag would not give, so dragging them is
        // blocked.
        LoneWorkerEnabled = findViewById(R.id.switchLoneWorkerEnabled);
        // setChecked fires no click listener, so showing the stored state here saves nothing, even
        // in the order used.
        LoneWorkerEnabled.setChecked(settings.getSettingsLoneworkerStatus());
        LoneWorkerEnabled.setOnClickListener(new LoneWorkerStatusOnClickListener(this, settings));
        LoneWorkerEnabled.setOnTouchListener(new SettingsSwitchOnTouchListener());

        LoneWorkerSensorsEnabled = findViewById(R.id.switchLoneWorkerSensors);
        LoneWorkerSensorsEnabled.setChecked(settings.getSettingsLoneworkerSensorEnabled());
        LoneWorkerSensorsEnabled.setOnClickListener(new LoneWorkerSensorEnabledOnClickListener(this, settings));
        LoneWorkerSensorsEnabled.setOnTouchListener(new SettingsSwitchOnTouchListener());

        SwitchCompat mSwitchLoneWorkerSoundRepeater = findViewById(R.id.switchLoneWorkerSoundRepeater);
        mSwitchLoneWorkerSoundRepeater.setChecked(settings.getSettingsLoneworkerSoundRepeaterEnabled());
        // Receives only settings, not this activity.
        mSwitchLoneWorkerSoundRepeater.setOnClickListener(new LoneWorkerSoundRepeaterEnabledOnClickListener(settings));
        mSwitchLoneWorkerSoundRepeater.setOnTouchListener(new SettingsSwitchOnTouchListener());

        showLogView = findViewById(R.id.textViewShowLog);

        SwitchCompat mSwitchShowLog = findViewById(R.id.switchShowLog);
        // Static, so the switch shows the last choice made on any earlier settings screen.
        mSwitchShowLog.setChecked(isShowLogEnabled);
        // Kept in a field so onDestroy can call StopThreads on this same instance.
        statusEnableSwitchListener = new StatusEnableSwitchListener(this);
        mSwitchShowLog.setOnCheckedChangeListener(statusEnableSwitchListener);

        // The log refresh stopped with the last screen, so it is started again here.
        if (isShowLogEnabled) {
            // setChecked above ran before this listener was attached and so fired nothing, which
            // is why the listener is called by hand.
            statusEnableSwitchListener.onCheckedChanged(mSwitchShowLog, true);
        }
    }

    /**
     * Ranges are inclusive. serviceToRestart 1 sends the lone-worker config, 2 restarts comms, 0
     * does nothing more. The lone-worker intervals are stored in seconds but shown in minutes.
     */
    private void SetupEditTexts() {
        mEditTextCommunicationInterval = findViewById(R.id.editTextCommunicationInterval);
        mEditTextCommunicationInterval.setText(String.valueOf(settings.getCommunicationInterval()));
        mEditTextCommunicationInterval.addTextChangedListener(new CommunicationIntervalTextWatcher(this, settings));
        // The interval must lie between 10 and 3600 inclusive; 9 and 3601 are both outside, and a
        // valid change leads to the comms restart (2).
        mEditTextCommunicationInterval.setOnFocusChangeListener(new FocusChangedListener(this, mEditTextCommunicationInterval, 10, 3600, 2));

        mEditTextSplashScreenDuration = findViewById(R.id.editTextSplashScreenDuration);
        mEditTextSplashScreenDuration.setText(String.valueOf(settings.getAlarmSplashDuration()));
        mEditTextSplashScreenDuration.addTextChangedListener(new SplashScreenDurationTextWatcher(this, settings));
        // Range 1 to 60, and nothing is restarted (0).
        mEditTextSplashScreenDuration.setOnFocusChangeListener(new FocusChangedListener(this, mEditTextSplashScreenDuration, 1, 60, 0));

        mEditTextShakeCountLimit = findViewById(R.id.editTextShakeCountLimit);
        mEditTextShakeCountLimit.setText(String.valueOf(settings.getShakeLimit()));
        mEditTextShakeCountLimit.addTextChangedListener(new ShakeCountLimitTextWatcher(this, settings));
        // Range 1 to 10, and nothing is restarted.
        mEditTextShakeCountLimit.setOnFocusChangeListener(new FocusChangedListener(this, mEditTextShakeCountLimit, 1, 10, 0));

        mEditTextPowerTriggerLimit = findViewById(R.id.editTextPowerTriggerLimit);
        mEditTextPowerTriggerLimit.setText(String.valueOf(settings.getPowerTriggerLimit()));
        mEditTextPowerTriggerLimit.addTextChangedListener(new PowerTriggerLimitTextWatcher(this, settings));
        // Range 2 to 10, so 1 is outside; nothing is restarted.
        mEditTextPowerTriggerLimit.setOnFocusChangeListener(new FocusChangedListener(this, mEditTextPowerTriggerLimit, 2, 10, 0));

        mEditTextAudioDuration = findViewById(R.id.editTextAudioDuration);
        mEditTextAudioDuration.setText(String.valueOf(settings.getPanicAudioRecordingDuration()));
        mEditTextAudioDuration.addTextChangedListener(new AudioDurationTextWatcher(this, settings));
        // Range 1 to 60, and nothing is restarted.
        mEditTextAudioDuration.setOnFocusChangeListener(new FocusChangedListener(this, mEditTextAudioDuration, 1, 60, 0));

        // PhoneCall dials this number. It has no range, so it is saved on every change.
        EditText mEditTextPhoneCallNumber = findViewById(R.id.editTextPhoneCallNumber);
        // The field gets its text before the watcher is added, so filling it saves nothing.
        mEditTextPhoneCallNumber.setText(settings.getPhoneCallNumber());
        mEditTextPhoneCallNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every keystroke; the stored number loses leading and trailing spaces
                // while the field keeps them, and an emptied field stores an empty string.
                settings.setPhoneCallNumber(s.toString().trim());
            }
        });

        mEditTextLoneWorkerScheduledCheckInterval = findViewById(R.id.editTextLoneWorkerScheduledCheckInterval);
        mEditTextLoneWorkerUserTimeout = findViewById(R.id.editTextLoneWorkerUserTimeout);
        mEditTextLoneWorkerSensorInterval = findViewById(R.id.editTextLoneWorkerSensorInterval);
        mEditTextLoneWorkerSensorDuration = findViewById(R.id.editTextLoneWorkerSensorDuration);
        mEditTextLoneWorkerSoundRepeaterDuration = findViewById(R.id.editTextLoneWorkerSoundRepeaterDuration);

        // Fills the five lone-worker fields before their watchers are added, so showing the stored
        // values does not save them.
        RefreshLWTextViews();

        mEditTextLoneWorkerScheduledCheckInterval.addTextChangedListener(new LWScheduledCheckIntervalTextWatcher(this, settings));
        // The range is in minutes, as shown: 1 to 1440; a valid change sends the lone-worker
        // config (1). A stored 3600 seconds shows as 60.
        mEditTextLoneWorkerScheduledCheckInterval.setOnFocusChangeListener(new FocusChangedListener(this, mEditTextLoneWorkerScheduledCheckInterval, 1, 1440, 1));

        mEditTextLoneWorkerUserTimeout.addTextChangedListener(new LWUserTimeoutTextWatcher(this, settings));
        // Shown and ranged as stored, without the division by 60: 10 to 600; a valid change sends
        // the lone-worker config.
        mEditTextLoneWorkerUserTimeout.setOnFocusChangeListener(new FocusChangedListener(this, mEditTextLoneWorkerUserTimeout, 10, 600, 1));

        mEditTextLoneWorkerSensorInterval.addTextChangedListener(new LWSensorIntervalTextWatcher(this, settings));
        // Minutes, 1 to 60; a stored 300 seconds shows as 5. A valid change sends the lone-worker
        // config.
        mEditTextLoneWorkerSensorInterval.setOnFocusChangeListener(new FocusChangedListener(this, mEditTextLoneWorkerSensorInterval, 1, 60, 1));

        mEditTextLoneWorkerSensorDuration.addTextChangedListener(new LWSensorDurationTextWatcher(this, settings));
        // Shown as stored, 5 to 120; a valid change sends the lone-worker config.
        mEditTextLoneWorkerSensorDuration.setOnFocusChangeListener(new FocusChangedListener(this, mEditTextLoneWorkerSensorDuration, 5, 120, 1));

        mEditTextLoneWorkerSoundRepeaterDuration.addTextChangedListener(new LWSoundRepeaterDurationTextWatcher(this, settings));
        // Shown as stored, 5 to 120; unlike the other lone-worker fields it sends no config (0).
        mEditTextLoneWorkerSoundRepeaterDuration.setOnFocusChangeListener(new FocusChangedListener(this, mEditTextLoneWorkerSoundRepeaterDuration, 5, 120, 0));
    }

    private void SetupButtons() {
        // Receives settings as well as this activity.
        findViewById(R.id.buttonPhysicalPanicButtonWipe).setOnClickListener(new PhysicalPanicButtonWipeOnClickListener(this, settings));

        findViewById(R.id.buttonLogCopy).setOnClickListener(new StatusCopyOnClickListener(this));
        findViewById(R.id.buttonLogClear).setOnClickListener(new StatusClearOnClickListener());
        findViewById(R.id.buttonLogFile).setOnClickListener(new StatusFileOnClickListener(this));

        // Opens the diagnostics screen on top of this one; this screen stays in the back stack.
        findViewById(R.id.buttonDiagnostics).setOnClickListener(v -> startActivity(new Intent(this, DiagnosticsActivity.class)));

        findViewById(R.id.buttonLogout).setOnClickListener(v -> {
            // The settings are cleared before either service is started, since the services act on
            // what they read from them.
            settings.Logout();

            // As the switches do: the services read the cleared settings and stop, cancelling
            // their alarms, and the widgets show their logged-out layout.
            startService(new Intent(this, CommunicationService.class));
            startService(new Intent(this, LoneWorkerBackgroundService.class));
            WidgetUpdater.UpdateWidgets(this);

            // Back to the login screen, with nothing of the session left behind it.
            Intent intent = new Intent(this, LoginMainUI.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // finish leads to onDestroy, which unregisters the receiver and stops the log threads.
            finish();
        });
    }

    /**
     * The notification's repair action runs the pairing again. An unchecked switch is checked
     * through its listener, which pairs and saves; a checked one only pairs again.
     */
    private void RepairPanicButton(Intent intent) {
        // equals is called on the constant, so an intent with no action gives false rather than
        // throwing.
        if (intent != null && REPAIR_ACTION.equals(intent.getAction())) {
            // Checking a switch that is already checked fires no listener, so the pairing is
            // started directly.
            if (mSwitchPhysicalPanicButtonEnabled.isChecked()) {
                physicalPanicButtonOnCheckedChangeListener.pairingProcess(mSwitchPhysicalPanicButtonEnabled);
            } else {
                // The listener is attached at this point, so this call runs it, and it pairs and
                // saves.
                mSwitchPhysicalPanicButtonEnabled.setChecked(true);
            }
        }
    }

    /**
     * Redraws the four bar buttons from settings, as AppWidgetFull does for the widget.
     */
    public void RefreshButtonBarStatus() {
        // Each of the four buttons has an on and an off icon, picked from its own stored flag; the
        // master icon shows getMinderEnabled alone, whatever the other three show.
        if (settings.getMinderEnabled()) {
            ButtonBarMaster.setImageResource(R.drawable.ic_main_on);
        } else {
            ButtonBarMaster.setImageResource(R.drawable.ic_main_off);
        }

        if (settings.getCommsEnabled()) {
            ButtonBarCom.setImageResource(R.drawable.ic_comm_on);
        } else {
            ButtonBarCom.setImageResource(R.drawable.ic_comm_off);
        }

        if (settings.getGpsEnabled()) {
            ButtonBarGPS.setImageResource(R.drawable.ic_location_on);
        } else {
            ButtonBarGPS.setImageResource(R.drawable.ic_location_off);
        }

        if (settings.getSettingsLoneworkerStatus()) {
            ButtonBarLW.setImageResource(R.drawable.ic_lw_on);
            // Only this button is tinted; SRC_ATOP paints the colour over the drawable's visible
            // pixels, and each branch sets its own colour, so a change of state also changes the
            // tint.
            ButtonBarLW.setColorFilter(ContextCompat.getColor(this, R.color.PrimaryButton), PorterDuff.Mode.SRC_ATOP);
        } else {
            ButtonBarLW.setImageResource(R.drawable.ic_lw_off);
            ButtonBarLW.setColorFilter(ContextCompat.getColor(this, R.color.FontNoTransparent), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Sets the switches the button bar changes from settings. The comms and GPS listeners are
     * detached meanwhile, so showing a value neither saves it again nor restarts the service.
     */
    public void RefreshSwitchStatus() {
        // The listener is removed only for the setChecked call and then the same instance goes
        // back, so the user's later changes are still saved.
        mSwitchCommsEnabled.setOnCheckedChangeListener(null);
        mSwitchCommsEnabled.setChecked(settings.getCommsEnabled());
        mSwitchCommsEnabled.setOnCheckedChangeListener(commsOnCheckedChangeListener);

        mSwitchGPSEnabled.setOnCheckedChangeListener(null);
        mSwitchGPSEnabled.setChecked(settings.getGpsEnabled());
        mSwitchGPSEnabled.setOnCheckedChangeListener(gpsOnCheckedChangeListener);

        // This switch acts on click, which setChecked does not trigger, so it needs no detaching.
        LoneWorkerEnabled.setChecked(settings.getSettingsLoneworkerStatus());
    }

    /**
     * Shows the stored lone-worker values. The watchers see the same text and save nothing.
     */
    public void RefreshLWTextViews() {
        // Stored seconds become whole minutes by integer division: 1800 shows as 30, and 90 shows
        // as 1.
        mEditTextLoneWorkerScheduledCheckInterval.setText(String.valueOf(settings.getSettingsLoneworkerAutomaticRequestInterval() / 60));
        mEditTextLoneWorkerUserTimeout.setText(String.valueOf(settings.getSettingsLoneworkerUserTimeout()));
        mEditTextLoneWorkerSensorInterval.setText(String.valueOf(settings.getSettingsLoneworkerSensorInterval() / 60));
        mEditTextLoneWorkerSensorDuration.setText(String.valueOf(settings.getSettingsLoneworkerSensorDuration()));
        mEditTextLoneWorkerSoundRepeaterDuration.setText(String.valueOf(settings.getSettingsLoneworkerSoundRepeaterDuration()));
    }

    /**
     * Runs after every lone-worker server round, whatever its result.
     */
    public void RefreshLWStatus() {
        // Only the switch is set; with its click listener, setChecked saves nothing and starts no
        // service.
        LoneWorkerEnabled.setChecked(settings.getSettingsLoneworkerStatus());
    }
}
