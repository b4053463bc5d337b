package com.wellalin.htmlutils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form element: the hidden fields are written first, in the order they were put, then the inner
 * object, which holds the visible controls.
 */
public class HTMLForm extends HTMLObject {

	private String action;
	private String method;
	private String name;
	private String enctype;
	private String target;
	private String acceptCharset;
	/**
	 * A LinkedHashMap keeps the put order; putting a name again replaces its value but keeps its
	 * first place.
	 */
	private final LinkedHashMap<String, String> hiddenFields = new LinkedHashMap<String, String>();
	private final ScriptActions actions = new ScriptActions();

	public HTMLObject innerObject;

	public String getAction() {
		return action;
	}

	public void setAction(String value) {
		action = value;
	}

	public String getMethod() {
		return method;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	public String getEnctype() {
		return enctype;
	}

	public String getTarget() {
		return target;
	}

	public String getAcceptCharset() {
		return acceptCharset;
	}

	/**
	 * The live map, not a copy; add or remove hidden fields through it.
	 */
	public Map<String, String> getHiddenFields() {
		return hiddenFields;
	}

	@Override
	public ScriptActions getActions() {
		return actions;
	}
}
