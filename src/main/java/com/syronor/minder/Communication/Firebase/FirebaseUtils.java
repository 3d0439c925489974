/*
 * Turns Firebase Cloud Messaging data messages into system notifications that open CommsUI when
 * tapped. onMessageReceived maps MESSAGE_TYPE to a CommsModel type and parses COMM_ID and SITE_ID.
 * It builds a CommsModel from the remaining payload fields, serialises it as the "comm" extra of a
 * PendingIntent, and posts a notification whose texts depend on the type. Nothing happens unless
 * LoginMainUI.settings exists and has comms enabled. The comm ID keys both the pending intent and
 * the notification.
 */
package com.syronor.minder.Communication.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syronor.minder.Communication.UI.CommsUI;
import com.syronor.minder.R;
import com.syronor.minder.Utilities.Connection.Polling.Model.CommsModel;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class FirebaseUtils extends FirebaseMessagingService {

    /**
     * Runs when Firebase issues or refreshes the device token; the token is only logged and is not
     * stored or sent anywhere here.
     */
    @Override
    public void onNewToken(final String token) {
        Logger.LogDebug("Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Logger.LogDebug("Firebase - From: " + remoteMessage.getFrom());
        super.onMessageReceived(remoteMessage);
        // Check if message contains a data payload.
        if(remoteMessage.getData().size() > 0) {
            Logger.LogDebug("Firebase - Message data payload: " + remoteMessage.getData());

            // Messages arrive while the static settings may not be loaded yet, so a null settings
            // object drops the message just as disabled comms do.
            if ((com.syronor.minder.Login.UI.LoginMainUI.settings != null) && (com.syronor.minder.Login.UI.LoginMainUI.settings.getCommsEnabled())) {
                //MessageType
                CommsModel.CommunicationType commsType = null;
                // Only the exact, case-sensitive values "POI", "Event" and "Communication" are
                // recognised; a missing, null or unknown type leaves commsType null, and the
                // message is only logged at the end.
                if (remoteMessage.getData().containsKey("MESSAGE_TYPE")) {
                    String messageType = remoteMessage.getData().get("MESSAGE_TYPE");
                    if (messageType != null) {
                        switch (messageType) {
                            case "POI":
                                commsType = CommsModel.CommunicationType.POIForward;
                                break;
                            case "Event":
                                commsType = CommsModel.CommunicationType.EventForwarding;
                                break;
                            case "Communication":
                                commsType = CommsModel.CommunicationType.StringData;
                                break;
                        }
                    }
                }

                if (commsType != null) {
                    Logger.LogDebug("Firebase - Message Type : "+ commsType);
                    int commsID;
                    int siteID;
                    String commsID_raw = remoteMessage.getData().get("COMM_ID");
                    String siteID_raw = remoteMessage.getData().get("SITE_ID");

                    // If either ID is absent, the message is dropped without logging.
                    if(commsID_raw != null && siteID_raw != null) {
                        // A non-numeric COMM_ID or SITE_ID makes Integer.parseInt throw
                        // NumberFormatException, which nothing in this method catches.
                        commsID = Integer.parseInt(remoteMessage.getData().get("COMM_ID"));
                        siteID = Integer.parseInt(remoteMessage.getData().get("SITE_ID"));


                        // MESSAGE_DATA, SENT_AT and USER_FROM may be absent and then pass through
                        // as null.
                        CommsModel newComm = new CommsModel(commsID, siteID, remoteMessage.getData().get("MESSAGE_DATA"),
                                commsType, remoteMessage.getData().get("SENT_AT"), remoteMessage.getData().get("USER_FROM"));


                        Intent intent = new Intent(getApplicationContext(), CommsUI.class);

                        Gson myGson = new Gson();
                        // CommsUI receives the comm only as this JSON string under the "comm" key,
                        // so the two sides must agree on the CommsModel field layout.
                        intent.putExtra("comm", myGson.toJson(newComm));

                        // NEW_TASK is needed to start an activity from a service context;
                        // CLEAR_TOP reuses an existing CommsUI instead of stacking another on top
                        // of it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Using commsID as the request code gives each comm its own pending
                        // intent, while FLAG_UPDATE_CURRENT refreshes the extra when a comm with
                        // the same ID arrives again.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), newComm.commsID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        // For example, a "POI" message gets notification_comms_POI, and any type
                        // other than StringData and POIForward falls through to the event title.
                        String title = (newComm.commsType == CommsModel.CommunicationType.StringData) ?
                                getApplicationContext().getString(R.string.notification_comms_string) :
                                ((newComm.commsType == CommsModel.CommunicationType.POIForward) ?
                                        getApplicationContext().getString(R.string.notification_comms_POI) :
                                        getApplicationContext().getString(R.string.notification_comms_event));

                        // A missing USER_FROM shows as "Sent by null".
                        String subtitle = "Sent by " + newComm.fromUser;
                        String longtext = "Information";

                        if (newComm.commsType == CommsModel.CommunicationType.EventForwarding) {
                            Type type = new TypeToken<Map<String, String>>() {
                            }.getType();

                            // For events, the data field is expected to be a JSON object of string
                            // values; only Name, Description and Device change the text, and other
                            // keys are ignored. No or empty data gives no map, and the texts above
                            // stay.
                            Map<String, String> message = new Gson().fromJson(newComm.data, type);

                            if (message != null) {
                                // If a key appears in the map, its value replaces the default
                                // text; for example, {"Name":"Door"} turns the title into "Fwd:
                                // Door".
                                for (String key : message.keySet()) {
                                    switch (key) {
                                        case "Name":
                                            title = "Fwd: " + message.get(key);
                                            break;
                                        case "Description":
                                            longtext = "Description: " + message.get(key);
                                            break;
                                        case "Device":
                                            subtitle = "Device: " + message.get(key);
                                            break;
                                    }
                                }
                            }
                        }

                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // Android 8.0 and later need a channel before posting; creating the same
                        // channel ID again on each message does not change settings the user has
                        // already set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String CHANNEL_ID = "Minder";
                            String CHANNEL_NAME = "Minder";
                            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                            channel.setBypassDnd(true);
                            notificationManager.createNotificationChannel(channel);

                            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channel.getId())
                                    .setSmallIcon(R.drawable.ic_stat_logo)
                                    .setContentTitle(title)
                                    .setContentText(subtitle)
                                    .setContentIntent(pendingIntent)
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setAutoCancel(true)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(longtext))
                                    .build();

                            // Posting with commsID as the notification ID replaces any visible
                            // notification for the same comm instead of adding a second one.
                            notificationManager.notify(newComm.commsID, notification);
                        } else {
                            // Before Android 8.0 NotificationCompat ignores the channel ID, so no
                            // channel is created and the same builder settings are used.
                            String CHANNEL_ID = "Minder";

                            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                                    .setSmallIcon(R.drawable.ic_stat_logo)
                                    .setContentTitle(title)
                                    .setContentText(subtitle)
                                    .setContentIntent(pendingIntent)
                                    .setDefaults(Notification.DEFAULT_ALL)
                                    .setAutoCancel(true)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(longtext))
                                    .build();

                            notificationManager.notify(newComm.commsID, notification);
                        }
                    }
                } else {
                    // Reached only for an unrecognised or missing MESSAGE_TYPE; missing IDs are
                    // dropped silently above.
                    Logger.LogDebug("Firebase - Message Type not found, ignoring message: " + remoteMessage.getData());
                }
            }
        }
    }
}
