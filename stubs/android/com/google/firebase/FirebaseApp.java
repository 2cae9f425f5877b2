// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common is not served).
// It only holds the application context that the other Firebase stand-ins read resources with.
// The app calls initializeApp once, from its Application.onCreate, as apps without the
// library's start-up provider do.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context)
    {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static FirebaseApp getInstance()
    {
        if (instance == null)
            throw new IllegalStateException("FirebaseApp.initializeApp(Context) was not called");
        return instance;
    }

    public Context getApplicationContext()
    {
        return applicationContext;
    }
}
