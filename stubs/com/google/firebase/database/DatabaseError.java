/* Stand-in for the Firebase SDK's DatabaseError (the SDK is not served here); no server rules are modelled, so nothing here raises one. */
package com.google.firebase.database;

public class DatabaseError {
	private final String message;

	DatabaseError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
