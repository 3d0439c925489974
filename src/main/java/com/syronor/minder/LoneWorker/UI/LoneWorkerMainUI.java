/*
 * Shows the lone worker alert over the lock screen, or closes it when the launching intent or a
 * later one sets KillMeKey to true. onCreate and onNewIntent both branch on KillMeKey: true goes
 * to UITermination, and otherwise the reason, last status and last check texts are filled from
 * extras and the user is notified. Once the map is ready, a timer redraws the GPS position every
 * five seconds on the UI thread, while a second timer repeats vibration and the notification sound
 * at the interval from settings. UITermination and onDestroy stop both timers, the GPS sensor, the
 * ringtone and the wake lock.
 */
package com.syronor.minder.LoneWorker.UI;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.syronor.minder.LoneWorker.UI.Listeners.AcknowledgeButtonOnClickListener;
import com.syronor.minder.LoneWorker.UI.Listeners.PanicButtonOnClickListener;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;
import com.syronor.utilities.notifyUser.NotifyUser;
import com.syronor.utilities.sensorUtilities.abstracts.aSensor;
import com.syronor.utilities.sensorUtilities.enumerations.eSensorType;
import com.syronor.utilities.sensorUtilities.factories.fSensors;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Alert screen shown over the lock screen, with acknowledge and panic buttons, a live location map
 * and an optional repeating sound and vibration. It holds a partial wake lock until UITermination
 * or onDestroy.
 */
public class LoneWorkerMainUI extends AppCompatActivity implements OnMapReadyCallback
{
    private Settings settings;
    private PowerManager.WakeLock wakeLock;
    private GoogleMap googleMap;
    private Timer GoogleMapUpdateTimer;
    private Timer soundTimer;
    private Ringtone ringtone;

    /**
     * Created only in onMapReady, so it stays null and the cleanup paths skip it when the map
     * never becomes ready.
     */
    private aSensor GPSSensor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        settings = new Settings(this);

        //keep the CPU alive
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        // The lock is acquired before the kill check, so UITermination always finds wakeLock set.
        // It is released in UITermination, or in onDestroy when the screen goes another way.
        wakeLock.acquire();

