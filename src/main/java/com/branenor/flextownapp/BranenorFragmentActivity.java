/*
 * Fragment-based base activity that turns a 402 background result into one reused message dialog
 * and a 401 into a full logout with a toast.
 */
package com.branenor.flextownapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.branenor.domain.ConnectionStatus;
import com.branenor.interfaces.OnAsyncDone;

/**
 * Same handling as BranenorActivity, but a 401 passes null to logout, so the Login intent starts
 * from the application context and this activity is not finished.
 */
public abstract class BranenorFragmentActivity extends FragmentActivity implements OnAsyncDone{
	
	private AlertDialog Alert;
	private AlertDialog.Builder alertBuilder;
	
	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		
		// Logout wipes stored session data, pictures and cached cards before starting the login
		// screen; other status codes are ignored here.
		if(resultCode.getStatusCode() == 401){
			((BranenorApplication)getApplication()).logout(null);
			Toast.makeText(getApplicationContext(), "Please log in again", Toast.LENGTH_SHORT).show();
		}else if(resultCode.getStatusCode() == 402){
			
			makePopup(resultCode.getStatusMsg());
		}
	}
	
	public void makePopup(String message){
		
		// If a dialog is still showing its message is replaced instead of opening a second one;
		// the empty Ok listener just lets the button close it.
		if(Alert != null && Alert.isShowing()){
			Alert.setMessage(message);
		}
		else{
			alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle("");
			alertBuilder.setMessage(message);
			alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
				    
				}
			});		
			Alert = alertBuilder.show();
		}
	}
}
