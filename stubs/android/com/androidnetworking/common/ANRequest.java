// Stand-in for Fast Android Networking's request (not served): a GET run on its own thread with
// HttpURLConnection; the JSON answer (or the error) is handed to the listener on the main looper.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ANRequest
{
    private final String url;

    private ANRequest(String url)
    {
        this.url = url;
    }

    public static class GetRequestBuilder
    {
        private final String url;

        public GetRequestBuilder(String url)
        {
            this.url = url;
        }

        public ANRequest build()
        {
            return new ANRequest(url);
        }
    }

    public void getAsJSONObject(JSONObjectRequestListener listener)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts a thread of its own, whereas the library runs its requests on its own
        // executor.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                boolean ok = code >= 200 && code < 300;
                String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
                if (ok) {
                    JSONObject json = new JSONObject(body);
                    mainHandler.post(() -> listener.onResponse(json));
                } else {
                    // The status code and body go only into the message here; the library's
                    // ANError keeps them in fields of their own, read with getErrorCode and
                    // getErrorBody.
                    ANError error = new ANError("HTTP " + code + ": " + body, null);
                    mainHandler.post(() -> listener.onError(error));
                }
            } catch (Exception e) {
                ANError error = new ANError(e.toString(), e);
                mainHandler.post(() -> listener.onError(error));
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }).start();
    }

    private static String read(InputStream in) throws java.io.IOException
    {
        if (in == null)
            return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