        Bundle extras = getIntent().getExtras();
        // KillMeKey must be both present and true; a false value falls through and shows the
        // screen.
        if(extras != null && extras.containsKey(KillMeKey) && extras.getBoolean(KillMeKey)) {
            UITermination();
        }
        else {
            SetupUI(extras);

            //send notification
            NotifyUser.NotifyWithAllMethods(this);
        }
    }

    /**
     * Stops every repeating task and releases the wake lock before finish, so nothing keeps
     * running once the screen closes. Each member is null-checked because a kill request in
     * onCreate arrives before SetupUI or onMapReady have created them.
     */
    public void UITermination()
    {
        //Cleanup
        if(GPSSensor != null)
            GPSSensor.cleanUp();
        if(GoogleMapUpdateTimer != null) {
            GoogleMapUpdateTimer.cancel();
            // purge drops the cancelled tasks from the timer's queue.
            GoogleMapUpdateTimer.purge();
        }
        if(wakeLock.isHeld())
            wakeLock.release();

        if(soundTimer != null)
        {
            soundTimer.cancel();
            soundTimer.purge();
        }

        if(ringtone != null)
        {
            ringtone.stop();
            // Clearing the field also makes a sound task that is already running skip its play
            // call, since it checks ringtone for null.
            ringtone = null;
        }

        finish();
    }

    /**
     * A screen recreated on rotation or destroyed by the system releases what UITermination would,
     * without finishing, so a recreated screen stays open.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(GPSSensor != null)
            GPSSensor.cleanUp();
        if(GoogleMapUpdateTimer != null)
            GoogleMapUpdateTimer.cancel();
        if(wakeLock.isHeld())
            wakeLock.release();
        if(soundTimer != null)
            soundTimer.cancel();
        if(ringtone != null)
            ringtone.stop();
    }

    private void SetupUI(Bundle extras)
    {
        // The layout is set first because the views, buttons and map fragment below are looked up
        // in it.
        setContentView(R.layout.activity_lone_worker_main_ui);

        // TYPE_SYSTEM_OVERLAY is set only when overlay drawing is allowed; the flags below are
        // added either way.
        if (android.provider.Settings.canDrawOverlays(this)) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        }
        else{
            Logger.LogWarning("Permission for Overlay is not granted. Loneworker wont be shown above lock screen.");
        }
        // These flags show the screen above the keyguard, ask to dismiss it, turn the screen on
        // and keep it on while the alert is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        //Change ActionBar Logo from code
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            //Enable the ActionBar Center Image
            ab.setDisplayShowCustomEnabled(true);
            // Inflate the ActionBar XML
            View v = this.getLayoutInflater().inflate(R.layout.actiobar, new LinearLayout(this),false);
            //Initialize the Resources
            ImageView imageView = v.findViewById(R.id.ActionBarLogo);
            //Removing the margins of the ImageView
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            imageView.setLayoutParams(params);
            //Put the ActionBar into UI
            ab.setCustomView(v);
        }

        //set listeners on acknowledge button
        ImageButton ackButton = findViewById(R.id.LoneWorkerAcknowledgeButton);
        if(ackButton != null) {
            ackButton.setOnClickListener(new AcknowledgeButtonOnClickListener(this));
        }

        ImageButton panicButton = findViewById(R.id.LoneWorkerPanicButton);
        if(panicButton != null) {
            panicButton.setOnClickListener(new PanicButtonOnClickListener(this));
        }

        //Reason Text
        UpdateTexts(extras);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.LoneWorkerMap);
        // getMapAsync later calls onMapReady, which starts the GPS sensor and the map timer.
        if(supportMapFragment != null)
            supportMapFragment.getMapAsync(this);

        //Sound Repeater
        try
        {
            if(settings.getSettingsLoneworkerSoundRepeaterEnabled())
            {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

                // The first run fires at once and then repeats every repeater duration seconds, so
                // a duration of 10 gives a 10000 ms period. A zero or negative duration makes
                // schedule throw, which the catch below logs, leaving the ringtone created but
                // never played.
                soundTimer = new Timer();
                soundTimer.schedule(new TimerTask(){
                    @Override
                    public void run()
                    {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if(v != null){
                            // VibrationEffect exists from API 26. Older versions use the
                            // millisecond overload.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                v.vibrate(VibrationEffect.createOneShot(1000,VibrationEffect.DEFAULT_AMPLITUDE));
                            else
                                v.vibrate(1000);
                        }

                        // Calling play only when the sound is not already playing keeps a long
                        // sound from restarting on each tick.
                        if(ringtone != null && !ringtone.isPlaying()) {
                            ringtone.play();
                        }
                    }
                }, 0, settings.getSettingsLoneworkerSoundRepeaterDuration() * 1000L);
            }
        }
        catch (Exception e)
        {
            Logger.LogError("Error on initializing Sound and Vibration repeater.", e);
        }



    }

    /**
     * Only keys present in extras change their TextView, so a later intent through onNewIntent can
     * update one text and leave the others as they were; null extras change nothing.
     */
    private void UpdateTexts(Bundle extras)
    {
        if(extras != null)
        {
            TextView reason = findViewById(R.id.LoneWorkerReasonTextView);
            if(reason != null && extras.containsKey(ReasonKey))
                reason.setText(extras.getString(ReasonKey));

            TextView lastStatus = findViewById(R.id.LoneWorkerLastStatusTextView);
            if(lastStatus != null && extras.containsKey(LastStatusKey))
                lastStatus.setText(extras.getString(LastStatusKey));

            TextView lastCheck = findViewById(R.id.LoneWorkerLastCheckTextView);
            if(lastCheck != null && extras.containsKey(LastCheckKey))
                lastCheck.setText(extras.getString(LastCheckKey));
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // Same kill rule as onCreate; a screen that is already showing is closed in place rather
        // than opened anew.
        if(extras != null && extras.containsKey(KillMeKey) && extras.getBoolean(KillMeKey)) {
            UITermination();
        }
        else {
            //update the texts
            UpdateTexts(extras);
            //send notification
            NotifyUser.NotifyWithAllMethods(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back button is disabled on this screen.
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        Logger.LogDebug("Google Maps are ready!");

        // The GPS sensor is requested only once the map exists, so location updates never arrive
        // before there is a map to draw them on.
        GPSSensor = fSensors.getSensor(this, eSensorType.GPS);

        if(GPSSensor != null){
            GoogleMapUpdateTimer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    //Make sure to run on UI thread.
                    runOnUiThread(() -> {
                        UpdateGoogleMapsWithCurrentLocation();
                    });
                }
            };
            // The first redraw comes after five seconds, then one every five seconds.
            GoogleMapUpdateTimer.schedule(tt, 5000, 5000);
        }
    }

    /**
     * Redraws only when latitude, longitude and accuracy are all present; a partial reading leaves
     * the last drawing in place.
     */
    private void UpdateGoogleMapsWithCurrentLocation()
    {
        if(GPSSensor != null){
            Bundle b = GPSSensor.getData();
            if(b.containsKey("Latitude") && b.containsKey("Longitude") && b.containsKey("Accuracy")) {

                // Clearing first removes the circles from the previous tick, so only the latest
                // position shows.
                googleMap.clear();
                LatLng coordinate = new LatLng(b.getDouble("Latitude"), b.getDouble("Longitude"));
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(coordinate);   //set center
                // The accuracy value is used directly as the radius in meters, so an accuracy of
                // 25 draws a 25 m circle.
                circleOptions.radius(b.getFloat("Accuracy"));   //set radius in meters
                circleOptions.strokeWidth(2);
                circleOptions.fillColor(Color.parseColor("#804BA8F4"));

                googleMap.addCircle(circleOptions);

                // The same options are reused for a 4 m solid black dot at the centre, drawn on
                // top of the accuracy circle.
                circleOptions.radius(4);
                circleOptions.strokeWidth(0);
                circleOptions.fillColor(Color.BLACK);
                googleMap.addCircle(circleOptions);

                // Zoom level 16 keeps the camera centred on the latest coordinate.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 16));
            }
        }
    }

    /**
     * Extra keys: ReasonKey, LastStatusKey and LastCheckKey fill the texts in UpdateTexts, and
     * KillMeKey closes the screen.
     */
    public static final String ReasonKey = "ReasonKey";
    public static final String LastStatusKey = "LastStatusKey";
    public static final String LastCheckKey = "LastCheckKey";
    public static final String ResultKey = "ResultKey";
    public static final String KillMeKey = "KillMeKey";
}
