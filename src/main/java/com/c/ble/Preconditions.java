/*
 * Returns the reference unchanged so the check can sit inside an assignment, and throws
 * NullPointerException, with or without a message, when it is null.
 */
package com.c.ble;

public class Preconditions {
	
	public static <T> T checkNotNull(T reference) {
	    if (reference == null) {
	      throw new NullPointerException();
	    }
	    return reference;
	}
	
	public static <T> T checkNotNull(T reference, String errorMessage) {
	    if (reference == null) {
	      throw new NullPointerException(errorMessage);
	    }
	    return reference;
	}
}
