package ca.vallania.nee_vo.services.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the push messages. A message's data holds its text ("message") and the unit it is
 * about ("PropaneDeviceId"); both go out in the "NeeVoNotification" broadcast, which the
 * foreground NeeVoActivity shows as a banner.
 */
public class NeeVoFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> data = remoteMessage.getData();

        Intent intent = new Intent("NeeVoNotification");
        intent.putExtra("message", data.get("message"));
        intent.putExtra("PropaneDeviceId", data.get("PropaneDeviceId"));
        // Ordered, so the receiver can set its result code.
        sendOrderedBroadcast(intent, null);
    }
}
