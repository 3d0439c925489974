/*
 * Polls the server for communications sent to the configured site and turns each one into a system
 * notification. DownloadMessages reads the server address and site from Settings and fetches
 * through WebConnect. It parses the JSON list into CommsModel objects with Gson, builds a title
 * and text for each message, and posts it. Tapping the notification opens CommsUI with that
 * message serialized back to JSON under the "comm" extra.
 */
package com.syronor.minder.Utilities.Connection.Polling;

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
import com.syronor.minder.Utilities.Connection.API.APIResponse;
import com.syronor.minder.Utilities.Connection.Polling.Model.CommsModel;
import com.syronor.minder.Utilities.Connection.WebConnect;
import com.syronor.minder.Utilities.Settings;
import com.syronor.utilities.loggerUtility.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Polling mechanism - checks server for possible message received.
 */

public class PollingMechanism {
	// region Local Vars

	private static PollingMechanism pollingMechanism;
	/**
	 * Set only by the first getInstance call; contexts passed to later calls are ignored.
	 */
	private final Context Caller;

	// endregion

	// region Singleton Construction
	private PollingMechanism(Context context) { Caller = context; }

	public static PollingMechanism getInstance(Context context) {
		if (pollingMechanism == null) {
			pollingMechanism = new PollingMechanism(context);
		}
		return pollingMechanism;
	}
	// endregion

	// region Polling
	public void DownloadMessages() {
		Logger.LogInfo("Polling server for messages...");
		// Settings are read on every poll, so a changed server address or site takes effect on the
		// next call.
		Settings settings = new Settings(Caller);

		APIResponse response = new WebConnect(Caller, settings.getServerAddress()).GetCommsUpdates(settings.getSite().ID);

		if (response != null) {
			if (response.Success) {
				if (response.Data == null) {
					Logger.LogInfo("No new messages!");
				} else {
					// The anonymous TypeToken subclass keeps the List<CommsModel> element type
					// that erasure would drop, so Gson builds CommsModel objects; commsType values
					// "0", "1" and "2" map to the enum through their @SerializedName names.
					Type modelCollectionType = new TypeToken<List<CommsModel>>() {
					}.getType();
					List<CommsModel> commsModels = new Gson().fromJson(response.Data, modelCollectionType);

					// Gson gives null for empty text or the JSON literal null; an empty array
					// instead logs "0 new messages!" and posts nothing.
					if (commsModels == null) {
						Logger.LogInfo("No new messages!");
					} else {
						Logger.LogInfo(commsModels.size() + " new messages!");

						/****************************************************
						 * Process each comm received.
						 ****************************************************/
						for (CommsModel model : commsModels) {
							Intent notificationIntent = new Intent(Caller, CommsUI.class);
							notificationIntent.putExtra("comm", new Gson().toJson(model));
							// Using commsID as the request code gives each message its own
							// PendingIntent; a repeated ID reuses it, and FLAG_UPDATE_CURRENT
							// replaces its extras.
							PendingIntent contentIntent = PendingIntent.getActivity(Caller, model.commsID, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

							// FIXME: Bit messy to give specific notifications for POI and Event Forward types.
							String title = model.commsType == CommsModel.CommunicationType.StringData ? Caller.getString(R.string.notification_comms_string) : model.commsType == CommsModel.CommunicationType.POIForward ? Caller.getString(R.string.notification_comms_POI) : Caller.getString(R.string.notification_comms_event);
							String content = "Sent by " + model.fromUser;

							// Forwarded events carry a JSON object of strings in data: "Name"
							// replaces the title, "Device" replaces the text, and other keys are
							// ignored. For {"Name":"Fall","Device":"Watch"} the notification reads
							// "Fwd: Fall" with the text "Device: Watch".
							if (model.commsType == CommsModel.CommunicationType.EventForwarding) {
								Type modelType = new TypeToken<Map<String, String>>() {
								}.getType();
								Map<String, String> map = new Gson().fromJson(model.data, modelType);

								if (map != null) {
									for (String key : map.keySet()) {
										if (key.equals("Name")) {
											title = "Fwd: " + map.get(key);
										} else if (key.equals("Device")) {
											content = "Device: " + map.get(key);
										}
									}
								}
							}

							/********************************************************
							 * Show notification - if there's something to show.
							 ********************************************************/
							if (model.data != null) {
								NotificationManager notificationManager = (NotificationManager) Caller.getSystemService(Context.NOTIFICATION_SERVICE);

								// Android 8.0 and later need a channel; creating one that already
								// exists does not reset it, so repeating this for each message is
								// fine.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									int importance = NotificationManager.IMPORTANCE_HIGH;
									NotificationChannel channel = new NotificationChannel("Minder", "Minder", importance);
									channel.setBypassDnd(true);
									notificationManager.createNotificationChannel(channel);

									Notification notification = new NotificationCompat.Builder(Caller, channel.getId())
											.setSmallIcon(R.drawable.ic_stat_logo)
											.setContentTitle(title)
											.setContentText(content)
											.setContentIntent(contentIntent)
											.setDefaults(Notification.DEFAULT_ALL)
											.setAutoCancel(true)
											.build();

									// Posting with commsID as the notification ID replaces a shown
									// notification for the same message instead of adding a copy.
									notificationManager.notify(model.commsID, notification);
								}
								else {
									// Before Android 8.0 the channel ID is ignored, so no channel
									// is created.
									Notification notification = new NotificationCompat.Builder(Caller, "Minder")
											.setSmallIcon(R.drawable.ic_stat_logo)
											.setContentTitle(title)
											.setContentText(content)
											.setContentIntent(contentIntent)
											.setDefaults(Notification.DEFAULT_ALL)
											.setAutoCancel(true)
											.build();

									notificationManager.notify(model.commsID, notification);
								}
							}
						}
					}
				}
			} else {
				// A failed or null response is only logged; no notification is posted.
				Logger.LogError("Communication failed: " + response.ResponseMessage);
			}
		} else {
			Logger.LogError("Communication failed: Response was null! ");
		}
	}
	// endregion
}
