/*
 * Application-wide holder of the signed-in session: the user, their business cards and the active
 * card, plus shared helpers for analytics, connectivity checks, one progress dialog and a static
 * application context. onCreate loads the font and stores the context that the static connectivity
 * check and getAppContext rely on. Screens set the user and cards after loading them; setBcs and
 * setOnlineUser both copy the first card's tag ID onto the user, so either call order leaves the
 * user with that tag ID. logout undoes all of this, wiping stored files, preferences and pictures
 * before sending the user to the login screen.
 */
package com.branenor.flextownapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.TextView;

import com.branenor.controllers.activities.Login;
import com.branenor.controllers.activities.Menu;
import com.branenor.controllers.fragments.Home;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.FlexUser;
import com.branenor.models.LocalOperations;
import com.branenor.models.SQLiteCommands;
import com.branenor.services.NetworkReciever;

import java.net.MalformedURLException;
import java.util.ArrayList;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;

public class BranenorApplication extends Application {

	private ArrayList<BusinessCard> bcs = new ArrayList<BusinessCard>();
	private BusinessCard activeBCard;

	private FlexUser onlineUser;
	private Home HomeFragment;
	private Tracker piwikTracker;
	private Menu leftSideMenu;
	private boolean animationPlayed = false;
	
	private Dialog pgbDialog;
	
	public static boolean returnNoConnection = false;
	
	@Override
	public void onCreate() {		
		initializeTypefaces();
		context = getApplicationContext();
	}
	
	/**
	 * Created lazily and kept; synchronized so concurrent first calls build one tracker. On a
	 * malformed URL it returns null and leaves the field empty, so the next call tries again.
	 */
	synchronized public Tracker getTracker() {
		if (piwikTracker != null)
			return piwikTracker;
		try {
			piwikTracker = Piwik.getInstance(this).newTracker("https://piwik.example",4);
			piwikTracker.setUserCustomVariable(2, "Platform", "AndroidApp");
		} catch (MalformedURLException e) {
			Log.w("Piwik Tracker", "url is malformed", e);			
			return null;
		};
		return piwikTracker;
	}
	private void initializeTypefaces() {
		Fonts.GOTHIC = Typeface.createFromAsset(
				getAssets(), "fonts/gothic.ttf");
	}
	
	public BusinessCard getActivateCard(){
		return activeBCard;
	}
	
	public void setActivateCard(BusinessCard newActiveCard){
		activeBCard = newActiveCard;
	}
	
	/**
	 * Wipes persisted session data before clearing memory: stored cards, user info and contacts
	 * are overwritten with a serialized null rather than deleted.
	 */
	public void logout(Activity activity) {
	
		//je moet opnieuw inloggen en dus staat er ook geen gccID meer
		LocalOperations.writeToPhone(this, LocalOperations.BUSINESSCARD_FILENAME, null);
		LocalOperations.writeToPhone(this, LocalOperations.USERINFO_FILENAME, null);		
		LocalOperations.writeToPhone(this, LocalOperations.CONTACTS_FILENAME, null);
		LocalOperations.setNewContactsCount(this, 0);
		// Clears the token and registration ID to empty strings; the null email keeps the last
		// used address stored.
		LocalOperations.savePreferences(this,"","",null);
		LocalOperations.setAnimationArrowState(this,false);
		LocalOperations.setAnimationClickedState(this, false);		
		LocalOperations.setAddPictureOnboardShown(this, false);

		LocalOperations.setOverviewOverlayShown(this, false);
		LocalOperations.setWidgetOverlayShown(this, false);
		
		// Gateway settings go back to the same defaults their getters report when unset.
		LocalOperations.setSMSGatewayKeyword(this, "Bc");
		LocalOperations.setEnableInternationalNr(this, false);
		LocalOperations.setEnableSMSGateway(this, false);

		
		//delete All the pictures we have stored											
		SQLiteCommands sqlC = new SQLiteCommands(this);
		sqlC.open();
		sqlC.deleteAllPictures();
		sqlC.close();						
			    	                
	    activeBCard = null;
		onlineUser = null;															
		animationPlayed = false;
		this.getBcs().clear();
		
		
		// Without an activity the intent starts from the application context, which needs
		// FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK drops every earlier screen in both branches.
		if(activity == null){
			Intent mainActivity = new Intent(this, Login.class);		
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    startActivity(mainActivity);
		}
		else{
			Intent mainActivity = new Intent(activity, Login.class);		
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    activity.startActivity(mainActivity);
		    activity.finish();
		}
	}
	
