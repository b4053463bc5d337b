/*
 * Checked exception that carries only a message text.
 */
package com.caldelin.wim.enforcement;

public class EnforcementException extends Exception {

	public EnforcementException(String message) {
		super(message);
	}

}
