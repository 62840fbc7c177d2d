package com.branenor.models.external;

import android.os.AsyncTask;

import com.branenor.domain.Client;
import com.branenor.domain.ConnectionStatus;
import com.branenor.models.LocalOperations;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a request to the REST interface off the main thread and hands the reply to the client.
 */
public class AsyncRequest {

    /**
     * Sends the request; client.RequestDone(ja, status, methodName) runs on the main thread when it is done.
     *
     * @param client     The client to report to, also holding the client id and token
     * @param url        The address of the call
     * @param methodName The name of the method that receives the reply
     * @param type       The kind of request
     * @param pairs      The parameters of the call
     */
    public static void call(final Client<?> client, String url, final String methodName, REST.TYPES type, NameValuePair... pairs) {
        List<NameValuePair> params = new ArrayList<NameValuePair>(Arrays.asList(pairs));
        if (type.isSecure()) {
            Long timeStamp = LocalOperations.getValidTimeStamp(client.getCon()) / 1000;
            params = REST.sign(params, client.getClientId(), client.getClientToken(), timeStamp);
        } //end if

        final String address = REST.apiUrl(url);
        final String method = type.getMethod();
        final List<NameValuePair> sendParams = params;

        new AsyncTask<Void, Void, JSONArray>() {
            // 0 when there was no answer.
            private int statusCode = 0;

            protected JSONArray doInBackground(Void... v) {
                JSONArray ja = null;
                try {
                    String query = REST.query(sendParams);
                    // POST and PUT send the pairs as a form body, GET and DELETE in the query.
                    boolean inBody = method.equals("POST") || method.equals("PUT");
                    URL u = new URL(inBody || query.length() == 0 ? address : address + "?" + query);
                    HttpURLConnection con = (HttpURLConnection) u.openConnection();
                    con.setRequestMethod(method);
                    if (inBody) {
                        con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream os = con.getOutputStream();
                        os.write(query.getBytes("UTF-8"));
                        os.close();
                    } //end if

                    statusCode = con.getResponseCode();
                    InputStream is = statusCode < 400 ? con.getInputStream() : con.getErrorStream();
                    if (is != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        StringBuilder body = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            body.append(line);
                        } //end while
                        reader.close();
                        try {
                            ja = new JSONArray(body.toString());
                        } catch (JSONException e) {
                            ja = null;
                        } //end try
                    } //end if
                    con.disconnect();
                } catch (IOException e) {
                    statusCode = 0;
                    ja = null;
                } //end try
                return ja;
            }

            protected void onPostExecute(JSONArray ja) {
                ConnectionStatus status = statusCode >= 200 && statusCode < 300 ? ConnectionStatus.SUCCESS : ConnectionStatus.FAILURE;
                status.setStatusCode(statusCode);
                // Errors come as [{"message":"..."}].
                if (status == ConnectionStatus.FAILURE && ja != null && ja.length() > 0) {
                    JSONObject jo = ja.optJSONObject(0);
                    if (jo != null) {
                        status.setStatusMsg(jo.optString("message"));
                    } //end if
                } //end if
                client.RequestDone(ja, status, methodName);
            }
        }.execute();
    } //end call();
} //end AsyncRequest();
