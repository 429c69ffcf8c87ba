/*
 * Posts a user id and token as a form to the server's register endpoint on a background thread,
 * returning nothing to the caller.
 */
package com.valladex.keptaaenergy.c;

import android.os.AsyncTask;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;

public class RegisterUserTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {

        // Callers pass the token first, then the id; fewer than two arguments throws
        // ArrayIndexOutOfBoundsException.
        String user_token = params[0];
        String user_id = params[1];

        OkHttpClient client = new OkHttpClient();

        //define the request body
        RequestBody form_body = new FormBody.Builder()
                .add("user_id", user_id)
                .add("user_token", user_token)
                .build();

        //create request object to make the http post request
        Request request = new Request.Builder()
                .url("https://www.app-server.example/register_data.php")
                .post(form_body)
                .build();

        //send request
        try {
            // Only closing the response matters; its status isn't read, and closing frees the
            // connection.
            client.newCall(request).execute().close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
