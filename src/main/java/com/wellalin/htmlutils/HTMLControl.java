package com.wellalin.htmlutils;

/**
 * Base of the form controls (input, select, text area): a named control carrying a value, which
 * may be disabled or read only.
 */
public abstract class HTMLControl extends HTMLObject {

	/**
	 * Protected so that the HTMLInput factories can set it directly.
	 */
	protected String name;

	private String value;

	private boolean disabled = false;

	private boolean readOnly = false;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * One-way: nothing here clears disabled or readOnly once they are set.
	 */
	public void setDisabled() {
		disabled = true;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly() {
		readOnly = true;
	}
}
