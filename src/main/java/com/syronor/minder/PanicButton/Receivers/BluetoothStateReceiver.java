/*
 * Drives the panic button's reconnection loop with exact alarms that also fire while the device is
 * idle. A system Bluetooth disconnect or adapter change, or a failed success check, goes to
 * onDisconnection, which closes the link and schedules a reconnection broadcast back to this
 * receiver after a delay that grows with the attempt count. That broadcast opens a new connection
 * and schedules a success check 30 seconds later, whose outcome either resets the count or feeds
 * onDisconnection again. The count and delay are static, so they carry from one broadcast to the
 * next within the process.
 */
package com.syronor.minder.PanicButton.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.syronor.minder.PanicButton.BluetoothPanicButton;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.generalUtilities.CheckStatus;
import com.syronor.utilities.loggerUtility.Logger;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BluetoothStateReceiver extends WakefulBroadcastReceiver {
    public static final String ScheduledReconnectionAction = "ScheduledReconnectionAction";
    public static final String ScheduledReconnectionSuccessCheckAction = "ScheduledReconnectionSuccessCheckAction";

    /**
     * Milliseconds between opening a connection and checking whether it took.
     */
    private static final int SuccessCheckDelay = 30000;
    /**
     * Current wait before the next reconnection alarm, in milliseconds; only onDisconnection sets
     * it.
     */
    private static int Delay = 30000;
    /**
     * Attempts made in the current run of failures; reset on a confirmed connection, on any
     * broadcast that is neither scheduled action, and once it reaches 26.
     */
    private static int ReconnectionCounter = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Process the scheduled bluetooth reconnection attempt
        if (intent.getAction() != null) {
            if (ScheduledReconnectionAction.contentEquals(intent.getAction()))
            {
                // We are reconnecting and the device was not connected.
                if (!BluetoothPanicButton.getInstance(context).isEnabled()) {
                    Settings settings = new Settings(context);
                    if (!settings.getMinderEnabled())
                        return;

                    // Init the device connection.
                    BluetoothPanicButton.getInstance(context).CreateConnection();

                    // Setup the timer to check if the device was
                    // successfully connected after 30 secs.
                    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (alarm != null)
                    {
                        Intent AlarmIntent = new Intent(context,BluetoothStateReceiver.class);
                        AlarmIntent.setAction(ScheduledReconnectionSuccessCheckAction);

                        // Request code 144 differs from the 143 used for reconnection alarms, so
                        // the two kinds never replace each other, while FLAG_CANCEL_CURRENT keeps
                        // at most one pending check.
                        PendingIntent pIntent = PendingIntent.getBroadcast(context,144,AlarmIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE); //Get instance of broadcast pending alarm
                        alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + SuccessCheckDelay), pIntent); //Alarm is set with the delay.

                        DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
                        Logger.LogDebug("Next Bluetooth Success Check: " + dtfOut.print(System.currentTimeMillis() + SuccessCheckDelay));
                    }
                } else {
                    // Already connected when the alarm fired, so the run of failures ends.
                    ReconnectionCounter = 0;
                }
            }
            else if (ScheduledReconnectionSuccessCheckAction.contentEquals(intent.getAction())) {
                if (BluetoothPanicButton.getInstance(context).isEnabled()) {
                    ReconnectionCounter = 0;
                } else {
                    // Looks like the reconnection failed.
                    onDisconnection(context);
                }
            } else {
                // Any other action resets the count before the checks below, so a disconnection
                // reported by the system always starts onDisconnection from the 30-second tier.
                ReconnectionCounter = 0;
            }

            // These system broadcasts act only while the button reports enabled; the adapter state
            // change is handled the same way whatever the new state is. The two scheduled actions
            // match none of them.
            if ("android.bluetooth.device.action.ACL_DISCONNECTED".contentEquals(intent.getAction())) {
                if (BluetoothPanicButton.getInstance(context).isEnabled())
                    onDisconnection(context);
            } else if ("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED".contentEquals(intent.getAction())) {
                if (BluetoothPanicButton.getInstance(context).isEnabled())
                    onDisconnection(context);
            } else if ("android.bluetooth.adapter.action.STATE_CHANGED".contentEquals(intent.getAction())) {
                if (BluetoothPanicButton.getInstance(context).isEnabled())
                    onDisconnection(context);
            }
        }
    }

    /**
     * Picks the wait from the count before raising it: counts 0 to 9 wait 30 s, 10 to 19 wait 270
     * s and 20 to 25 wait 570 s, so a failing button gets 26 attempts; at 26 a
     * permanent-disconnection notice is shown, the count returns to 0 and nothing is scheduled.
     * For example, count 9 waits 30 s and becomes 10, so the next failure waits 270 s.
     */
    private void onDisconnection(Context context) {
        // Based on how many reconnection attempts were made, change the delay between
        // attempts.
        if (ReconnectionCounter < 10) {
            Delay = 30000;
        } else if (ReconnectionCounter < 20 ) {
            Delay = 270000;
        } else if (ReconnectionCounter >= 26) {
            BluetoothPanicButton.CreateNotification(context, "Panic Button Permanently Disconnected!", false, true);
            ReconnectionCounter = 0;
            return; // End of reconnection attempts
        } else {
            Delay = 570000;
        }

        ReconnectionCounter++;
        Logger.LogWarning("Bluetooth Button: Disconnected!");
        Logger.LogInfo("Reconnection Attempt: " + ReconnectionCounter);

        BluetoothPanicButton.getInstance(context).CloseConnection(true);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null)
        {
            // With Bluetooth off or the physical panic button setting off, no retry alarm is set,
            // though the count has already been raised and the connection closed.
            if (!CheckStatus.isBluetoothEnabled())
                return;

            Settings settings = new Settings(context);
            if (!settings.getPhysicalPanicButtonEnabled())
                return;

            BluetoothPanicButton.CreateNotification(context, "Panic Button Disconnected!", false, true);

            Intent AlarmIntent = new Intent(context,BluetoothStateReceiver.class);
            AlarmIntent.setAction(ScheduledReconnectionAction);

            // Same pending-intent rule as the success check, with request code 143: a new
            // disconnection replaces any reconnection alarm still waiting.
            PendingIntent pIntent = PendingIntent.getBroadcast(context,143,AlarmIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE); //Get instance of broadcast pending alarm
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + Delay), pIntent); //Alarm is set with the delay.

            DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
            Logger.LogDebug("Next Bluetooth Reconnection: " + dtfOut.print(System.currentTimeMillis() + Delay));
        }
    }
}
