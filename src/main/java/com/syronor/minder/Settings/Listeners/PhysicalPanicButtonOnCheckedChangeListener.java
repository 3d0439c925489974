/*
 * Runs the Bluetooth panic button switch. Checking it starts pairingProcess, which works on a
 * background single-thread executor held in a static field. The worker uses the saved device
 * address. If there is none, it scans for 15 seconds and saves the first device found. It then
 * opens a connection, waits up to 15 seconds and reports the result as a notification. Unchecking
 * it interrupts that worker through StopTimer, closes the connection and removes the notification.
 * When pairing fails, the switch and the stored setting are turned off on the UI thread with the
 * listener detached.
 */
package com.syronor.minder.Settings.Listeners;

import android.bluetooth.BluetoothDevice;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.syronor.minder.PanicButton.BluetoothPanicButton;
import com.syronor.minder.Settings.SettingsActivity;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.generalUtilities.CheckStatus;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhysicalPanicButtonOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{

    private final Settings Settings;
    private final SettingsActivity BaseContext;
    /**
     * Built once in the constructor, so the disable path can cancel the same toast that
     * pairingProcess shows.
     */
    private final Toast toast;

    public PhysicalPanicButtonOnCheckedChangeListener(SettingsActivity baseContext, Settings settings)
    {
        this.BaseContext = baseContext;
        this.Settings = settings;

        toast = Toast.makeText(baseContext, "Started bluetooth pairing." + System.lineSeparator() + "Check notification for progress...", Toast.LENGTH_SHORT);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        BluetoothPanicButton panicButton = BluetoothPanicButton.getInstance(BaseContext);

        if (isChecked) {
            pairingProcess(compoundButton);
        }
        else {
            // The pairing worker is interrupted first, so the connection is not closed while a
            // wait is still pending.
            StopTimer();
            toast.cancel();
            panicButton.CloseConnection(false);
            BluetoothPanicButton.DeleteNotification(BaseContext);
        }

        // Saved for both states after branching. Because pairingProcess only submits work, the
        // setting is already true when the worker later checks it.
        Settings.setPhysicalPanicButtonEnabled(isChecked);
    }

    /**
     * Static, so it is shared by every instance of this listener. StopTimer sets it back to null
     * after shutting it down.
     */
    private static ExecutorService executorService = null;

    public void pairingProcess(CompoundButton buttonView)
    {
        BluetoothPanicButton panicButton = BluetoothPanicButton.getInstance(BaseContext);

        toast.show();

        BluetoothPanicButton.CreateNotification(BaseContext, "Panic button connecting. Please wait...", true, false);

        if (executorService == null || !executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }

        executorService.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // If no address is saved, start the discovery routine.
                if (Settings.getPhysicalPanicButtonAddress().isEmpty()) {
                    // With Bluetooth off there is nothing to scan. The notification and the switch
                    // reset go through runOnUiThread because views may only be touched on the UI
                    // thread.
                    if (!CheckStatus.isBluetoothEnabled()) {
                        BaseContext.runOnUiThread(() -> {
                            BluetoothPanicButton.CreateNotification(BaseContext, "Bluetooth is disabled.", false, true);

                            // The listener is detached while unchecking so this reset does not
                            // re-enter onCheckedChanged and run the disable path; the setting is
                            // turned off with the switch.
                            buttonView.setOnCheckedChangeListener(null);
                            buttonView.setChecked(false);
                            buttonView.setOnCheckedChangeListener(PhysicalPanicButtonOnCheckedChangeListener.this);
                            Settings.setPhysicalPanicButtonEnabled(false);
                        });
                        return;
                    }

                    panicButton.StartScan();

                    // The lock is the anonymous Runnable itself. The wait works as a 15-second
                    // scan window that ends on timeout, or early on an interrupt such as the one
                    // from shutdownNow in StopTimer. On interrupt the notification is removed and
                    // the switch is left as it is.
                    synchronized (this) {
                        try {
                            BluetoothPanicButton.CreateNotification(BaseContext, "No previous device found. Searching for devices...", true, false);
                            this.wait(15000);
                        }
                        catch (InterruptedException e) {
                            StopTimer();

                            BluetoothPanicButton.DeleteNotification(BaseContext);
                            return;
                        }
                    }

                    panicButton.StopScan();

                    // The break keeps only the first entry. If the map is empty the address stays
                    // empty, and the check below then reports that no devices were found.
                    for (Map.Entry<String, BluetoothDevice> entry : panicButton.getDevices().entrySet()) {
                        Settings.setPhysicalPanicButtonAddress(entry.getValue().getAddress());
                        break;
                    }
                }

                boolean _status;

                if (Settings.getPhysicalPanicButtonAddress().isEmpty()) {
                    BaseContext.runOnUiThread(() -> {
                        BluetoothPanicButton.CreateNotification(BaseContext, "No devices found!", false, true);

                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(false);
                        buttonView.setOnCheckedChangeListener(PhysicalPanicButtonOnCheckedChangeListener.this);
                        Settings.setPhysicalPanicButtonEnabled(false);
                    });
                    return;
                }
                else if (!panicButton.CreateConnection()) {
                    BaseContext.runOnUiThread(() -> {
                        BluetoothPanicButton.CreateNotification(BaseContext, "Bluetooth is disabled.", false, true);

                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(false);
                        buttonView.setOnCheckedChangeListener(PhysicalPanicButtonOnCheckedChangeListener.this);
                        Settings.setPhysicalPanicButtonEnabled(false);
                    });
                    return;
                }

                // Gives the connection up to 15 seconds before isEnabled is read. An interrupt
                // exits the same way as during the scan.
                synchronized (this) {
                    try {
                        BluetoothPanicButton.CreateNotification(BaseContext, "Device found. Connecting...", true, false);
                        this.wait(15000);
                    }
                    catch (InterruptedException e) {
                        StopTimer();

                        BluetoothPanicButton.DeleteNotification(BaseContext);
                        return;
                    }
                }

                _status = panicButton.isEnabled();

                if (!_status) {
                    BaseContext.runOnUiThread(() -> {
                        // The reset happens only if the setting is still on. If the user unchecked
                        // the switch meanwhile, the disable path has already cleaned up.
                        if (Settings.getPhysicalPanicButtonEnabled()) {
                            BluetoothPanicButton.CreateNotification(BaseContext, "Unable to connect. Panic Button is disabled.", false, true);

                            // Reset button state and setting without triggering listener again.
                            buttonView.setOnCheckedChangeListener(null);
                            buttonView.setChecked(false);
                            buttonView.setOnCheckedChangeListener(PhysicalPanicButtonOnCheckedChangeListener.this);
                            Settings.setPhysicalPanicButtonEnabled(false);
                        }
                    });
                }
                else {
                    BaseContext.runOnUiThread(() -> BluetoothPanicButton.CreateNotification(BaseContext, "Panic button is operational.", false, false));
                }
            }
        });
    }

    /**
     * shutdownNow interrupts a running pairing task, which lands it in one of its catch blocks.
     * Clearing the field lets the next pairingProcess create a new executor. This is called both
     * from the UI disable path and from the worker's own catch blocks.
     */
    private void StopTimer()
    {
        if (executorService != null) {
            executorService.shutdownNow();

            executorService = null;
        }
    }
}
