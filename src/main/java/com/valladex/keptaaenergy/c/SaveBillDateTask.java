/*
 * Posts a bill date, energy company and user id as a form to the server's save endpoint on a
 * background thread, with no result back to the caller.
 */
package com.valladex.keptaaenergy.c;

import android.os.AsyncTask;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;

public class SaveBillDateTask extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... params) {

        // Arguments must come as bill date, company, user id; fewer than three throws
        // ArrayIndexOutOfBoundsException.
        String bill_date = params[0];
        String energy_company = params[1];
        String user_id = params[2];

        OkHttpClient client = new OkHttpClient();

        //define the request body
        RequestBody form_body = new FormBody.Builder()
                .add("bill_date", bill_date)
                .add("energy_company", energy_company)
                .add("user_id", user_id)
                .build();

        //create request object to make the http post request
        Request request = new Request.Builder()
                .url("https://www.app-server.example/save_bill_date.php")
                .post(form_body)
                .build();

        //send request
        try {
            client.newCall(request).execute().close();
        } catch (IOException e) {
            // A network failure is only printed; the task still finishes and returns null.
            e.printStackTrace();
        }

        return null;
    }
}
