package com.allerio.android.net;

import android.content.Context;

import com.allerio.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class that holds the result information from fetching data via HTTP
 * along with any other local error information such as file i/o errors.
 */
public class EgNetworkResult {
	
	/**
	 * An enumeration of local errors during network operations.
	 */
	public static enum EgInternalErrorCode {
		UNKNOWN,
		CONNECTION_EXCEPTION,
		JSON_EXCEPTION,
		IO_EXCEPTION,
	}
	
	
	private int responseCode;
	/**
	 * Stays null when no exception was caught, including when the server answered with a non-200
	 * code.
	 */
	private EgInternalErrorCode internalError;
	/**
	 * Defaults to 0 until a caller sets it.
	 */
	private int nextRangeStart;
	/**
	 * Starts false, so a result counts as failed unless a caller explicitly marks it successful.
	 */
	private boolean completedSuccesfully = false;
	private JSONArray jsonArray;
	private JSONObject jsonObject;
	
	
	/**
	 * Retrieve the server response in JSONObject form when the result is from
	 * a single entity.
	 * 
	 * @return JSONObject
	 */
	public JSONObject getJsonObject() {
		return jsonObject;
	}
	/**	
	 * Sets the server response encapsulated by a JSONObject when the result
	 * is from a single entity.
	 * 
	 * @param json
	 */
	public void setJsonObject(JSONObject json) {
		jsonObject = json;
	}
	/**
	 * Gets the success status of the attempted request.
	 * 
	 * @return
	 */
	public boolean isSuccesfull() {
		return completedSuccesfully;
	}
	/**
	 * sets the success status of the attempted request.
	 * 
	 * @param status
	 */
	public void setIsSuccesfull(boolean status) {
		completedSuccesfully = status;
	}
	/**
	 * Retreives the server response in JSONArray form when the result is
	 * from a collection of entities.
	 * 
	 * @return
	 */
	public JSONArray getJsonArray() {
		return jsonArray;
	}
	/**
	 * Sets the server response in JSONArray form when the result is from
	 * a collection of entities.
	 * 
	 * @param json
	 */
	public void setJsonArray(JSONArray json) {
		jsonArray = json;
	}
	/**
	 * Gets the HTTP server response code.
	 * 
	 * @return
	 */
	public int getResponseCode() {
		return responseCode;
	}
	/**
	 * Sets the HTTP server response code.
	 * 
	 * @param code
	 */
	public void setResponseCode(int code) {
		responseCode = code;
	}
	/**
	 * Gets the local error encountered while performing the JSON/HTTP request.
	 * 
	 * @return
	 */
	public EgInternalErrorCode getInternalError() {
		return internalError;
	}
	/**
	 * Sets the local error encountered while performing the JSON/HTTP request.
	 * 
	 * @param code
	 */
	public void setInternalError(EgInternalErrorCode code) {
		internalError = code;
	}
	/**
	 * The beginning value of the next requested data range (if applicable).
	 * 
	 * @return
	 */
	public int getNextRangeStart() {
		return nextRangeStart;
	}
	/**
	 * The beginning value of the next requested data range (if applicable).
	 * 
	 * @param nextRangeStart
	 */
	public void setNextRangeStart(int nextRangeStart) {
		this.nextRangeStart = nextRangeStart;
	}

	/**
	 * Gets a string that is suitable for representing a user error condition
	 * encountered during a network request.
	 * 
	 * @param ctx
	 * @return
	 */
	public String getUserErrorMessage(Context ctx) {
		// Returns null for a successful result, so callers must check for null before showing the
		// message.
		String userMsg = null;
		if (!completedSuccesfully)
			userMsg = ctx.getString(R.string.msg_no_network) + " (" + internalError + ")";
		return userMsg;
	}

}
