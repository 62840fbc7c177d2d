/*
 * Holds a widget's display data parsed from JSON, and receives its icon image through the
 * OnPictureDownloadDone callback. setWidgetWithJSON fills the fields, capitalizes the name,
 * decides company status and starts the icon request with this widget as the callback.
 * receiveReturnResult then stores the bitmap and sets pictureLoaded. Static helpers order widget
 * lists either by sortOrder or by a list of id strings, and move the WIDGET_DETAILS entry to the
 * front.
 */
package com.branenor.domain;

import android.graphics.Bitmap;
import android.util.Log;

import com.branenor.interfaces.OnPictureDownloadDone;
import com.branenor.models.PictureHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that holds a Widget with it's information
 * 
 */
public class Widget implements Serializable, OnPictureDownloadDone {
	private static final long serialVersionUID = 1L;

	/**
	 * Also the default widgetId, so a widget whose JSON has no "id" is moved to the front by
	 * sortByStringArray as the details entry.
	 */
	public static final int WIDGET_DETAILS=-1;
	/**
	 * The same tag is passed to PictureHandler and checked in receiveReturnResult, so only the
	 * icon result updates picture.
	 */
	private static final String TAG_LOADING_ICON="load.icon";
	private int widgetId=-1;
	private int globalId;
	private int sortOrder=0;
	private String name;
	private String description;
	private String shortDescription;
	/**
	 * Kept behind SerializableBitmap rather than as a Bitmap field, since Android's Bitmap does
	 * not implement Serializable.
	 */
	private SerializableBitmap picture; 
	private String imageurl;
	private String group;
	private String screeshoturl;
	private String editUrl;
	private boolean isOk;
	private boolean pictureLoaded;
	private boolean isCompanyWidget;
	

	
	/**
	 * isOk starts as true here; setWidgetWithJSON sets it to false when an id is present but isOk
	 * is missing or null.
	 */
	public Widget(){
		picture=new SerializableBitmap();
		name="";
		description="";
		imageurl="";
		editUrl="";
		screeshoturl="";
		shortDescription="";
		group="";
		isOk=true;
		pictureLoaded=false;
		isCompanyWidget=false;
	}
	
	/**
	 * Creates new Widget from another Widget
	 * @param wid
	 */
	public Widget(Widget wid){
		// A new wrapper is created so the copy does not share the source's SerializableBitmap
		// holder.
		this.picture=new SerializableBitmap();
		this.setPicture(wid.getPicture());
		this.setWidgetId(wid.getWidgetId());
		this.setName(wid.getName());
		this.setDescription(wid.getDescription());
		this.setImageurl(wid.getImageurl());
		this.setEditUrl(wid.getEditUrl());
		this.setGlobalId(wid.getGlobalId());
		this.setScreeshoturl(wid.getScreeshoturl());
		this.setSortOrder(wid.getSortOrder());
		this.setShortDescription(wid.getShortDescription());
		this.setGroup(wid.getGroup());
		this.setCompanyWidget(wid.isCompanyWidget);
		this.setOk(wid.isOk());
		this.setPictureLoaded(wid.isPictureLoaded());
		
	}
	
	/**
	 * Returns the Bitmap image of the widget
	 * @return
	 */
	public Bitmap getPicture() {
		// The null check guards getPicture when picture is null.
		return picture!=null?picture.getBitPicture():null;
	}

	public void setPicture(Bitmap picture) {
		this.picture.setBitPicture(picture);
	}
	
