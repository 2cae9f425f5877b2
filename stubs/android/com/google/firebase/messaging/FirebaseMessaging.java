// Stand-in for Firebase Cloud Messaging's token source (com.google.firebase:firebase-messaging
// is not served). There is no push service: the token is a random id made once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging
{
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance()
    {
        return instance;
    }

    public Task<String> getToken()
    {
        return Tasks.forResult(token);
    }
}
