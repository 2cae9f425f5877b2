// Stand-in for Firebase Analytics (the lead chose a stand-in over firebase-analytics 17.0.0).
// There is no analytics server: each event goes to logcat under the tag "Analytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics
{
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static class Event
    {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static class Param
    {
        public static final String ITEM_NAME = "item_name";
    }

    public static FirebaseAnalytics getInstance(Context context)
    {
        return instance;
    }

    public void logEvent(String name, Bundle params)
    {
        Log.i("Analytics", name + " " + params);
    }
}
