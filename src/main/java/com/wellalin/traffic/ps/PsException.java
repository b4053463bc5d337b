/*
 * Checked exception that adds no state to Exception.
 */
package com.wellalin.traffic.ps;

public class PsException extends Exception {

	private static final long serialVersionUID = 1L;

}
