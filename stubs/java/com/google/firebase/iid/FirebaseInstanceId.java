/*
 * Plain stand-in for Firebase Instance ID (a service that can't run here): the token is an id
 * made on this device, registered nowhere.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;
	/**
	 * A new id in each process, unlike Firebase, whose token stays the same across launches until
	 * it is deleted.
	 */
	private final String token = UUID.randomUUID().toString();

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) instance = new FirebaseInstanceId();
		return instance;
	}

	public String getToken() {
		return token;
	}
}