	public int getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageurl() {
		return imageurl;
	}

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}
	
	public String getEditUrl() {
		return editUrl;
	}

	public void setEditUrl(String editUrl) {
		this.editUrl = editUrl;
	}
	
	
	
	/**
	 * Sets the Widget data from JSONObject
	 * @param jsonObject
	 * @throws JSONException If a field is missing or of the wrong type
	 */
	public void setWidgetWithJSON(JSONObject jsonObject) throws JSONException{
		try {
			// The name must not be empty: charAt(0) below would throw
			// StringIndexOutOfBoundsException, which neither catch block handles.
			name=jsonObject.getString("name");
			
			// Company status is decided before the name is capitalized, because the three fixed
			// names are compared in their lowercase form.
			if(jsonObject.has("type")){
				if(jsonObject.getString("type").equals("company")){
					isCompanyWidget=true;
				}else {
					isCompanyWidget=false;
				}
			}else if( name.equals("company_youtube") || name.equals("company_sharedoc") || name.equals("campaign")){
				isCompanyWidget=true;
			}else{
				isCompanyWidget=false;
			}
			name= Character.toUpperCase(name.charAt(0))+name.substring(1);
			description=jsonObject.getString("description");
			setShortDescription(jsonObject.getString("shortdescription"));
			imageurl=jsonObject.getString("pictureurl");
			// The request is started before id and sort are parsed, and the bitmap comes back
			// through receiveReturnResult under TAG_LOADING_ICON.
			new PictureHandler().getBitmapFromUrl(this, imageurl, TAG_LOADING_ICON,true);
			if(jsonObject.has("id")){
				// The id arrives as text. A non-numeric value throws NumberFormatException, which
				// is only logged, so sort, screenshoturl and editurl are skipped without an error
				// reaching the caller.
				this.widgetId=Integer.parseInt(jsonObject.getString("id"));
				// isOk is read only when an id exists; without an id it keeps its previous value.
				if(!jsonObject.has("isOk") || jsonObject.get("isOk")==null || jsonObject.getString("isOk").equals("null")){
					isOk=false;
				}else{
					isOk=(jsonObject.getBoolean("isOk"));
				}
			}
			if(jsonObject.has("sort")){
				if(!jsonObject.getString("sort").equals("null")){
					this.setSortOrder(jsonObject.getInt("sort"));
				}else{
					// A null sort falls back to the widget id, e.g. id "12" with a null sort gives
					// sortOrder 12. Without an id, the current widgetId (default -1) is used.
					this.setSortOrder(this.widgetId);
				}
			}
			if(jsonObject.has("screenshoturl")){
				this.screeshoturl=jsonObject.getString("screenshoturl");
				// group is set only when screenshoturl is present, otherwise it keeps its previous
				// value.
				group="Widgets";
			}
			if(jsonObject.has("editurl")){
				this.editUrl=jsonObject.getString("editurl");
			}
			
		} catch (NumberFormatException e) {
			Log.e("result", "numberformat");
		} catch (JSONException e) {
			Log.e("result", e.toString());
			// The exception is rethrown after logging; fields assigned before the failure stay
			// set.
			throw e;
		} 
	}
	
	public String toString(){
		return "wbid:"+widgetId+"globalid"+ globalId + "name"+name+"desc:"+description+"pic:"+picture;
	}

	/**
	 * Sort Widgets list by String array
	 * @param widgets
	 * @param ids
	 */
	public static void sortByStringArray (ArrayList<Widget> widgets, String[] ids){
		// ids of widgets no longer on the card are skipped, so only matches take a place
		int place = 0;
		// Each match is swapped into the next free slot. Trace: widget ids [5,7,9] and ids
		// ["9","5"]: "9" swaps slots 0 and 2 giving [9,7,5], then "5" swaps slots 1 and 2 giving
		// [9,5,7].
		for( int i = 0; i <ids.length; i++){
			String  id = ids[i];
			for(Widget w :widgets){
				if((w.getWidgetId()+"").equals(id)){
					Collections.swap(widgets, place++, widgets.indexOf(w) );
				}
			}
		}
		
		// widget_details
		for(Widget w : widgets){
			// The loop breaks right after the remove, so the for-each iterator never advances past
			// the change to the list.
			if(w.getWidgetId()==WIDGET_DETAILS){
				widgets.remove(w);
				widgets.add(0,w);
				break;
			}
		}
	}

	public String getGroup() {
		return group;
	}

	/**
	 * Set group of the Widget
	 * @param group
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	public int getGlobalId() {
		return globalId;
	}

	public void setGlobalId(int wl_global_id) {
		this.globalId = wl_global_id;
	}
	
	public String getScreeshoturl() {
		return screeshoturl;
	}

	public void setScreeshoturl(String screeshoturl) {
		this.screeshoturl = screeshoturl;
	}
	
	/**
	 * Receive results from PictureHandler
	 */
	@Override
	public void receiveReturnResult(Bitmap bitmapFromUrl, String tag) {
		// A null bitmap marks the icon as not loaded and keeps the earlier picture.
		if(tag.equals(TAG_LOADING_ICON)){
			if(bitmapFromUrl!=null){
				picture.setBitPicture(bitmapFromUrl);
				this.pictureLoaded=true;
			}else{
				this.pictureLoaded=false;
			}
		}	
	}
	
	public boolean isOk() {
		return isOk;
	}

	public void setOk(boolean isOk) {
		this.isOk = isOk;
	}
	
	public boolean isPictureLoaded() {
		return pictureLoaded;
	}

	public void setPictureLoaded(boolean pictureLoaded) {
		this.pictureLoaded = pictureLoaded;
	}
	
	/**
	 * Class that holds comparing methods
	 * 
	 */
	public static class Comparators {
		/**
		 * Sorting method for sorting widgets by their SortOrder
		 */
		public static Comparator<Widget> STANDARD = new Comparator<Widget>() {
			@Override
			public int compare(Widget obj1, Widget obj2) {
				// Sorts by ascending sortOrder, e.g. 2 and 5 give -3.
				return obj1.getSortOrder()-obj2.getSortOrder();
			}
		};
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean isCompanyWidget() {
		return isCompanyWidget;
	}

	public void setCompanyWidget(boolean isCompanyWidget) {
		this.isCompanyWidget = isCompanyWidget;
	}
}
