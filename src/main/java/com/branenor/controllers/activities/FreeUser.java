/*
 * Runs the sign-up screen, which is started for a result and turns a filled-in form into a new
 * account. On open it asks UserCalls for a signup token. A valid confirm click sets confirmedClick
 * and asks for a fresh token, and recieveReturnData, on getting that token, calls createNewUser
 * with it. All server answers come back through recieveReturnData and are told apart by the tag
 * passed with each request. A created user ends the activity with RESULT_OK and a bundle holding
 * the email and password. Closing or going back returns RESULT_CANCELED, and showProgressBar locks
 * the form while a request is in flight.
 */
package com.branenor.controllers.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branenor.div.Validation;
import com.branenor.domain.ConnectionStatus;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.external.UserCalls;
import com.iangclifton.android.floatlabel.FloatLabel;

public class FreeUser extends Activity implements OnAsyncDone{

	/**
	 * Passed to UserCalls and handed back as the tag of recieveReturnData, which branches on it,
	 * so the two tags must stay distinct.
	 */
	private static int TAG_CREATE_BRANENOR_USER = 948;
	private static int TAG_REQUEST_SIGNUP = 946;
	private static String TAG = "FreeUser_Branenor";	
	
	// xml
	private Button btnCloseSignup;
	private Button btnConfirmNewUser;
	private EditText etFirstname;
	private EditText etLastname;
	private EditText etEmail;
	private EditText etPassword;
	private ProgressBar pgbBotLoader; 
	private TextView tvInfo; 
	private LinearLayout llInformationContainer;
	private LinearLayout llSignUpContainer;
	private String strDefaultInfo = "";
	
