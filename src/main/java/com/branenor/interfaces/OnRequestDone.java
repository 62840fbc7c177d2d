package com.branenor.interfaces;

import com.branenor.domain.ConnectionStatus;

import org.json.JSONArray;

/**
 * Callback for a finished request, with the response array, its status and the identifier the
 * request was made with.
 */
public interface OnRequestDone {
	//here we send the JSONArray, ConnectionStatus and requestIdentifier to the class that implemented the interface
	public void RequestDone(JSONArray json, ConnectionStatus returnCode, String requestIdentifier);
	
}
