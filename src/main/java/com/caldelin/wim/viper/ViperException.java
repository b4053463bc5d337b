/*
 * Checked exception with no members of its own besides a fixed serialVersionUID of 1.
 */
package com.caldelin.wim.viper;

public class ViperException extends Exception {
	private static final long serialVersionUID = 1L;
}
