package com.wellalin.traffic.filters;

import com.wellalin.traffic.qa.EnumQCErrorLevel;

public class MetaDataField {

	public Object value;
	public String link;
	
	public boolean isLink() { return link!=null;}
	public String toString() { return value!=null ? value.toString() : null; }
	

	/**
	 * Marker indicating that this particular field has an issue.
	 *
	 */
	private final MetaDataFieldIssue issue = new MetaDataFieldIssue();

/**
 * Per-field status; the condition stays unknown until the constructor, addIssue or setOk sets it.
 */
public static class MetaDataFieldIssue {
	/**
	 * ID of the condition (0 for no issue).
	 */
	public int knownIssueId = 0;
	/**
	 * Level of the issue (unknown until set).
	 */
	public EnumQCErrorLevel condition = EnumQCErrorLevel.unknown;


	public void setOk() { condition = EnumQCErrorLevel.ok; }
}

	/**
	 * Create a new field, initializing the value.
	 * @param value Value of the field.
	 */
	public MetaDataField(Object value) {
		this.value = value;
		// An Exception stored as a value marks the field as an error straight away.
		if (value instanceof Exception) issue.condition = EnumQCErrorLevel.error;
	}

	/**
	 * @return Returns the status of this field, indicating whether there is an issue or not.
	 */
	public MetaDataFieldIssue getIssue() {	return issue;	}

	/**
	 * Set an issue on this field of a particular level
	 * @param knownIssueId
	 * @param warningOrError
	 */
	public void addIssue(int knownIssueId, boolean warningOrError) {
		issue.knownIssueId = knownIssueId;
		// true gives a warning and false an error; a later call replaces the previous issue.
		issue.condition = warningOrError ? EnumQCErrorLevel.warning : EnumQCErrorLevel.error;
	}
}
