/*
 * Base activity for screens that receive background results: a 401 logs out and restarts at login,
 * a 402 shows its message in one reused dialog, and that dialog is dismissed on pause.
 */
package com.branenor.flextownapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.branenor.domain.ConnectionStatus;
import com.branenor.interfaces.OnAsyncDone;

public abstract class BranenorActivity extends Activity implements OnAsyncDone{
	
	private AlertDialog Alert;
	private AlertDialog.Builder alertBuilder;
	
	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		
		// Passing this activity lets logout finish it once the login screen starts; other status
		// codes are ignored here.
		if(resultCode.getStatusCode() == 401){
			((BranenorApplication)getApplication()).logout(this);
			Toast.makeText(getApplicationContext(), "Please log in again", Toast.LENGTH_SHORT).show();
		}else if(resultCode.getStatusCode() == 402){
			
			makePopup(resultCode.getStatusMsg());
		}
	}
	
	public void makePopup(String message){
		
		// A showing dialog only gets new text, so repeated 402 results never stack dialogs.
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
	
	@Override
	protected void onPause() {
		if(Alert != null)
			Alert.dismiss();
		super.onPause();
	}

}
