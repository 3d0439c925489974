// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service push messages and
// new tokens are handed to. No push server reaches this host, so nothing arrives by itself; the
// base methods do nothing.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    /**
     * Messages are handed over by calling the service, not by binding to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
