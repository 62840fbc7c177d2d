/*
 * Static persistence helpers for the app, all of them static: small flags, counters and
 * credentials live in one private SharedPreferences file, while larger data is stored as
 * serialized objects or raw text in private app files. Every preference setter follows the same
 * pattern of getPref, edit, put, commit, and each getter supplies a default for keys never
 * written, so a fresh install or a logout reset reads as false, zero, empty or the keyword
 * default. saveBusinessCardsLocally moves the card write onto a background thread and then
 * refreshes the home-screen widget.
 */
package com.branenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.branenor.controllers.widget.FastShareWidget;
import com.branenor.domain.BusinessCard;
import com.branenor.domain.Widget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalOperations{
	
	private static final String TAG = "LocalOperations";
	
	/**
	 * Every preference key below lives in this one file, so renaming it or any key string orphans
	 * values already saved on the device.
	 */
	private static final String PREF_NAME = "branenor_com_app_prefs";	
	private static final String KEY = "key_to_the_castle";	
	private static final String GCMKEY = "key_to_the_GCM";
	private static final String VERSION = "versionName";
	private static final String LAST_EMAIL = "key_email";
	/**
	 * File names passed to openFileInput and openFileOutput, so they name files in the app's
	 * private files directory.
	 */
	public  static final String BUSINESSCARD_FILENAME = "bcs";
	public static final String USERINFO_FILENAME = "user";
	
	public static final String CONTACTS_FILENAME = "contacts";
	
	//preferences to check which onboarding hints were already shown
	public static final String FIRST_TIME_ONBOADRING = "onboading.pictures";
	/**
	 * Each onboarding flag defaults to false when unset; logout resets the profile-picture, click,
	 * arrow, overview and widget flags but leaves the pictures flag as it is.
	 */
	public static final String FIRST_TIME_PROFILE_PIC = "onboading.profile.pic.popup";
	public static final String FIRST_TIME_CLICK = "onboading.click.animation";
	public static final String FIRST_TIME_ARROW = "onboading.arrow.animation";
	public static final String FIRST_TIME_CARD_OVERVIEW = "onboading.cardoverview";
	public static final String FIRST_TIME_WIDGET_VIEW = "onboading.widget.view";
	
	/**
	 * API client credentials are kept apart from the user token and are not touched by logout.
	 */
	private static final String CLIENTID = "api_cl_id";
	private static final String CLIENTTOKEN = "api_cl_token";
	
	public static final String SERVER_TIME ="servertime";
	public static final String DEVICE_TIME ="devicetime";
	
	private static final String VALID_CONNECTION = "connection_valid";
	
	public static final String NEW_CONTACTS_COUNT = "new.contacts.count";
	
	public static final String SMS_GATEWAY_KEYWORD = "gateway.sms.keyword";
	public static final String ENABLE_SMS_GATEWAY = "gateway.sms.enable";
	public static final String ENABLE_INTERNATIONAL_NR = "gateway.sms.enable.international";
	
	
	/**
	 * MODE_PRIVATE keeps the preference file readable only by this app; all getters and setters go
	 * through here so they share one file.
	 */
	public static SharedPreferences getPref(Context con){
		return con.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public static void setNewContactsCount(Context con, int counter){
		
		SharedPreferences mySharedPreferences = getPref(con);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putInt(NEW_CONTACTS_COUNT, counter);
		// commit writes synchronously on the calling thread and its boolean result is ignored
		// here, as in every setter below.
		editor.commit();
	}
	
	public static int getNewContactsCount(Context con){
		
		return getPref(con).getInt(NEW_CONTACTS_COUNT, 0);
	}
	
	/**
	 * Like the other flag setters it takes a boxed Boolean, so a null argument throws
	 * NullPointerException when unboxed for putBoolean.
	 */
	public static void setEnableSMSGateway(Context con, Boolean state){
		
		SharedPreferences mySharedPreferences = getPref(con);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean(ENABLE_SMS_GATEWAY, state);
		editor.commit();
	}
	
	public static boolean isSMSGatewayEnable(Context con){
		
		return getPref(con).getBoolean(ENABLE_SMS_GATEWAY, false);
	}
	
	public static void setEnableInternationalNr(Context con, Boolean state){
		
		SharedPreferences mySharedPreferences = getPref(con);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean(ENABLE_INTERNATIONAL_NR, state);
		editor.commit();
	}
	
	public static boolean isInternationalNrAllowed(Context con){
		
		return getPref(con).getBoolean(ENABLE_INTERNATIONAL_NR, false);
	}
	
	public static void setSMSGatewayKeyword(Context con, String keyword){
		
		SharedPreferences mySharedPreferences = getPref(con);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(SMS_GATEWAY_KEYWORD, keyword);
		editor.commit();
	}
	
	public static String getSMSGatewatKeyword(Context con){
		
		// Default matches the keyword logout resets to, so an unset key and a reset one read the
		// same.
		return getPref(con).getString(SMS_GATEWAY_KEYWORD, "Bc");
	}
	
	public static boolean startOnBoardingShown(Context con){
		
		return getPref(con).getBoolean(FIRST_TIME_ONBOADRING, false);
	}		
	
	public static void setOnBoadingShown(Context con, Boolean state){
		
		SharedPreferences mySharedPreferences = getPref(con);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean(FIRST_TIME_ONBOADRING, state);
		editor.commit();
	}
	
	
	public static boolean addPictureOnboardShown(Context con){
		
		return getPref(con).getBoolean(FIRST_TIME_PROFILE_PIC, false);
	}
	
	public static void setAddPictureOnboardShown(Context con, Boolean state){
			
			SharedPreferences mySharedPreferences = getPref(con);		
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putBoolean(FIRST_TIME_PROFILE_PIC, state);
			editor.commit();
	 }
	
	public static boolean animationClickDisabled(Context con) {
		
		return getPref(con).getBoolean(FIRST_TIME_CLICK, false);			
	}

	public static  void setAnimationClickedState(Context con, Boolean state){
		
		SharedPreferences mySharedPreferences = getPref(con);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean(FIRST_TIME_CLICK, state);
		editor.commit();
	}
	
	public static boolean animationArrowDisabled(Context con){
		
		return getPref(con).getBoolean(FIRST_TIME_ARROW, false);
	}
	
	public static void setAnimationArrowState(Context con, Boolean state){
			
		SharedPreferences mySharedPreferences = getPref(con);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean(FIRST_TIME_ARROW, state);
		editor.commit();
	}
	
	public static boolean overviewOverlayShown(Context con){
		
		return getPref(con).getBoolean(FIRST_TIME_CARD_OVERVIEW, false);
	}
	
	public static void setOverviewOverlayShown(Context con, Boolean state){
		
		SharedPreferences mySharedPreferences = getPref(con);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean(FIRST_TIME_CARD_OVERVIEW, state);
		editor.commit();
	}
	
	public static boolean widgetOverlayShown(Context con){
		
		return getPref(con).getBoolean(FIRST_TIME_WIDGET_VIEW, false);
	}
	
	public static void setWidgetOverlayShown(Context con, Boolean state){
		
		SharedPreferences mySharedPreferences = getPref(con);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean(FIRST_TIME_WIDGET_VIEW, state);
		editor.commit();
	}
	
	/**
	 * Returns {token, regId, email} in that order, each empty when unset; getToken relies on index
	 * 0 being the token.
	 */
	public static String[] getPreferences(Context con){
		
		SharedPreferences mySharedPreferences = getPref(con);
		String regId = mySharedPreferences.getString(GCMKEY,"");
        String token = mySharedPreferences.getString(KEY, "");
        String email = mySharedPreferences.getString(LAST_EMAIL,"");
        
        return new String[]{token,regId,email};
	}
	
	public static void savePreferences(Context con, String token, String regId, String email){
		
		SharedPreferences mySharedPreferences = getPref(con);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		// The token is always written, even when empty; a null regId or email leaves the stored
		// value unchanged, which logout uses to keep the last email.
		editor.putString(KEY, token);
		
		if(regId != null)
				editor.putString(GCMKEY, regId);
			
		if(email != null)
				editor.putString(LAST_EMAIL, email);
		
		editor.commit();
	}
	
	/**
	 * Returns {id, token}, each empty when unset.
	 */
	public static String[] getClientIdAndToken(Context con){
		
		SharedPreferences mySharedPreferences = getPref(con);
		String id = mySharedPreferences.getString(CLIENTID,"");
        String token = mySharedPreferences.getString(CLIENTTOKEN, "");
        
        return new String[]{id,token};
	}
	
	public static void saveClientIdAndToken(Context con, String id, String token){
		
		SharedPreferences mySharedPreferences = getPref(con);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(CLIENTID, id);
		editor.putString(CLIENTTOKEN, token);
		
		editor.commit();
	}
	
	/**
	 * Stores the pair that getValidTimeStamp later combines; both should come from the same moment
	 * for its offset to hold.
	 */
	public static void saveTimeStamps(Context con, long serverTime, long deviceTime){
		
		SharedPreferences mySharedPreferences = getPref(con);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putLong(SERVER_TIME, serverTime);
		editor.putLong(DEVICE_TIME, deviceTime);
		
		editor.commit();
	}
	
	/**
	 * Estimates current server time from the last saved pair: with server 1,000,000 and device
	 * 400,000 saved and the device clock now at 460,000, elapsed is 60,000 and the result
	 * 1,060,000. If nothing was saved both are 0 and the result is plain device time.
	 */
	public static long getValidTimeStamp(Context con){
			
		SharedPreferences mySharedPreferences = getPref(con);
		long serverTime = mySharedPreferences.getLong(SERVER_TIME, 0);
		long deviceTime = mySharedPreferences.getLong(DEVICE_TIME, 0);
		
		long elapsedTime = System.currentTimeMillis() - deviceTime;
		return serverTime + elapsedTime;
	}
	
	public static void setVersionNumber(Context con, String versionName){
		
		SharedPreferences mySharedPreferences = getPref(con);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(VERSION, versionName);
		editor.commit();
	}
	
	public static  String getVersionNumber(Context con){
		
		return getPref(con).getString(VERSION, "");
	}
	
	public static String getToken(Context con){
		
		// Index 0 of getPreferences, so an unset or logged-out token reads as an empty string.
		return getPreferences(con)[0];
	}
	
	/**
	 * Read by BranenorApplication's connectivity check for Wi-Fi connections only.
	 */
	public static void setValidConnection(Context con, boolean valid){
		
		SharedPreferences mySharedPreferences = getPref(con);		
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean(VALID_CONNECTION, valid);
		editor.commit();
	}
	
	/**
	 * Defaults to true, so Wi-Fi counts as valid until something stores false.
	 */
	public static boolean isConnectionValid(Context con){
		return getPref(con).getBoolean(VALID_CONNECTION, true);
	}
	
	/**
	 * reads a serialized object from a private file on the phone
	 * @param con the context used to open the file
	 * @return the stored object, or null when it can't be read
	 */
	public static Serializable getFromPhone(Context con, String fileName){
		Serializable returner;
		FileInputStream fis = null;
 	
	  	try{
	  		fis = con.openFileInput(fileName);
	  		ObjectInputStream is = new  ObjectInputStream(fis);
	  		// Any IO or class-lookup failure, including a file that was never written, yields
	  		// null; a stored null also comes back as null.
	  		returner =(Serializable) is.readObject();

	  		fis.close();
	  		is.close();
	  	}
	  	catch (IOException ex){		
	  		returner = null;
	  	} catch (ClassNotFoundException e) {
	  	 returner = null;
	  	} finally {
	  		// closes the file also when reading failed; a second close does nothing
	  		if (fis != null)
	  			try {
	  				fis.close();
	  			} catch (IOException e) {
	  			}
	  	}

		return returner;
	}
	
	/**
	 * Replaces the whole file with one serialized object; logout passes null to blank a file. IO
	 * errors are only printed, so callers can't tell the write failed.
	 */
	public static void writeToPhone(Context con, String fileName, Serializable object){
		
		  try{
		
	  			FileOutputStream fos = con.openFileOutput(fileName, Context.MODE_PRIVATE);
	  			
	  			ObjectOutputStream os = new ObjectOutputStream(fos);
  		    	os.writeObject(object);

  		    	fos.close();
  		    	os.close();
		  }catch (IOException e){
				e.printStackTrace();
		  		}
	}
	
	
	public static void saveBusinessCardsLocally(final Context con, final ArrayList<BusinessCard> cards){
		
		// AsyncTask runs the work off the calling thread, and the list is read there later, so the
		// caller should not change it after this call.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
			
				
				int max = 60;
				int current = 0;
				
				boolean needToLoadPictures = true;
				
				while(needToLoadPictures){
				
					for(int i=0; i < cards.size(); i++){
						
						
						BusinessCard card = cards.get(i);	
						
						for(Widget w: card.getWidgets()){
							
							if(!w.isPictureLoaded())
							{
								if(max<current){
									i=0;
									current++;
									try{
										Thread.sleep(2000);
									}
									catch(InterruptedException e){}									
									break;
								}
							}									
						}															
					}
					
					needToLoadPictures = false;
				}
				
				
				// Callers can set this static switch to skip the file write while the widget
				// refresh below still happens.
				if(!turnOffAsyncWriteToPhone){
					// Stores the list under the same file name that logout overwrites.
					writeToPhone(con,BUSINESSCARD_FILENAME,cards);
				}
				
				//update the FastShare widget of Android when we store new cards.
				FastShareWidget.updateMySelf(con);
				
					
				return null;
			}			
		}.execute();
	}
	
	/**
	 * Public and static, so one assignment affects every later background save in the process.
	 */
	public static boolean turnOffAsyncWriteToPhone = false;
	
	
	/**
	 * Overwrites countries.txt in the private files directory with the string's bytes in the
	 * platform default charset; errors are only printed.
	 */
	public static void writeCountries(Context con, String jAString) {
		
        // Creates new file
      String filename = "countries.txt";
      File file = new File(con.getFilesDir().getAbsolutePath(), filename);
      
      FileOutputStream fos;
      
      try {                   
    	  fos = new FileOutputStream(file);
    	  fos.write(jAString.getBytes());
    	  fos.flush();
    	  fos.close();
    	           
      } catch (FileNotFoundException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
      }		
	}
	
	/**
	 * Reads countries.txt back into a JSONArray. A missing file has length 0, giving an empty
	 * string, which fails to parse, so the result is null; any other parse failure also returns
	 * null.
	 */
	public static JSONArray getCountries(Context con) {

      File file = new File(con.getFilesDir().getAbsolutePath(), "countries.txt");
      int size = (int) file.length();
      byte[] bytes = new byte[size];
      try {
          FileInputStream in = new FileInputStream(file);
          try {
      	    in.read(bytes);
      	    in.close();
          } catch (IOException e) {
              e.printStackTrace();
          }
      
      } catch (FileNotFoundException e) {
          e.printStackTrace();
      }
      String contents = new String(bytes); 
      JSONArray countriesArray = null;
      try {
          countriesArray = new JSONArray(contents);
      } catch (JSONException e) {
      }
      return countriesArray;

	}
	
	
}
