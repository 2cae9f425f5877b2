// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics is not served).
// There is no report server: while collection is enabled, logs and recorded exceptions go to
// logcat under the tag "Crashlytics".
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics
{
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance()
    {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled)
    {
        collectionEnabled = enabled;
    }

    public void log(String message)
    {
        if (collectionEnabled)
            Log.i(TAG, message);
    }

    public void recordException(Throwable throwable)
    {
        if (collectionEnabled)
            Log.e(TAG, "Recorded exception", throwable);
    }
}
