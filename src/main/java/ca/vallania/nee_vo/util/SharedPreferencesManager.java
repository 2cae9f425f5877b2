package ca.vallania.nee_vo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences, one instance for the whole process, created by the first activity.
 */
public class SharedPreferencesManager {

    static final String PREFS = "nee_vo_preferences";

    private static SharedPreferencesManager sInstance;

    private final SharedPreferences mPreferences;

    private SharedPreferencesManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesManager instance(Context context) {
        if (sInstance == null)
            sInstance = new SharedPreferencesManager(context.getApplicationContext());
        return sInstance;
    }
}
