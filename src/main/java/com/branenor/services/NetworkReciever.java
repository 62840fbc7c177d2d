package com.branenor.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class NetworkReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {		
		        // Specify the service the broadcast receiver
		        // will launch when network state changes
		        ComponentName comp = new ComponentName(
		                context.getPackageName(),
		                NetworkService.class.getName()
		        );
		        intent.setComponent(comp);		        
		        context.startService(intent);
	}
}
