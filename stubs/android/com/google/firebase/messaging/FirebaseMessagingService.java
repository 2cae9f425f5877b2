// Stand-in for Firebase Cloud Messaging's service base class (firebase-messaging is not
// served). There is no push service: delivering a message is the host's part, which creates the
// service and calls onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    public void onMessageReceived(RemoteMessage message)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
