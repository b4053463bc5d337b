/*
 * Exposes an integer message ID; DerivedUnitType returns its unit-name ID here.
 */
package com.wellalin.traffic.common;

public interface MessageLabel {

	public int getMessageID();
}
