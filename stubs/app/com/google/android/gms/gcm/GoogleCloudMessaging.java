// Stand-in for Google Cloud Messaging, which can't be had here. register() hands out a
// registration id kept for this install; a push message is an Intent that reaches
// GcmBroadcastReceiver, with its type in the "message_type" extra (a plain message when absent).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		String key = "gcm.regid." + senderIds[0];
		String regId = context.getSharedPreferences("gcm_stand_in", 0).getString(key, null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			context.getSharedPreferences("gcm_stand_in", 0).edit().putString(key, regId).commit();
		}
		return regId;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
