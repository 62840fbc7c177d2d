/*
 * Holds a postal address filled from a JSON object. The constructor starts both ids at -1 and
 * every string as empty, and the string setters skip the text "null", so those defaults survive
 * null server values. The natural order compares the joined address text.
 */
package com.branenor.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for storing FlexAddress information
 * 
 */
public class FlexAddress implements Serializable,Comparable<FlexAddress>  {

	private static final long serialVersionUID = 3598781362529805647L;
	private int id;
	private int countryId;
	private String adr1;
	private String adr2;
	private String state;
	private String zip;
	private String city;
	private String countryName;
	
	
	/**
	 * id and countryId stay -1 until setAddressWithJSON or their setters assign real values.
	 */
	public FlexAddress(){
		id=-1;
		countryId=-1;
		adr1="";
		adr2="";
		state="";
		zip="";
		city="";
		countryName="";
	}
	
	/**
	 * Sets the class values according to the JSONObject
	 * @param obj
	 * @throws JSONException If a field is missing or of the wrong type
	 */
	public void setAddressWithJSON(JSONObject obj) throws JSONException{
		// All eight keys are required. The first one that is missing or of the wrong type throws,
		// earlier fields stay changed, and the catch rethrows the same exception to the caller.
		try{
			setId(obj.getInt("id"));
			setAdr1(obj.getString("address1"));
			setAdr2(obj.getString("address2"));
			setState(obj.getString("state"));
			setZip(obj.getString("postal"));
			setCity(obj.getString("city"));
			setCountryId(obj.getInt("countryId"));
			setCountryName(obj.getString("countryName"));
			
		}catch(JSONException e){
			throw e;
		}
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCountryId() {
		return countryId;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public String getAdr1() {
		return adr1;
	}

	public void setAdr1(String adr1) {
		// equals is called on the argument, so passing null throws a NullPointerException instead
		// of being ignored.
		if(!adr1.equals("null")){
		this.adr1 = adr1;
		}
	}

	public String getAdr2() {
		return adr2;
	}

	public void setAdr2(String adr2) {
		if(!adr2.equals("null")){
		this.adr2 = adr2;
		}
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		if(!state.equals("null")){
			this.state = state;
		}
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		if(!zip.equals("null")){
			this.zip = zip;
		}
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		if(!city.equals("null")){
			this.city = city;
		}
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		if(!countryName.equals("null")){
			this.countryName = countryName;
		}
	}

	@Override
	public int compareTo(FlexAddress another) {
		// The fields are joined without separators, so addresses with adr1 "A", adr2 "B" and adr1
		// "AB", adr2 "" compare equal when the rest matches.
		String ownAddress=adr1+adr2+state+zip+city+countryName;
		String anotherAddress =another.getAdr1()+another.getAdr2()+another.getState()+another.getZip()+another.getCity()+another.getCountryName();
		
		return ownAddress.compareTo(anotherAddress);
	}
	
	
	
}
