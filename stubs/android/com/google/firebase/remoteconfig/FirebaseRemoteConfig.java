// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config is not served).
// Values come from the defaults XML resource (<defaultsMap><entry><key/><value/></entry>...),
// read with the context held by FirebaseApp. There is no remote server, so a fetch succeeds
// with no new values and activating it changes nothing: the defaults stay in force.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig
{
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setDefaultsAsync(int xmlResId)
    {
        try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(xmlResId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("key"))
                    key = parser.nextText();
                else if (event == XmlPullParser.START_TAG && parser.getName().equals("value"))
                    value = parser.nextText();
                else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry") && key != null) {
                    values.put(key, value == null ? "" : value);
                    key = null;
                    value = null;
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** No remote server: the fetch succeeds and brings no new values. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds)
    {
        return Tasks.forResult(null);
    }

    /** Nothing was fetched, so nothing is activated (false). */
    public Task<Boolean> activate()
    {
        return Tasks.forResult(false);
    }

    public boolean getBoolean(String key)
    {
        return Boolean.parseBoolean(values.get(key));
    }

    public String getString(String key)
    {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