	public boolean isNetworkConnected(){
		return isNetworkConnected(this);
	}
	
	public static boolean isNetworkConnected(Context con)
	{
		// returnNoConnection forces a disconnected answer. On Wi-Fi the stored validity flag must
		// also hold, read through the static context set in onCreate; other connected network
		// types count as online.
		if(!returnNoConnection){
			 ConnectivityManager cm =
			         (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);

			 NetworkInfo ni = cm.getActiveNetworkInfo();
			 if (ni != null && ni.isConnected()){
				 
				 //on wifi the connection also needs to be marked valid
				 if(ni.getType()==ConnectivityManager.TYPE_WIFI){
					 if(LocalOperations.isConnectionValid(context))
						 return true;
					 else
						 return false;
				 }
				 else
					 return true;
			 }
			 else
				 return false;
		 }
		else
			return false;
	}
	
	public void checkConnectivity(){
		
		Intent intent=new Intent(this,NetworkReciever.class);
		intent.setAction("com.branenor.CHECKNETWORK");
		
		sendBroadcast(intent);
	}

	public FlexUser getOnlineUser(){
		return onlineUser;
	}
	
	public void setOnlineUser(FlexUser onlineUser){
		
		this.onlineUser = onlineUser;
		
		// The tag ID comes from the card at index 0; with no cards the user keeps its current tag
		// ID.
		if(this.onlineUser != null && this.bcs != null){
			//take the tagId from the first card
			if(bcs.size()>0){
				this.onlineUser.setTagId(bcs.get(0).getTagID());
			}
		}
	}
	
	public ArrayList<BusinessCard> getBcs(){		
		return bcs;
	}

	public void setBcs(ArrayList<BusinessCard> bcs) {
		
		this.bcs = bcs;
		// If several cards are marked active the last one wins; if none is, the previous active
		// card stays. A null list throws NullPointerException here.
		for(BusinessCard card : bcs)
			if(card.isActiveCard())
				activeBCard = card;
		
		if(this.getOnlineUser() != null){
			//take the tagId from the first card
			if(bcs.size()>0){
				this.getOnlineUser().setTagId(bcs.get(0).getTagID());
			}
		}
	}
	
	public boolean isAnimationPlayed() {
		return animationPlayed;
	}

	public void setAnimationPlayed(boolean animationPlayed) {
		this.animationPlayed = animationPlayed;
	}
	
	
	public Home getMainActivity() {
		return HomeFragment;
	}

	public void setMainActivity(Home branenorMainActivity) {
		this.HomeFragment = branenorMainActivity;
	}

	
	public static class Fonts {
		public static Typeface GOTHIC;
	}
	
	private static Context context;

    public static Context getAppContext() {
        return BranenorApplication.context;
    }
    
    
    /**
     * Only one dialog exists at a time: it is built with the activity of the first call and
     * reused, only updating its text, until stopProgressDialog discards it.
     */
    public void createProgressDialog(String msg, Activity con) {
		
		if(pgbDialog==null){
			
			pgbDialog = new Dialog(con,android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			pgbDialog.setTitle("");		
			pgbDialog.setContentView(R.layout.loader_content_view);
		}
		TextView tvMsg = (TextView)pgbDialog.findViewById(R.id.loader_tv_msg);
		
		tvMsg.setText(msg);
		
		pgbDialog.show(); 		
	}
	
	public void stopProgressDialog(){
		
		if(pgbDialog!=null){								
			pgbDialog.dismiss();	
			pgbDialog = null;
		}
	}

	public Menu getLeftSideMenu() {
		return leftSideMenu;
	}

	public void setLeftSideMenu(Menu leftSideMenu) {
		this.leftSideMenu = leftSideMenu;
	}
}
