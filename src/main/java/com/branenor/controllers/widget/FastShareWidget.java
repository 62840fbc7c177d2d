/*
 * Draws the share widget and builds the targets behind its taps. Every redraw goes through
 * setWidgetView, which wires the buttons according to whether a login token is stored, and then
 * pushWidgetUpdate. getCardToShare picks the card from the stored list and the static
 * selectedCard, which FastShareIntentReceiver sets after a pick in WidgetCardSelection.
 */
package com.branenor.controllers.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.RemoteViews;

import com.branenor.controllers.activities.Login;
import com.branenor.controllers.activities.ShareCard;
import com.branenor.domain.BusinessCard;
import com.branenor.flextownapp.R;
import com.branenor.models.LocalOperations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class FastShareWidget extends AppWidgetProvider{

	/**
	 * Card picked in WidgetCardSelection; null means share the active card. Being static, it lasts
	 * only as long as the app process.
	 */
	private static BusinessCard selectedCard=null;
	
	@Override
	public void onEnabled(Context context) {
		FastShareWidget.updateMySelf(context);
		super.onEnabled(context);
	}
	/**
	 * Redraws every instance through updateMySelf, not just the given appWidgetIds.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		FastShareWidget.updateMySelf(context);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void setWidgetView(Context context, RemoteViews remoteViews) {
        
		// A non-empty stored token counts as logged in. If getCardToShare finds no card, the
		// header falls back to the not-logged-in text.
		if(LocalOperations.getToken(context).length()>0){    		
    		remoteViews.setOnClickPendingIntent(R.id.widget_btn_email_share, buildEmailPendingIntent(context));
            remoteViews.setOnClickPendingIntent(R.id.widget_btn_sms_share, buildSMSPendingIntent(context));
            remoteViews.setOnClickPendingIntent(R.id.widget_lbl_header, buildOpenCardSelect(context));
    		remoteViews.setTextViewText(R.id.widget_lbl_header, FastShareWidget.getTextForLabel(FastShareWidget.getCardToShare(context)));
    	}else{
    		remoteViews.setOnClickPendingIntent(R.id.widget_btn_email_share, buildNotLoggedInPI(context));
            remoteViews.setOnClickPendingIntent(R.id.widget_btn_sms_share, buildNotLoggedInPI(context));
            remoteViews.setOnClickPendingIntent(R.id.widget_lbl_header, buildNotLoggedInPI(context));
    		remoteViews.setTextViewText(R.id.widget_lbl_header, FastShareWidget.getTextForLabel(null));
    	}
	}

	/**
	 * Cards in the group named Personal show only their title. Other cards add the group name on a
	 * second line, styled from the end of the title onward. For example, title Sales and group
	 * Work give Sales, a newline and Work, ten characters in all, with characters 5 to 10 at 75%
	 * size and light gray.
	 */
	public static SpannableString getTextForLabel(BusinessCard card) {
		SpannableString ss1;
		
		if(card!=null){
			if(card.getGroupName().equals("Personal")){
				ss1 = new SpannableString(card.getBcTitle());
			}else{
				ss1 = new SpannableString(card.getBcTitle()+"\n"+card.getGroupName());
				ss1.setSpan(new RelativeSizeSpan(0.75f), card.getBcTitle().length(), ss1.length(), 0);
				ss1.setSpan(new ForegroundColorSpan(Color.LTGRAY), card.getBcTitle().length(), ss1.length(), 0);
			}
		}else{
			ss1 = new SpannableString("Branenor\nNot logged in");
			// Styling starts at offset 8, the length of Branenor, so only the second line is small
			// and gray.
			ss1.setSpan(new RelativeSizeSpan(0.6f), "Branenor".length(), ss1.length(), 0);
			ss1.setSpan(new ForegroundColorSpan(Color.LTGRAY), "Branenor".length(), ss1.length(), 0);
		}
		
		return ss1;
	}

	public static PendingIntent buildNotLoggedInPI(Context context){
		Intent intent = new Intent(context, Login.class);				
        // A random request code makes a distinct PendingIntent likely. With flags 0, an existing
        // one with an equal Intent is reused as is, and extras don't count toward that equality.
        PendingIntent myPI = PendingIntent.getActivity(context, new Random().nextInt(50000), intent, 0);
        return myPI;
	}
	
	public static PendingIntent buildOpenCardSelect(Context context){
		Intent intent = new Intent(Intent.ACTION_VIEW, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Targets WidgetCardSelection by package and class name strings, so renaming either breaks
        // this tap.
        ComponentName cn = new ComponentName("com.branenor.flextownapp", "com.branenor.controllers.widget.WidgetCardSelection");
        intent.setComponent(cn);    
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        PendingIntent myPI = PendingIntent.getActivity(context, new Random().nextInt(50000), intent, 0);
        return myPI;
	}
	
	public static PendingIntent buildSMSPendingIntent(Context con){
		Intent intent = new Intent(con, ShareCard.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("type", "sms");
        intent.putExtra(WidgetUtils.FASTWIDGET_USED, true);
        // The card is resolved now and fixed in the intent, so a tap shares the card that was
        // current at the last redraw.
        intent.putExtra("com.branenor.card.to.be.shared", getCardToShare(con));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                       
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        // SMS codes fall in 0 to 29999 and email codes in 30001 to 80000, so the two buttons never
        // share a code.
        PendingIntent myPI = PendingIntent.getActivity(con, new Random().nextInt(30000), intent, 0);	     
        return myPI;
	}
	
	public static PendingIntent buildEmailPendingIntent(Context con){
		Intent intent = new Intent(con, ShareCard.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("type", "email");
        intent.putExtra(WidgetUtils.FASTWIDGET_USED, true);
        intent.putExtra("com.branenor.card.to.be.shared", getCardToShare(con));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent myPI = PendingIntent.getActivity(con, new Random().nextInt(50000)+30001, intent, 0);
        return myPI;
	}
	
	/**
	 * Takes effect only at the next redraw.
	 */
	public static void setSelectedCard(BusinessCard card){
		selectedCard = card;
	}
	
	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {	
		ComponentName myWidget = new ComponentName(context, FastShareWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// The provider's ComponentName makes this replace the views of all instances.
		manager.updateAppWidget(myWidget, remoteViews);
	}
	
	public static void updateMySelf(Context con){
		RemoteViews remoteViews = new RemoteViews(con.getPackageName(), R.layout.widget_layout);
		FastShareWidget.setWidgetView(con, remoteViews);
		FastShareWidget.pushWidgetUpdate(con.getApplicationContext(), remoteViews);
	}
	
	// Returns the selected card if one was chosen, otherwise the active card.
	public static BusinessCard getCardToShare(Context con){
		Serializable temp = LocalOperations.getFromPhone(con, "bcs");
    	if (temp != null && ((ArrayList<BusinessCard>)temp).size() > 0) { 
    		ArrayList<BusinessCard> cards = (ArrayList<BusinessCard>)temp;
    		for(BusinessCard bc:cards){
    			// With no selection, the first active card wins. With a selection, the stored card
    			// whose id matches is returned, whether active or not. For example, with cards 3
    			// (active) and 7, selection 7 returns card 7, and no selection returns card 3.
    			if((bc.isActiveCard()&&selectedCard==null)||(selectedCard!=null&&selectedCard.getBcId()==bc.getBcId())){
    				return bc;
    			}
    		}
    	}
    	// Also reached when the list is missing or empty, or when the selected id is no longer
    	// stored.
    	return null;
	}
	
}
