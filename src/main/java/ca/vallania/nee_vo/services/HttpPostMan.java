/*
 * Performs an HTTP request on its own thread and delivers each outcome to a listener on the main
 * thread. execute stores the listener and starts the thread. run builds the URL from the base URL
 * plus the path extension, sends Basic authorization and a JSON content type, writes a body only
 * for POST, and reads the body only for 2xx codes. After each attempt the thread waits on its own
 * monitor and repeats only if setRetry(true) was called after that attempt began; otherwise it
 * disconnects and ends.
 */
package ca.vallania.nee_vo.services;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ca.vallania.nee_vo.services.callbacks.CallResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostMan<T> extends Thread {

    public interface ResponseListener<T> {
        void onResponse(CallResponse cResponse);
        void onError(Exception exception);
    }

    /**
     * Each constant carries the verb string passed to setRequestMethod.
     */
    public enum HTTPMethod {
        Get("GET"),
        Post("POST");

        private String value;

        HTTPMethod(String value) {
            this.value = value;
        }
    }

    /**
     * Starts true so that a single request is made, and run resets it to true before each attempt,
     * so every repeat needs a fresh retry request.
     */
    private boolean mustTerminate = true;
    private String request;
    private int responseCode;
    private StringBuffer responseStr;
    private HTTPMethod method;
    private String URL;
    private String path_extension;
    private String credentials;
    private ResponseListener<T> listener;
    private int timeout;

    /**
     * Default timeout in milliseconds, copied into each instance by the constructor, so a later
     * change affects only new instances.
     */
    public static int TIMEOUT = 30000;

    /**
     * Must be set before execute. Left unset, the concatenation in run begins with "null", URL
     * parsing fails, and the failure reaches onError.
     */
    public void setURL(String url) {
        this.URL = url;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Only takes effect if called after an attempt has started, because run overwrites the flag at
     * the start of every attempt.
     */
    public void setRetry(boolean retry) {
        mustTerminate = !retry;
    }

    public HttpPostMan(String request, String path_extension, String credentials, HTTPMethod method) {
        this.request = request;
        this.path_extension = path_extension;
        this.credentials = credentials;
        this.method = method;
        this.timeout = TIMEOUT;
    }

    /**
     * Thread.start can be called only once per instance, so each instance executes at most one
     * time.
     */
    public void execute(ResponseListener<T> listener) {
        this.listener = listener;
        start();
    }

    @Override
    public void run() {

        HttpURLConnection connection = null;

        do {
            synchronized (this) {
                try {
                    mustTerminate = true;
                    // Closes the previous attempt's connection before a retry opens a new one.
                    if (connection != null) {
                        connection.disconnect();
                    }

                    URL url = new URL(URL + path_extension);
                    Log.d("HttpPostMan", String.format("Requesting %s ...", url));
                    connection = (HttpURLConnection) url.openConnection();

                    connection.setReadTimeout(timeout);
                    connection.setConnectTimeout(timeout); // milliseconds
                    connection.setRequestMethod(method.value);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // The credentials string is sent unchanged, so it must already be the Base64
                    // form that Basic authorization expects.
                    connection.setRequestProperty("Authorization", "Basic " + credentials);
                    if (method == HTTPMethod.Post) {
                        connection.setDoOutput(true);

                        DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                        // The body is always sent as UTF-8, whatever the platform default charset
                        // is.
                        byte[] outputInBytes = request.getBytes("UTF-8");
                        writer.write(outputInBytes, 0, outputInBytes.length);
                        writer.flush();
                        writer.close();
                    }

                    // Read response
                    responseCode = connection.getResponseCode();
                    responseStr = new StringBuffer();

                    CallResponse response = new CallResponse();

                    // Non-2xx responses carry only the status code: the error body is never read
                    // and the raw response stays unset.
                    if (responseCode>=200 && responseCode<300) {

                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        String line;
                        while ((line = in.readLine()) != null) {
                            responseStr.append(line);
                        }
                        in.close();

                        connection.disconnect();

                        response.setResponseCode(responseCode);
                        response.setRawResponse(responseStr.toString());
                    } else {
                        response.setResponseCode(responseCode);
                    }

                    // The listener is called on the main looper, with the response object built
                    // for this attempt.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    });

                } catch (Exception e) {
                    // Any failure, including a malformed URL or a timeout, goes to onError, and
                    // the thread still goes on to wait.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }

                try {
                    // wait releases the monitor while blocked; an interrupt forces the loop to
                    // end.
                    wait();
                } catch (InterruptedException e) {
                    mustTerminate = true;
                }
            }

        } while (!mustTerminate);

        // Closes the last connection, including non-2xx ones, which were not disconnected after
        // reading.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
