package com.wellalin.traffic.common;

/*
 * The name is system-defined and used programmatically.
 * 
 * The description is longer text that can vary to suit the language of the user
 */
public interface NameDescriptionInterface {
	/**
	 * Stable system name used in code and storage; must not be localized.
	 */
	public String getId();

	public String getDescription();
}
