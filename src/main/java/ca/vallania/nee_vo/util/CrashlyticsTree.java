package ca.vallania.nee_vo.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

/**
 * Sends Timber's info, warning and error lines to Crashlytics; errors that carry a throwable are
 * recorded as non-fatal exceptions. Verbose and debug lines are dropped.
 */
public class CrashlyticsTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority < Log.INFO)
            return;

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(tag != null ? tag + ": " + message : message);
        if (t != null && priority >= Log.ERROR)
            crashlytics.recordException(t);
    }
}
