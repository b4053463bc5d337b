/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.caldelin.wim.scats;

class EndOfFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public EndOfFileException() {
    }
}
