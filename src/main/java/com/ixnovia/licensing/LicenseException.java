/*
 * STAND-IN: part of a stand-in for the maker's licence library, which cannot be had here.
 * The licence check it stands for always refuses: ProductLicense.validate() never passes.
 */
package com.ixnovia.licensing;

/**
 * Thrown when a licence is missing, does not cover what is asked, or cannot be verified.
 */
public class LicenseException extends Exception {

	/**
	 * Exception is Serializable, so a fixed version id is declared.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only; no cause is chained.
	 */
	public LicenseException(String message) {
		super(message);
	}
}
