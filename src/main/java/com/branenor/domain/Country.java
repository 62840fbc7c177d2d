/*
 * Holds one country lookup entry: an id, a name and an ISO name, filled from a JSON object.
 * toString returns only the name.
 */
package com.branenor.domain;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Country  {

	public int id;
	public String name;
	public String isoname;
	
	public void setCountryWithJSON(JSONObject jOb){
		// A missing key is logged and swallowed; fields read before it stay set, and later ones
		// keep 0 or null.
		try {
			setId(jOb.getInt("id"));
			setName(jOb.getString("name"));
			setIsoname(jOb.getString("isoname"));
		} catch (JSONException e) {
			Log.e("JSONException", "Country lookup malformed");
		} 
		
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIsoname() {
		return isoname;
	}

	public void setIsoname(String isoname) {
		this.isoname = isoname;
	}

	public String toString(){
		return name;
	}

}
