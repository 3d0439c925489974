/*
 * Runs a set of device and connectivity checks and shows each result as green or red text in the
 * diagnostics layout. onCreate calls RunDiagnostics, which checks network, GPS, vibration, sound
 * mode and Bluetooth on the UI thread. Only when a network is available does it start
 * ServerDiagnostics on the shared static thread pool. That task probes the server on TCP port 80
 * and, if it answers, submits the alarm and lone worker tests, which post their results back with
 * runOnUiThread. The pool, the cached alarm task, the lone worker result and firstRun are static,
 * so a recreated instance reuses them; onBackPressed resets them.
 */
package com.syronor.minder.Main.UI;

import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.syronor.minder.PanicButton.BluetoothPanicButton;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Alarms.Tasks.PendingAlarmTasks;
import com.syronor.minder.Utilities.Connection.Model.Enumerations.LWDeviceResponseEnum;
import com.syronor.minder.Utilities.Connection.Model.EventModel.Enumerations.NotificationSeverity;
import com.syronor.minder.common.communication.controllers.ComController;
import com.syronor.utilities.generalUtilities.CheckStatus;
import com.syronor.utilities.networkingUtilities.NetworkTypeEnum;
import com.syronor.utilities.networkingUtilities.Networking;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiagnosticsActivity extends AppCompatActivity
{
    /**
     * Static so a recreated activity keeps the same pool. onCreate creates it when it is absent,
     * and StopThreads shuts it down and clears it.
     */
    private static ExecutorService threadPool;
    /**
     * The cached alarm test. While it is non-null, TestAlarm reads its result instead of sending
     * another alarm. It is cleared on back press.
     */
    private static PendingAlarmTasks pendingAlarmTasks;
    /**
     * Result of the last server lone worker check, shown again while firstRun is false.
     */
    private static boolean loneWorkerSuccess;
    /**
     * True from a start without saved state until a lone worker check has completed. It decides
     * whether the lone worker check calls the server or reuses loneWorkerSuccess.
     */
    private static boolean firstRun = true;

    /**
     * Back ends the diagnostic session. Running tasks are interrupted, and the cache and flag are
     * reset, so the next visit sends a new alarm and asks the server again.
     */
    @Override
    public void onBackPressed()
    {
        StopThreads();
        pendingAlarmTasks = null;
        firstRun = true;

        super.onBackPressed();
    }

    /**
     * shutdownNow interrupts running tasks, which can end a TestAlarm wait early. Setting the
     * field to null lets the next onCreate build a fresh pool.
     */
    private void StopThreads()
    {
        if (threadPool != null)
        {
            threadPool.shutdownNow();
            threadPool = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_diagnostics);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayShowCustomEnabled(true);

            View mCustomView = getLayoutInflater().inflate(R.layout.actiobar, new LinearLayout(this), false);

            actionBar.setCustomView(mCustomView);
        }

        if (threadPool == null)
        {
            threadPool = Executors.newCachedThreadPool();
        }

        // With saved state, such as after recreation, firstRun keeps its static value, so an
        // already finished lone worker check is reused rather than repeated.
        if (savedInstanceState == null)
        {
            firstRun = true;
        }

        RunDiagnostics();
    }

    /**
     * All checks except the network one finish synchronously. The server, alarm and lone worker
     * rows are filled later by NetworkDiagnostics and the background tasks it starts.
     */
    private void RunDiagnostics()
    {
        NetworkDiagnostics();
        GPSDiagnostics();
        VibrationNotifications();
        SoundNotifications();
        BluetoothDiagnostics();
    }

    /**
     * With a connection, it shows the network type name and starts the server probe. Without one,
     * it marks the lone worker, alarm and server rows as having no connection, because none of
     * those tests can run. If the NetworkStatus view is missing, neither branch does anything.
     */
    private void NetworkDiagnostics()
    {
        TextView networkView = findViewById(R.id.NetworkStatus);

        if (CheckStatus.isNetworkAvailable(this))
        {
            NetworkTypeEnum type = Networking.getNetworkType(this);

            if (networkView != null)
            {
                networkView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                networkView.setText(type.name());

                ServerDiagnostics();
            }
        }
        else
        {
            if (networkView != null)
            {
                networkView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                networkView.setText(R.string.NoConnection);

                TextView loneWorkerView = findViewById(R.id.LoneWorkerStatus);

                if (loneWorkerView != null)
                {
                    loneWorkerView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    loneWorkerView.setText(R.string.NoConnection);
                }

                TextView alarmView = findViewById(R.id.AlarmStatus);

                if (alarmView != null)
                {
                    alarmView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    alarmView.setText(R.string.NoConnection);
                }

                TextView serverView = findViewById(R.id.ServerStatus);

                if (serverView != null)
                {
                    serverView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    serverView.setText(R.string.NoConnection);
                }
            }
        }
    }

    /**
     * Three outcomes: green when the device has GPS and it is enabled, a red "check settings" when
     * GPS exists but is off, and a red "no device support" when there is no GPS.
     */
    private void GPSDiagnostics()
    {
        TextView gpsView = findViewById(R.id.GPSStatus);

        if (CheckStatus.isGPSAvailable(this))
        {
            boolean gpsEnabled = CheckStatus.isGPSEnabled(this);

            if (gpsView != null && gpsEnabled)
            {
                gpsView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                gpsView.setText(R.string.Available);
            }
            else
            {
                if (gpsView != null)
                {
                    gpsView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    gpsView.setText(R.string.CheckSettings);
                }
            }
        }
        else
        {
            if (gpsView != null)
            {
                gpsView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                gpsView.setText(R.string.NoDeviceSupport);
            }
        }
    }

    private void VibrationNotifications()
    {
        TextView vibrationView = findViewById(R.id.VibrationStatus);

        if (CheckStatus.isVibrationAvailable(this))
        {
            if (vibrationView != null)
            {
                vibrationView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                vibrationView.setText(R.string.Available);
            }
        }
        else
        {
            if (vibrationView != null)
            {
                vibrationView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                vibrationView.setText(R.string.NoDeviceSupport);
            }
        }
    }

    private void SoundNotifications()
    {
        TextView soundView = findViewById(R.id.SoundStatus);

        // If the DnD setting cannot be read, the exception is ignored and silent mode alone
        // decides.
        boolean isDnd = false;

        try
        {
            isDnd = CheckStatus.isPhoneInDnDMode(this);
        }
        catch (Settings.SettingNotFoundException ignored) { }

        boolean isSilent = CheckStatus.isPhoneInSilentMode(this);

        // Either DnD or silent mode marks sound as silent in red.
        if (isDnd || isSilent)
        {
            if (soundView != null)
            {
                soundView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                soundView.setText(R.string.Silent);
            }
        }
        else
        {
            if (soundView != null)
            {
                soundView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                soundView.setText(R.string.Available);
            }
        }
    }

    /**
     * Checks run in order: hardware support, then adapter enabled, then whether the
     * BluetoothPanicButton is enabled. The first one that fails decides the red message.
     */
    private void BluetoothDiagnostics()
    {
        TextView bluetoothView = findViewById(R.id.BluetoothStatus);

        if (bluetoothView != null)
        {
            if (!CheckStatus.isBluetoothAvailable())
            {
                bluetoothView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                bluetoothView.setText(R.string.NoDeviceSupport);
            }
            else if (!CheckStatus.isBluetoothEnabled())
            {
                bluetoothView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                bluetoothView.setText(R.string.CheckSettings);
            }
            else if (BluetoothPanicButton.getInstance(this).isEnabled())
            {
                bluetoothView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                bluetoothView.setText(R.string.Available);
            }
            else
            {
                bluetoothView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                bluetoothView.setText(R.string.Disabled);
            }
        }
    }

    /**
     * The TCP probe runs on a pool thread so the UI thread does not block while it waits. Every
     * view update is posted back with runOnUiThread.
     */
    private void ServerDiagnostics()
    {
        threadPool.submit(() ->
        {
            com.syronor.minder.Utilities.Settings settings = new com.syronor.minder.Utilities.Settings(this);

            String serverAddress = settings.getServerAddress();

            serverAddress = serverAddress.replace("https://", "");
            serverAddress = serverAddress.replace("http://", "");
            // Only the host is probed: a port or path after it is cut off.
            serverAddress = serverAddress.split("[/:]")[0];

            TextView serverView = findViewById(R.id.ServerStatus);

            // Port 80 is probed whatever scheme or port the stored address names.
            boolean success = CheckStatus.isReachableByTcp(serverAddress, 80, 3000);

            if (success)
            {
                if (serverView != null)
                {
                    runOnUiThread(() ->
                    {
                        serverView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                        serverView.setText(R.string.Available);
                    });

                    // The alarm and lone worker tests start only when the server answers and the
                    // ServerStatus view exists. Each submits its own task to the pool.
                    TestAlarm();
                    TestLoneWorker();
                }
            }
            else
            {
                // An unreachable server also marks the alarm and lone worker rows unreachable,
                // because their tests are skipped.
                if (serverView != null)
                {
                    runOnUiThread(() ->
                    {
                        serverView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        serverView.setText(R.string.Unreachable);

                        TextView loneWorkerView = findViewById(R.id.LoneWorkerStatus);

                        if (loneWorkerView != null)
                        {
                            loneWorkerView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                            loneWorkerView.setText(R.string.Unreachable);
                        }

                        TextView alarmView = findViewById(R.id.AlarmStatus);

                        if (alarmView != null)
                        {
                            alarmView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                            alarmView.setText(R.string.Unreachable);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a diagnostic alarm at most once per session and shows whether it succeeded. The alarm
     * view is looked up before the task is submitted, and the lambdas below capture it.
     */
    private void TestAlarm()
    {
        TextView alarmView = findViewById(R.id.AlarmStatus);

        threadPool.submit(new Runnable()
        {
            @Override
            public void run()
            {
                if (pendingAlarmTasks == null)
                {
                    // The class lock is held until the wait below has ended, so a recreated
                    // instance reads the cached task only then.
                    synchronized (DiagnosticsActivity.class)
                    {
                        // The Runnable itself is passed to PendingAlarmTasks and is also the
                        // monitor waited on below. A notify on it ends the wait before 5000 ms;
                        // otherwise the wait times out.
                        pendingAlarmTasks = new PendingAlarmTasks(DiagnosticsActivity.this, "Diagnostic", NotificationSeverity.Info.ordinal(), getResources().getString(R.string.alarm_description_diagnostic), this);

                        pendingAlarmTasks.SerialAlarmSending();

                        synchronized (this)
                        {
                            try
                            {
                                // An interrupt from shutdownNow also ends the wait, and the result
                                // is read anyway.
                                this.wait(5000);
                            }
                            catch (InterruptedException ex) { /* Ignored */ }
                        }
                    }
                }

                // Read after the wait whether or not sending has finished, so a slow send shows as
                // failed. A task cached while its first instance still waits is read once that
                // wait has ended.
                boolean success;
                synchronized (DiagnosticsActivity.class)
                {
                    success = pendingAlarmTasks.isAlarmSendSuccessfully();
                }

                if (success)
                {
                    runOnUiThread(() ->
                    {
                        if (alarmView != null)
                        {
                            alarmView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            alarmView.setText(R.string.Available);
                        }
                    });
                }
                else
                {
                    runOnUiThread(() ->
                    {
                        if (alarmView != null)
                        {
                            alarmView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                            alarmView.setText(R.string.AlarmSendingFailed);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the result of ComController.CheckLoneworkerGroup: green "available" when it returns
     * true, red "not in group" otherwise. The view is looked up before the task is submitted.
     */
    private void TestLoneWorker()
    {
        TextView loneWorkerView = findViewById(R.id.LoneWorkerStatus);

        threadPool.submit(() ->
        {
            // The server is asked until a check has completed, with a fixed coordinate string.
            // Otherwise the stored result is shown again.
            if (firstRun)
            {
                String coordinates = "0.0,0.0,0.0";
                // A blocking call made on a pool thread. firstRun is cleared only after it
                // returns, so a recreation while it is still running asks the server again.
                loneWorkerSuccess = ComController.CheckLoneworkerGroup(this, LWDeviceResponseEnum.Ok, coordinates);
                firstRun = false;
            }

            if (loneWorkerSuccess)
            {
                runOnUiThread(() ->
                {
                    if (loneWorkerView != null)
                    {
                        loneWorkerView.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                        loneWorkerView.setText(R.string.Available);
                    }

                });
            }
            else
            {
                runOnUiThread(() ->
                {
                    if (loneWorkerView != null)
                    {
                        loneWorkerView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        loneWorkerView.setText(R.string.NotInGroup);
                    }

                });
            }
        });
    }
}
