/*
 * Holds one contact parsed from an API JSON object, where name, mail, phone and company each
 * arrive as a nested JSON string that is parsed a second time. The string setters ignore null and
 * the text "null", so those fields keep their empty-string defaults when the server sends nothing.
 * Comparators sort by a lowercased display key or by newest creation date, and the natural order
 * is by id.
 */
package com.branenor.domain;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.branenor.div.Functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Serializable, Comparable<Contact> {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until setId or setContactWithJSON assigns it.
	 */
	private int id;

	private String name = "";
	private String email = "";
	private ArrayList<Note> notes;
	private String phone = "";
	private String company = "";
	private Date createdAt = null;

	/**
	 * Starts as true; setContactWithJSON sets it to false when "verified" comes through as the
	 * text "null".
	 */
	private boolean verifiedContact = true;


	public boolean isVerifiedContact() {
		return verifiedContact;
	}

	public void setVerifiedContact(boolean verifiedContact) {
		this.verifiedContact = verifiedContact;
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
		// With org.json, getString on a JSON null value yields the text "null", so that text is
		// treated like a missing value.
		if (name != null && !name.equals("null")) {
			this.name = name;
		}
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		if (email != null && !email.equals("null")) {
			this.email = email;
		}
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		if (phone != null && !phone.equals("null")) {
			this.phone = phone;
		}
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		if (company != null && !company.equals("null")) {
			this.company = company;
		}
	}
	public ArrayList<Note> getNotes() {
		return notes;
	}

	public void setNotes(ArrayList<Note> notes) {
		this.notes = notes;
	}
	
	/**
	 * Sets contact data according to JSONObject given by API
	 * @param jo
	 */
	public void setContactWithJSON(JSONObject jo){
		// Fields are set in order, so a failure at one key leaves the earlier fields already
		// changed and the later ones untouched.
		try{
			setId(jo.getInt("id"));
			String nameString= jo.getString("name");
			if(nameString!=null && !nameString.equals("null")){
				JSONObject subJo=new JSONObject(nameString);
				setName(subJo.getString("fullname"));

			}
			String emailString=jo.getString("mail");
			if(emailString!=null && !emailString.equals("null")){
				JSONObject subJo=new JSONObject(emailString);
				setEmail(subJo.getString("emailaddress"));

			}
			String phoneString=jo.getString("phone");
			if(phoneString!=null && !phoneString.equals("null")){
				JSONObject subJo=new JSONObject(phoneString);
				// The number passes through PhoneNumberUtils.formatNumber, so phone holds the
				// formatted form rather than the raw server text.
				setPhone(PhoneNumberUtils.formatNumber((subJo.getString("phoneNumber"))));
			}
			String companyString=jo.getString("companyname");
			if(companyString!=null && !companyString.equals("null")){
				JSONObject subJo=new JSONObject(companyString);
				setCompany((subJo.getString("name")) );
			}
			// This key has no "null" check, unlike the ones above: a missing or non-object value
			// throws, the exception is caught below, and verified is never set.
			JSONObject createdAtJO=jo.getJSONObject("createdAt");
			String createdAtString=Functions.servertimeToLocaleDate(createdAtJO.getString("date"));
			setCreatedAt(Functions.stringToDate(createdAtString, Functions.apiFormat));

			// The value is read as text first to detect a JSON null, then read again with
			// getBoolean, which accepts true/false or the strings "true"/"false".
			String verifiedSrting=jo.getString("verified");
			if(verifiedSrting!=null && !verifiedSrting.equals("null")){
				setVerifiedContact(jo.getBoolean("verified")) ;

			}else{
				setVerifiedContact(false);
			}
		}catch (JSONException e) {
			// The exception is logged and swallowed, so callers get a partly filled contact with
			// no error signal.
			Log.e("Parse exception", "Contact parser excp"+e.toString());
		}

	}

	public String toString(){
		// The parts are joined with no separators, e.g. name "Ann", no company or phone, email
		// "a@b" gives "Anna@b".
		return name+company+phone+email;
	}

	public static class Comparators {

		public static Comparator<Contact> STANDARD = new Comparator<Contact>() {

			@Override
			public int compare(Contact lhs, Contact rhs) {
				return getCompareParameter(lhs).compareTo(getCompareParameter(rhs));
			}

			public String getCompareParameter(Contact con){
				// The key falls back from name to email to phone. A contact with all three empty
				// sorts under the fixed text "No data".
				if(con.getName().length()>0){
					return con.getName().toLowerCase(Locale.getDefault());
				}
				if(con.getEmail().length()>0){
					return con.getEmail().toLowerCase(Locale.getDefault());
				}
				if(con.getPhone().length()>0){
					return con.getPhone().toLowerCase(Locale.getDefault());
				} return "No data";
			}
		};

		public static Comparator<Contact> BY_DATE = new Comparator<Contact>() {

			@Override
			public int compare(Contact c1, Contact c2) {
				// contacts without a date come last
				if (c1.getCreatedAt() == null || c2.getCreatedAt() == null) {
					// Example: c1 has no date and c2 has one, giving 1 - 0 = 1, so c1 sorts after
					// c2. When both lack a date the result is 0.
					return (c1.getCreatedAt() == null ? 1 : 0) - (c2.getCreatedAt() == null ? 1 : 0);
				}
				// The result is negated so that later dates sort first.
				return - c1.getCreatedAt().compareTo(c2.getCreatedAt());
			}
		};
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	@Override
	public int compareTo(Contact another) {
		// Orders contacts by ascending id, e.g. ids 3 and 7 give -4.
		return id - another.id;
	}
}
