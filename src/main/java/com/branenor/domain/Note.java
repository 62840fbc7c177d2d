/*
 * Holds a contact's note as the notes API returns it. setNoteWithJSON fills the fields from one
 * reply object, and Comparators.BY_DATE orders notes newest first.
 */
package com.branenor.domain;

import android.util.Log;

import com.branenor.div.Functions;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note attached to a contact.
 */
public class Note implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String text = "";
	private Date noteDate = null;
	private boolean archived = false;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getNoteDate() {
		return noteDate;
	}

	public void setNoteDate(Date noteDate) {
		this.noteDate = noteDate;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	/**
	 * Sets note data according to JSONObject given by API
	 * @param jo
	 */
	public void setNoteWithJSON(JSONObject jo){
		// Fields are set in order, so a missing or mistyped key stops parsing there: fields before
		// it keep their parsed values and later ones keep their defaults.
		try{
			setId(jo.getInt("id"));
			setText(jo.getString("text"));
			JSONObject createdAtJO=jo.getJSONObject("createdAt");
			// The string from servertimeToLocaleDate must match Functions.apiFormat for the parse
			// below.
			String createdAtString=Functions.servertimeToLocaleDate(createdAtJO.getString("date"));
			setNoteDate(Functions.stringToDate(createdAtString, Functions.apiFormat));
			setArchived(jo.getBoolean("archived"));
		}catch (JSONException e) {
			Log.e("Parse exception", "Note parser excp"+e.toString());
		}
	}

	public static class Comparators {

		public static Comparator<Note> BY_DATE = new Comparator<Note>() {

			@Override
			public int compare(Note n1, Note n2) {
				// Negating the comparison puts later dates first. Both notes need a date, since
				// noteDate starts as null.
				return - n1.getNoteDate().compareTo(n2.getNoteDate());
			}
		};
	}
}
