/*
 * Works through a queue of SMS gateway requests stored in SQLite. onHandleIntent starts one
 * background loop, held in a static thread so repeated intents don't start another while it lives.
 * The loop takes the next queued entry and asks the server to share the first active business
 * card. It then sleeps in 15-second steps until recieveReturnData texts the returned link to the
 * requester, deletes the entry and clears waitingForServer. The loop returns once the queue yields
 * no entry.
 */
package com.branenor.services;

import android.app.IntentService;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;

import com.branenor.domain.BusinessCard;
import com.branenor.domain.ConnectionStatus;
import com.branenor.domain.FlexUser;
import com.branenor.domain.ShareType;
import com.branenor.interfaces.OnAsyncDone;
import com.branenor.models.LocalOperations;
import com.branenor.models.SQLiteCommands;
import com.branenor.models.external.BusinesscardCalls;

import java.util.ArrayList;

public class SmsGatewaySender extends IntentService implements OnAsyncDone{

	private static int TAG_SHARE_CARD = 12312;
	private static Thread tRunner;
	/**
	 * Volatile because the callback sets it false while the loop thread reads it.
	 */
	private volatile boolean waitingForServer = false;
	private SQLiteCommands cmd;
	private ArrayList<BusinessCard> cards;
	private FlexUser user;

	public SmsGatewaySender() {
		super("Gateway");
	}
	
	public SmsGatewaySender(String name) {
		super(name);
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		// Created lazily; the user is loaded once per instance and later signs the outgoing text.
		if(cmd == null)
			cmd = new SQLiteCommands(this);
		if(user == null)
			user = (FlexUser) LocalOperations.getFromPhone(getApplicationContext(), "user");
			
		
		if(tRunner == null || !tRunner.isAlive()){
			
			Runnable run = new Runnable() {

				@Override
				public void run() {
					while(true){
						if(!waitingForServer){
							String[] data = cmd.getNextSMSGatewayInput();
							if(data != null){
								// Cards are read from local storage once and then reused for later
								// queue entries.
								if(cards == null)
									cards = (ArrayList<BusinessCard>) LocalOperations.getFromPhone(getApplicationContext(), "bcs");						
								if(cards != null && cards.size() > 0)
										for(BusinessCard card : cards){
											// Only the first active card is shared per entry;
											// waitingForServer then pauses the loop until the
											// callback.
											if(card.isActiveCard()){
												new BusinesscardCalls(SmsGatewaySender.this, SmsGatewaySender.this).shareCard(card, ShareType.TYPE_SMS, data[1], data[2], "", "", 0.0, 0.0, TAG_SHARE_CARD);
												waitingForServer = true;
												break;
												
											}
										}
								}else
									return;
							}else{
								try{
									Thread.sleep(15000);
								}catch (InterruptedException e) {
									Log.e("Sleep Interupted", "Sleep Interupted");
								}
							}						
						}									
				}
			};
				
			

			
			tRunner = new Thread(run);
			tRunner.start();
		}
		
	}
	
	/**
	 * For name "N" and link "U" with no stored user this gives "Hi N!", a newline, the
	 * click-the-link line, a newline and "U". An empty name gives "Hi!", and a stored user adds a
	 * "Best regards" line with first and last name.
	 */
	private String createText(String name, String url){
		String returner;
		if(name.length() > 0)
			returner = "Hi " + name + "!";
		else
			returner = "Hi!";
		if(user == null)
			returner = returner + "\nClick the link below to get my business card:\n" + url;
		else
			returner = returner + "\nClick the link below to get my business card:\n" + url + "\nBest regards,\n" + user.getFirstname() + " " + user.getLastname();
		return returner;
	}
	
	private void  sendSMS(String phoneNumber, String message){
		SmsManager sms = SmsManager.getDefault();
		sms.sendTextMessage(phoneNumber, null, message, null, null);
	}



	@Override
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs) {
		if(resultCode == ConnectionStatus.SUCCESS){
			// Expects the server reply as link, phone number and name, in that order.
			String url =  (String) objs[0];
			String number = (String) objs[1];
			// All spaces are removed, so "+47 12 34" becomes "+471234", and that form is used both
			// for sending and for matching the queue row to delete.
			number = number.replace(" ", "");
			String name = (String) objs[2];
			
			
			sendSMS(number, createText(name, url));

			cmd.open();
			cmd.deleteSMSGatewayInput(number.trim());
			cmd.close();
		}else{
			Log.e(getClass().getName(), "Couldn't send card");
		}
		// Cleared on success and on failure so the loop moves on; on failure the queued entry is
		// not deleted.
		waitingForServer = false;
		
	}
}
