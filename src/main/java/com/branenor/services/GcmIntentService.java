/*
 * Handles push messages that arrive through a wakeful broadcast. It reads the intent type and the
 * GCM message type. "update" messages start server fetches whose results come back through
 * recieveReturnData, and "notify" messages post a notification that opens the Login screen.
 * Fetched results go to the app's left side menu when one exists; otherwise business cards and
 * user info are written to local storage, and country lists are always written locally. A
 * "local_update" intent type refetches one business card and swaps it into the app's in-memory
 * card list.
 */
package com.branenor.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.branenor.controllers.activities.Login;
import com.branenor.controllers.activities.Menu;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.FlexUser;
import com.branenor.flextownapp.BranenorApplication;
import com.branenor.flextownapp.R;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.external.BusinesscardCalls;
import com.branenor.models.external.UserCalls;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class GcmIntentService extends IntentService implements OnAsyncDone {
	
	private NotificationManager mNotificationManager;	
	/**
	 * Request tags that recieveReturnData switches on to tell which fetch a callback answers.
	 */
	public static final int TAG_GCM_UPDATE_BUSINESSCARDS = 701;
	public static final int TAG_GCM_UPDATE_USERINFO = 702;
	public static final int TAG_LOCAL_BC_UPDATE = 703;
	public static final int TAG_GCM_UPDATE_COUNTRIES = 704;
	/**
	 * Assigned in onHandleIntent and read in recieveReturnData, where null sends card and user
	 * results to the local-storage fallback.
	 */
	private BranenorApplication myApp;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		myApp = (BranenorApplication) getApplicationContext();				
	    Bundle extras = intent.getExtras();
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	    String msgUpdate = intent.getType();
	    String messageType = gcm.getMessageType(intent);
	   	
	    // Reads the card id from the int extra "bcid"; processing then continues into the extras
	    // check below as well.
	    if(msgUpdate != null && msgUpdate.equals("local_update"))
	    	new BusinesscardCalls(GcmIntentService.this, GcmIntentService.this).getSpecificBusinessCard(intent.getExtras().getInt("bcid"), TAG_LOCAL_BC_UPDATE);
	    
	    // With empty extras no dispatch happens, but the wakeful intent is still completed at the
	    // end.
	    if (!extras.isEmpty()) 
	    { 
	
	        // Send-error and deleted message types are recognised but take no action.
	        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
	        {
	        } 
	        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
	        {
	        } 
	        else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
	        {
	        	
	        	String function = extras.getString("message");
	        	
	        	// "widget" triggers the same card fetch as "businesscard", and "profileimg" the
	        	// same user fetch as "userinfo"; unrecognised types do nothing.
	        	if(function.equals("update")){
	        		String type = extras.getString("type");
	        		if(type.equals("businesscard")){
	        			new BusinesscardCalls(this, this).getBcs(TAG_GCM_UPDATE_BUSINESSCARDS);
	        		}else if(type.equals("userinfo")){
	        			new UserCalls(this, this).getFlexUser(TAG_GCM_UPDATE_USERINFO);
	        		}else if(type.equals("widget")){
	        			new BusinesscardCalls(this, this).getBcs(TAG_GCM_UPDATE_BUSINESSCARDS);
	        		}else if(type.equals("profileimg")){
	        			new UserCalls(this, this).getFlexUser(TAG_GCM_UPDATE_USERINFO);
	        		}else if(type.equals("logout")){
	        			myApp.logout(null);
	        		}else if(type.equals("countries")){
	        			new BusinesscardCalls(this, this).getCountries(TAG_GCM_UPDATE_COUNTRIES);
	        		}
	        	}else if(function.equals("notify")){
		        	String msg = extras.getString("msg");
		        	sendNotification(msg);
	        	}
	        }
	    }
	    // Signals completion of the wakeful intent to GcmBroadcastReceiver after every branch
	    // above has run.
	    GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Fallback store used when no side menu is available. For cards the varargs array itself must
	 * be a BusinessCard[], and for user info its first element must be the FlexUser; other tags
	 * and non-success codes write nothing.
	 */
	private void applicationNotRunningWriteToPhone(int tag, ConnectionStatus resultCode, Object objs){
		if(resultCode == ConnectionStatus.SUCCESS){
			if(tag == TAG_GCM_UPDATE_BUSINESSCARDS){
				BusinessCard[] temp_bcs = (BusinessCard[]) objs;
				ArrayList<BusinessCard> saveList = new ArrayList<BusinessCard>(Arrays.asList(temp_bcs));			
				LocalOperations.saveBusinessCardsLocally(getApplicationContext(), saveList);
			}else if(tag == TAG_GCM_UPDATE_USERINFO){
				FlexUser user = (FlexUser) ((Object[]) objs)[0];
				LocalOperations.writeToPhone(this, "user", user);
			}
		}
	}

	/**
	 * Results with a non-success code are ignored. Countries are stored in every case, while the
	 * other tags are forwarded to the side menu under the matching Menu tags when it exists.
	 */
	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		if(resultCode == ConnectionStatus.SUCCESS){
			if(tag == TAG_GCM_UPDATE_COUNTRIES){
				if(objs.length > 0){
					Log.e("Updated countires", "Updated countires");
					String jsonString = (String) objs[0];
					LocalOperations.writeCountries(getApplicationContext(), jsonString);
				}				
			}else if(myApp != null && myApp.getLeftSideMenu() != null){
				if(tag == TAG_GCM_UPDATE_BUSINESSCARDS){
					myApp.getLeftSideMenu().recieveReturnData(Menu.TAG_GET_BUSINESSCARDS_TO_HOMEVIEW, resultCode, objs);				
				}else if(tag == TAG_GCM_UPDATE_USERINFO){
					myApp.getLeftSideMenu().recieveReturnData(Menu.TAG_GET_USERINFO, resultCode, objs);		
				}else if(tag == TAG_LOCAL_BC_UPDATE){
					// Replaces the cached card whose id matches the fetched one, then saves the
					// whole list. For ids [3,7,9] and a fetched card 7, index 1 is replaced and
					// the list saved. With no match nothing is saved.
					BusinessCard tempCard = ((BusinessCard) objs[0]);
					ArrayList<BusinessCard> cards = myApp.getBcs();
					for(BusinessCard bc : cards)
						if(bc.getBcId() == tempCard.getBcId()){
							cards.set(myApp.getBcs().indexOf(bc), tempCard);
							LocalOperations.saveBusinessCardsLocally(getApplicationContext(), cards);
							break;
						}
				}
			}else{
				// TAG_LOCAL_BC_UPDATE is absent here, so a single-card refresh is dropped when no
				// side menu exists.
				if(tag == TAG_GCM_UPDATE_BUSINESSCARDS || tag == TAG_GCM_UPDATE_USERINFO)
					applicationNotRunningWriteToPhone(tag, resultCode, objs);
			}
		}		
	}
	
	private void sendNotification(String msg) {
	    // Pattern alternates off and on durations in milliseconds: start at once, vibrate 100,
	    // pause 200, vibrate 300.
	    long[] vibrate = {0,100,200,300};
	    
	    Intent notificationIntent = new Intent(this, Login.class);
	    
	    	if(msg.contains("@")){
	    		String email = msg.contains(" ") ? msg.substring(0, msg.indexOf(" ")) : msg;
	    		notificationIntent.putExtra("notificationOpenedApp", email);
	    		notificationIntent.setData(Uri.parse(email));
	    	}
	    	
	    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The request code is drawn from 0–99, so separate notifications usually get their own
			// pending intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(100), notificationIntent, 0); 
			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		    .setSmallIcon(R.drawable.small_icon)
		    .setVibrate(vibrate)
		    .setContentTitle("Branenor Update")
		    .setAutoCancel(true)
		    .setContentText(msg)
		    .setContentIntent(pendingIntent);
		    // A random id in 0–49999 keeps each new notification from usually replacing an earlier
		    // one.
		    mNotificationManager.notify(new Random().nextInt(50000), mBuilder.build());
	}
}
