/*
 * Listens for incoming SMS while the gateway setting is enabled. Each message that begins with the
 * configured keyword is queued in SQLite with its sender and any name after the keyword, and
 * SmsGatewaySender is then started to work the queue. Senders without the home country prefix are
 * skipped unless international numbers are allowed. Any exception while reading the messages is
 * caught and ignored.
 */
package com.branenor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.branenor.div.PhoneValidator;
import com.branenor.models.LocalOperations;
import com.branenor.models.SQLiteCommands;

import java.util.Locale;

public class SmsListener extends BroadcastReceiver{

	private SQLiteCommands cmd;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") && LocalOperations.isSMSGatewayEnable(context)){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				if(cmd == null)
					cmd = new SQLiteCommands(context);
				try{
						Object[] pdus = (Object[]) bundle.get("pdus");
						SmsMessage[] msgs = new SmsMessage[pdus.length];
						for(int i=0; i < msgs.length; i++){
							msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
							String msg_from = msgs[i].getOriginatingAddress();
							
							// The prefix is "+" followed by the second element returned by
							// PhoneValidator.GetCountryZipCode.
							String prefix = "+" + PhoneValidator.GetCountryZipCode(context)[1];
							Boolean internationalAllowd = LocalOperations.isInternationalNrAllowed(context);
							if(internationalAllowd || (!internationalAllowd && msg_from.startsWith(prefix))){
								
								String msgBody = msgs[i].getMessageBody().trim();
								
								String specifiedKeyword = LocalOperations.getSMSGatewatKeyword(context);
								// Case-insensitive keyword match on the trimmed body: either the
								// keyword followed directly by a space, or exactly the keyword.
								// With keyword "card", "Card Sam" matches with name "Sam", "card"
								// matches with an empty name, and "cards" fails.
								if((msgBody.length() > specifiedKeyword.length() && msgBody.toLowerCase(Locale.getDefault()).trim().substring(0, specifiedKeyword.length()).equals(specifiedKeyword.toLowerCase(Locale.getDefault())) && msgBody.charAt(specifiedKeyword.length()) == ' ') || (msgBody.length() == specifiedKeyword.length() && msgBody.toLowerCase(Locale.getDefault()).trim().equals(specifiedKeyword.toLowerCase(Locale.getDefault())))){
									String providedName = "";
									if(msgBody.length() > specifiedKeyword.length())
										providedName = msgBody.substring(msgBody.indexOf(" ") +1);
									
									if(cmd != null){
										cmd.open();
										cmd.addSMSGatewayInput(msg_from, providedName);
										cmd.close();
									}
									// Started for every matching message; the sender's static
									// thread check keeps this from running duplicate loops.
									Intent msgIntent = new Intent(context, SmsGatewaySender.class);
									context.startService(msgIntent);	
								}
							}
						}
				}catch(Exception e){
					
				}
			}
		}
	}

}
