package com.allerio.android.social;

/**
 * The outcome of a social feed fetch: whether it worked, and a message to show when it did not.
 */
public class NetworkResult {

	private boolean success;
	private String message;

	/**
	 * Without a message, getMessage returns null.
	 */
	public NetworkResult(boolean success) {
		this(success, null);
	}

	public NetworkResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Null when no message was given.
	 */
	public String getMessage() {
		return message;
	}
}