	/**
	 * Holds the token from the latest requestSignupToken answer; createNewUser needs it.
	 */
	private String signupToken = "";
	/**
	 * Set only by a valid confirm click, so the token fetched at startup arrives with it false and
	 * just ends the progress state instead of creating a user.
	 */
	private boolean confirmedClick = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.activity_new_user);

		btnConfirmNewUser = (Button) findViewById(R.id.a_new_user_confirm);
		btnConfirmNewUser.setOnClickListener(createBranenorUserLstn);

		etFirstname = (EditText) ((FloatLabel) findViewById(R.id.a_new_user_firstname)).findViewById(R.id.edit_text);
		etLastname = (EditText) ((FloatLabel) findViewById(R.id.a_new_user_lastname)).findViewById(R.id.edit_text);
		etEmail = (EditText) ((FloatLabel) findViewById(R.id.a_new_user_email)).findViewById(R.id.edit_text);
		etPassword = (EditText) ((FloatLabel) findViewById(R.id.a_new_user_password)).findViewById(R.id.edit_text);

		btnCloseSignup = (Button) findViewById(R.id.a_new_user_btn_close_signup);
		btnCloseSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		pgbBotLoader = (ProgressBar) findViewById(R.id.a_new_user_pgb_botloader);
		tvInfo = (TextView) findViewById(R.id.a_new_user_tv_information);		
		// Saved before any failure can overwrite tvInfo, so a token failure with status code 420
		// can put the layout's own text back.
		strDefaultInfo = tvInfo.getText().toString();
		llInformationContainer = (LinearLayout) findViewById(R.id.a_new_user_ll_closed_signup);
		llSignUpContainer = (LinearLayout) findViewById(R.id.a_new_user_ll_signup);
		
		// Asking for a token on open means a failing server swaps in the information container
		// before anything is typed; without a network only a toast shows and the form stays
		// usable.
		if(((BranenorApplication)getApplicationContext()).isNetworkConnected())
		{
			showProgressBar(true);				
			UserCalls uc = new UserCalls(this , this);
			uc.requestSignupToken(TAG_REQUEST_SIGNUP);
		}
		else
		{
			Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
		}
	}		
	/**
	 * Checks every field and joins each failing message with a newline into one toast, returning
	 * true only when none failed. For example, an empty first name and a 4-character password give
	 * two lines, for the first name and the password, and false.
	 */
	private boolean validateUserInformation(String email, String firstname, String lastname, String password)
	{
		boolean valid = false;
		String validationString = "";
		// firstname length
		if(firstname.length() == 0)
		{
			validationString = "Please provide a firstname";
		}
		// lastname length
		if(lastname.length() == 0)
		{
			if(validationString.length() > 0)
			{
				validationString += "\n";
			}
			validationString += "Please provide a lastname";
		}
		// valid email
		if(!Validation.isValidEmail(email))
		{
			if(validationString.length() > 0)
			{
				validationString += "\n";
			}
			validationString += "Please enter a valid email";
		}
		// password too short
		if(password.length() < 6)
		{
			if(validationString.length() > 0)
			{
				validationString += "\n";
			}
			validationString += "Your password must be off atleast 6 chars";
		}
		
		if(validationString.length() > 0)
		{
			Toast.makeText(this, validationString, Toast.LENGTH_SHORT).show();
		}
		else
		{
			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * Validates the form, then fetches a fresh signup token; the user is created only from
	 * recieveReturnData once that token arrives.
	 */
	private View.OnClickListener createBranenorUserLstn = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String fName = etFirstname.getText().toString();
			String lName = etLastname.getText().toString();
			String email = etEmail.getText().toString();
			String password = etPassword.getText().toString();
			if(FreeUser.this.validateUserInformation(email, fName, lName , password))
			{
				// valid information so lets call the webservice
				confirmedClick = true;
				// calling rest
				if(((BranenorApplication)getApplicationContext()).isNetworkConnected())
				{
					showProgressBar(true);				
					UserCalls uc = new UserCalls(FreeUser.this , FreeUser.this);
					uc.requestSignupToken(TAG_REQUEST_SIGNUP);
				}
				else
				{
					Toast.makeText(FreeUser.this, "No network connection", Toast.LENGTH_SHORT).show();
				}
			}

		}
	};

	@Override
	public void recieveReturnData(int tag, ConnectionStatus result, Object... params) {
		// Any non-SUCCESS result takes the failure branch, whichever tag it carries.
		if(result == ConnectionStatus.SUCCESS)
		{
			if(tag == TAG_CREATE_BRANENOR_USER)
			{
				// user has been created and credentials can be entered
				confirmedClick = false;
				// These keys and the "bundle" extra are read back by Login's onActivityResult to
				// fill its fields and log in.
				Bundle bun = new Bundle();
				bun.putString("1_first_field", etEmail.getText().toString());
				bun.putString("2_second_field", etPassword.getText().toString());
				
				Toast.makeText(getBaseContext(), "Logging you into the application..", Toast.LENGTH_LONG).show();				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("bundle", bun);
				setResult(RESULT_OK , returnIntent);
				
				showProgressBar(false);
				finish();
				
			}
			else if(tag == TAG_REQUEST_SIGNUP)
			{							
				// The token arrives as the first extra parameter and is cast to String.
				signupToken = (String)params[0];
				
				// The progress state stays on through createNewUser and is cleared by its own
				// answer.
				if (confirmedClick)
				{				
					String fName = etFirstname.getText().toString();
					String lName = etLastname.getText().toString();
					String email = etEmail.getText().toString();
					String password = etPassword.getText().toString();
					UserCalls uc = new UserCalls(this , this);
					uc.createNewUser(fName, lName, email, password, signupToken, TAG_CREATE_BRANENOR_USER);
					confirmedClick = false;
				}
				else 
				{
					showProgressBar(false);
				}				
			}
			
		}
		else
		{
			// fail
			if(tag == TAG_CREATE_BRANENOR_USER)
			{
				confirmedClick = false;
				// The status message is prefixed with an empty string so that a null message still
				// shows as text.
				Toast.makeText(getBaseContext(), ""+result.getStatusMsg(), Toast.LENGTH_SHORT).show();
			}
			else if(tag == TAG_REQUEST_SIGNUP)
			{
				// request signup call was unsuccessful
				if (result.getStatusCode() == 420)
				{
					// Status code 420 brings back the original information text; any other failure
					// code shows a generic message.
					tvInfo.setText(strDefaultInfo);
				}
				else
				{
					tvInfo.setText("Couldn't contact Branenor at the moment");
				}
				
				// The sign-up form is hidden for good after a token failure and the information
				// panel takes its place.
				llInformationContainer.setVisibility(View.VISIBLE);
				llSignUpContainer.setVisibility(View.INVISIBLE);
			}
			showProgressBar(false);
		}
	}
	/**
	 * True disables the four text fields and the confirm button, dims the form to half opacity and
	 * shows the loader; false undoes each step.
	 */
	public void showProgressBar(boolean state)
	{
		if(state == true)
		{
			llSignUpContainer.setEnabled(false);
			etEmail.setEnabled(false);
			etFirstname.setEnabled(false);
			etLastname.setEnabled(false);
			etPassword.setEnabled(false);
			btnConfirmNewUser.setClickable(false);
			
			llSignUpContainer.setClickable(false);
			llSignUpContainer.setAlpha(0.5f);
			pgbBotLoader.setVisibility(View.VISIBLE);
		}
		else
		{
			llSignUpContainer.setEnabled(true);
			etEmail.setEnabled(true);
			etFirstname.setEnabled(true);
			etLastname.setEnabled(true);
			etPassword.setEnabled(true);
			btnConfirmNewUser.setClickable(true);
			
			llSignUpContainer.setClickable(true);
			llSignUpContainer.setAlpha(1);
			pgbBotLoader.setVisibility(View.INVISIBLE);
		}
	}	
	@Override
	public void onBackPressed() {
		// Matches the close button, so Login's onActivityResult skips its autofill and login.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}	
}
