/*
 * Checks whether a connected Wi-Fi network actually reaches the internet and stores the verdict
 * through LocalOperations.setValidConnection. onHandleIntent reacts to the system
 * connectivity-change action or a custom check action, and on connected Wi-Fi it runs
 * NetworkCheck. That AsyncTask fetches a probe URL and reports "true" or "false" to the main
 * thread. When Wi-Fi is down nothing is written, so the stored value stays as it was.
 */
package com.branenor.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.branenor.models.LocalOperations;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkService extends IntentService {
	
	private ConnectivityManager cm;
	
	public NetworkService() {
		super("NetworkService");
		
	}
	
	public NetworkService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {			
		String action = intent.getAction();
		cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals("com.branenor.CHECKNETWORK")){
			 NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		        if (mWifi.isConnected()) {
		        	// The probe URL comes from the system property "branenor.netcheck", defaulting
		        	// to the Android site.
		        	new NetworkCheck().execute(System.getProperty("branenor.netcheck", "http://www.android.com"));
		        }
		}
	}
	
	public class NetworkCheck extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection urlConnection = null;
			
			URL url;
			try {
				url = new URL(params[0]);
			} catch (MalformedURLException e1) {
				// A malformed probe URL is reported as a valid connection.
				return "true";
			}
			
			boolean returnValidConnection = false;
			
			try {
			     urlConnection = (HttpURLConnection) url.openConnection();
			     urlConnection.setConnectTimeout(5000);
			     urlConnection.setReadTimeout(5000);
			     // Opening the input stream performs the request and follows redirects, so getURL
			     // afterwards holds the final host; a portal redirecting the probe to its own host
			     // yields "false".
			     InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			     // A redirect to another host means the network is not really usable
			     returnValidConnection = url.getHost().equals(urlConnection.getURL().getHost());
			} catch (IOException e) {
				// Any I/O failure, including hitting the 5-second connect or read timeout, counts
				// as no valid connection.
				return "false";
			} finally {
			     if (urlConnection != null)
			    	 urlConnection.disconnect();
			}
			return returnValidConnection ? "true" : "false";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread; only the two literal results change the stored flag.
			if(getApplicationContext() != null)
			if(result.equals("true"))
				LocalOperations.setValidConnection(getApplicationContext(), true);
			else if(result.equals("false"))
				LocalOperations.setValidConnection(getApplicationContext(), false);
		}

    }

}
