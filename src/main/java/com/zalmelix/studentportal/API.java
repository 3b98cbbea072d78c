/*
 * Sends form-encoded POST requests to the portal server and returns the raw reply body as text. A
 * single static OkHttpClient is built on first use and then reused. POST blocks until the body is
 * read, so callers run it on a background thread. Any exception becomes a fixed reply whose Status
 * is ERROR.
 */
package com.zalmelix.studentportal;

import android.content.ContentValues;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class API {

    public static OkHttpClient client;

    public static String POST(String api, ContentValues cv){
        if(client == null){
            // Create client for API command
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .build();
        }

        try{
            // Create post data values
            if(cv == null) cv = new ContentValues();

            // Create post data
            FormBody.Builder builder = new FormBody.Builder();
            for (Map.Entry<String, Object> item : cv.valueSet()) {
                // A null value throws here and lands in the catch, so the call returns the error
                // reply.
                builder.add(item.getKey(), item.getValue().toString());
            }
            builder.add("Device", "android");
            RequestBody post = builder.build();

            // Create request
            Request request = new Request.Builder()
                    .url(getApiServer(api))
                    .post(post)
                    .build();

            // Fetch response
            return client.newCall(request).execute().body().string();
        } catch (Exception e) {
            // Returned for any exception, not only time-outs. org.json accepts the single quotes,
            // so callers parse it like a server reply.
            return "{'Status':'ERROR','Message':'Request failed due to time-out. please try again'}";
        }
    }

    // Full url for given API type
    public static String getApiServer(String api){
        // The name is appended with no separator, so it must be relative, e.g. "login.php".
        return App.API_SERVER + api;
    }

    // Create the shared client if not yet created
    public void API() {
        if(client == null){
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .build();
        }
    }
}
