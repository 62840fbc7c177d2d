/*
 * Redraws the home-screen share widget when a broadcast arrives. A card-selected broadcast first
 * stores its card extra as FastShareWidget's selection, so the redraw shares that card.
 */
package com.branenor.controllers.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.branenor.domain.BusinessCard;
import com.branenor.flextownapp.R;

public class FastShareIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// Any other action is ignored.
		if (intent.getAction().equals(WidgetUtils.WIDGET_UPDATE_ACTION)) {
			updateWidgetPictureAndButtonListener(context);
		} else if(intent.getAction().equals(WidgetUtils.WIDGET_UPDATE_CARD_SHARE)){
			FastShareWidget.setSelectedCard((BusinessCard)intent.getExtras().get(WidgetUtils.WIDGET_UPDATE_CARD_SHARE));
			updateWidgetPictureAndButtonListener(context);
		}
	}

	private void updateWidgetPictureAndButtonListener(Context context) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		FastShareWidget.setWidgetView(context, remoteViews);
 		FastShareWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
	}
}
