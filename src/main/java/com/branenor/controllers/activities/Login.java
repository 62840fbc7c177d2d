/*
 * Runs the login screen, which either forwards straight to Menu or lets the user sign in. onStart
 * reads any notification extra and calls starterMethod. If stored credentials and a registration
 * id exist, starterMethod opens Menu; otherwise it wires the form. A login runs as a chain of
 * tagged UserCalls requests answered in recieveReturnData: authorize, then register the client,
 * then save the client id and token. If no GCM registration id is stored, one is fetched on a
 * background thread. Both paths end in savePreferences and afterWebCall. Sign-up goes through
 * FreeUser, whose result fills the form and starts the login.
 */
package com.branenor.controllers.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.domain.ConnectionStatus;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.external.UserCalls;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class Login extends Activity implements OnAsyncDone {
	private EditText et_email, et_pass;
	private ProgressBar pgBar;
	private String last_email;
	private Button btn_login,btn_sign_up;
	private GoogleCloudMessaging gcm;
	private String regId;
	/**
	 * The sender id handed to gcm.register in registerInBackground.
	 */
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final boolean DEBUG_MODE_GCM = false;
	public static final boolean DEBUG_LOGS = false;
	
	/**
	 * AUTHORIZE and CLEINT_REGISTER tag UserCalls requests so recieveReturnData can tell them
	 * apart; NEW_USER, ONBOARDING and PLAY_SERVICES_RESOLUTION_REQUEST are request codes for
	 * started activities and the error dialog.
	 */
	private static final int AUTHORIZE = 100;
	private static final int CLEINT_REGISTER = 200;
	private static final int NEW_USER = 12312;
	private static final int ONBOARDING = 12313;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Intent extra key whose value, read in onStart, is forwarded to Menu so it opens on a
	 * contact.
	 */
	public static final String OPEN_CONTACT_VIEW_NOTIFICATION = "notificationOpenedApp";
	private String lookUpEmail = "";
	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume, so a device without usable Play services gets the error
		// dialog or the activity finishes.
		checkPlayServices();
		pgStart(false);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		//setting up window rules
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.activity_login);
		
		// The onboarding screen opens on top only while LocalOperations reports it has not been
		// shown.
		if(!LocalOperations.startOnBoardingShown(this))
		{
			Intent in = new Intent(this, OnBoarding.class);
			startActivityForResult(in, ONBOARDING);
			overridePendingTransition (R.anim.fade_in, R.anim.fade_out);
		}

		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		
		if (intent != null && intent.getData() != null)
		{
			// Keeps the data URI of a new intent as the lookup email.
			lookUpEmail = intent.getData().toString();
		}
		
		super.onNewIntent(intent);
	}
	@Override
	protected void onStart() {
		
		Intent intent = getIntent();
		if(intent.hasExtra(OPEN_CONTACT_VIEW_NOTIFICATION))
		{
			lookUpEmail = intent.getStringExtra(OPEN_CONTACT_VIEW_NOTIFICATION);
		}
		else
		{
			// Cleared when the extra is absent so an earlier value is not passed on to Menu.
			lookUpEmail = "";
		}
		
		starterMethod();
		
		super.onStart();
	}

	public void starterMethod() {
		regId = "";
		// getPreferences also fills regId and last_email as a side effect, and sends the stored
		// regId when it returns true.
		if(getPreferences())
		{
			Intent in = new Intent(Login.this, Menu.class);
			
			if(lookUpEmail.length() > 0)
			{
				in.putExtra("First view should be contact" , lookUpEmail);
			}
			
			startActivity(in);
			finish();
		}
		else
		{
			//set varibles to work on xml
			pgBar = (ProgressBar) findViewById(R.id.progressBar);
			et_email = (EditText) findViewById(R.id.et_email_login);
			// Prefills the email last saved by savePreferences.
			et_email.setText(last_email);
			et_pass = (EditText) findViewById(R.id.et_password_login);
			btn_login = (Button) findViewById(R.id.btn_login);
			btn_sign_up = (Button) findViewById(R.id.a_login_btn_signup);
			
			btn_sign_up.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intentNewUser = new Intent(Login.this , FreeUser.class);
					startActivityForResult(intentNewUser, NEW_USER);
				}
			});
			
			// "done" on the keyboard logs in
			et_pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning false lets the keyboard carry out its default handling.
					if ( actionId == EditorInfo.IME_ACTION_DONE)
						authorize(v);
					return false;
				}
			});
			
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// FreeUser returns RESULT_OK only after creating a user, and the bundle then holds the
		// email and password.
		if(requestCode == NEW_USER && resultCode == RESULT_OK)
		{
			Bundle bun = data.getBundleExtra("bundle");
			et_email.setText(bun.getString("1_first_field"));
			et_pass.setText(bun.getString("2_second_field"));
			
			btn_login.performClick();
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Locks the form, then sends the typed credentials; the answer arrives in recieveReturnData
	 * with the AUTHORIZE tag.
	 */
	public void authorize(View v) {

		pgStart(true);
		UserCalls uc = new UserCalls(this, this);
		uc.getAuthorize(et_email.getText().toString(), et_pass.getText().toString(),AUTHORIZE);
	}
	/**
	 * Reads a three-element array: token, registration id and last email. It returns true only
	 * when both the token and the registration id are non-empty.
	 */
	private boolean getPreferences() {
		boolean hasPreferences = true;
		String[] temps = LocalOperations.getPreferences(this);
		String token = temps[0];
		regId = temps[1];
		last_email = temps[2];
		if (token.isEmpty() || regId.isEmpty())
			hasPreferences = false;
		else
		{
			UserCalls uc = new UserCalls(this, this);
			// Sent with tag 0, so a successful answer matches neither branch of recieveReturnData
			// and a failed one shows the generic server toast.
			uc.sendRegId(regId, 0);
		}
	
		return hasPreferences;
	}
	/**
	 * Stores the token, the registration id and the email currently typed, then records the app's
	 * version name; if the package lookup fails, only the stack trace is printed.
	 */
	private void savePreferences(String token, String regId) {
		LocalOperations.savePreferences(this, token, regId, et_email.getText().toString());
		try {
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			LocalOperations.setVersionNumber(this, versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns false whenever Play services report anything but SUCCESS, after showing the
	 * resolution dialog for user-recoverable errors or finishing the activity otherwise.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    boolean available = true;
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i("GCM error:", "This device is not supported.");
	            finish();
	        }
	        available = false;
	    }
	    return available;
	}
	
	/**
	 * doInBackground runs off the UI thread to register with GCM and send the new id with tag 0.
	 * An IOException makes it return "". onPostExecute then runs on the UI thread and takes the
	 * failure path for "". Even then the token is saved, with an empty registration id.
	 */
	private void registerInBackground(final String token) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getBaseContext());
					}
					regId = gcm.register(SENDER_ID);
					UserCalls uc = new UserCalls(Login.this, Login.this);
					uc.sendRegId(regId, 0);			
					msg = regId;					

				} catch (IOException ex) {
					msg = "";
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String regId) {
				if (regId.isEmpty()) {
					afterWebCall(false);	
					savePreferences(token, "");
				}else{
					afterWebCall(true);
					savePreferences(token, regId);
				}
			}

		}.execute(null, null, null);
	}
	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode,
			Object... objs) {
		if (resultCode == ConnectionStatus.SUCCESS) {
			if (tag == AUTHORIZE) {
				// The first extra parameter is the token, which is used to register the client.
				String token = (String)objs[0];
				UserCalls uc = new UserCalls(this, this);
				uc.registerClient(token,CLEINT_REGISTER);
			}else if (tag == CLEINT_REGISTER) {
				// Client registration answers with the client id first and the token second.
				String id = (String)objs[0];
				String token = (String)objs[1];
				LocalOperations.saveClientIdAndToken(this,id,token);
				// Rereads the stored values so regId holds any registration id kept from an
				// earlier run; the return value is not used.
				getPreferences();
				if (checkPlayServices()) {
					gcm = GoogleCloudMessaging.getInstance(getBaseContext());
					// A new GCM registration is needed only when none is stored; otherwise the
					// login finishes at once.
					if (regId.isEmpty()) {
						registerInBackground(token);
					}else{
						afterWebCall(true);
						savePreferences(token, regId);
					}
				} else {
					pgStart(false);
					Log.i("GCM error:",
							"No valid Google Play Services APK found.");
				}
			}
		} else {
			// Only a failed AUTHORIZE blames the credentials; every other failing tag, including 0
			// from sendRegId, shows a server error.
			if (tag == AUTHORIZE){			
				Toast.makeText(this, "Login error, please check your username and password", Toast.LENGTH_SHORT).show();
				pgStart(false);
			}else {
				Toast.makeText(this, "Couldn't contact branenor server", Toast.LENGTH_SHORT).show();
				pgStart(false);
			}
		}
	}
	/**
	 * True disables the inputs and login button, shows the progress bar by alpha and dims the form
	 * container; false reverses it.
	 */
	public void pgStart(boolean state) {
		et_email.setEnabled(!state);
		et_pass.setEnabled(!state);
		btn_login.setEnabled(!state);
		if (state) {
			pgBar.setAlpha(1);
			findViewById(R.id.login_ll_container).setAlpha(.5f);
		} else {
			pgBar.setAlpha(0);
			findViewById(R.id.login_ll_container).setAlpha(1f);
		}
	}
	/**
	 * On success it opens Menu and ends this screen. On failure it picks the toast by network
	 * state, telling a server problem apart from no connection.
	 */
	public void afterWebCall(boolean succes) {
		if (succes) {
			Intent in = new Intent(this, Menu.class);
			// finish only marks the activity to close, so Menu is still started by the next line.
			finish();
			startActivity(in);
		} else {
			if( ((BranenorApplication)getApplicationContext()).isNetworkConnected())
			{
				Toast.makeText(this,
						"Server problems, please try again later", Toast.LENGTH_LONG).show();
				
			}
			else
			{
				Toast.makeText(this,
						"Couldn't connect to Branenor, please check your Wifi or 3G/4G", Toast.LENGTH_LONG).show();
			}
			
		}
		// Runs on both paths, so the form is unlocked again whenever a login attempt fails.
		pgStart(false);
	}
}
