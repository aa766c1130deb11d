/*
 * Stand-in for Firebase Cloud Messaging's service, which no registry here serves. The host
 * (Android, or Robolectric in the tests) creates the service; messages and tokens are handed to
 * it by whoever calls onMessageReceived and onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
