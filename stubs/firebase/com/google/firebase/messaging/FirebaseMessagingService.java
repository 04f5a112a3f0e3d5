// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served for the
// support library. Delivering a message is the push service's part: a test or the start calls
// onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
