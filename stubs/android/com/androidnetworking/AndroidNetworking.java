// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking, not served):
// a small working HTTP GET (see ANRequest).
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking
{
    /** Nothing to set up: each request opens its own HttpURLConnection. */
    public static void initialize(Context context)
    {
    }

    public static ANRequest.GetRequestBuilder get(String url)
    {
        return new ANRequest.GetRequestBuilder(url);
    }
}
