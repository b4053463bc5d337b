package com.wellalin.htmlutils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An input element: an edit field, check box, radio button, hidden field or button, chosen by its
 * type.
 */
public class HTMLInput extends HTMLControl {

	/**
	 * Defaults to INPUT, the plain text field that newEdit makes.
	 */
	private HTMLInputType type = HTMLInputType.INPUT;
	private int size = 0;
	private int maxLength = 0;
	private boolean checked = false;
	private final CSSTextStyle textStyle = new CSSTextStyle();
	private final ScriptActions actions = new ScriptActions();

	/**
	 * Other attributes written on the tag as they are, in the order they were added.
	 */
	private LinkedHashMap<String, Object> otherProperties;

	/**
	 * A text edit field; a size or maximum length of zero or less is not written.
	 */
	public static HTMLInput newEdit(String name, String value, int size, int maxLength) {
		HTMLInput result = new HTMLInput();
		// The name is set directly; only the value goes through its setter.
		result.name = name;
		result.setValue(value);
		result.size = size;
		result.maxLength = maxLength;
		return result;
	}

	/**
	 * A hidden field whose value is the text of the given object (null leaves it out).
	 */
	public static HTMLInput newHidden(String name, Object value) {
		HTMLInput result = new HTMLInput();
		result.type = HTMLInputType.HIDDEN;
		result.name = name;
		// null stays null, not the text "null", so the value attribute is left out.
		result.setValue(value != null ? value.toString() : null);
		return result;
	}

	/**
	 * A check box whose value is the text of the given object; a null value is not written, so
	 * the browser submits "on" when it is ticked.
	 */
	public static HTMLInput newCheckbox(String name, Object value, boolean checked) {
		return newCheckable(HTMLInputType.CHECKBOX, name, value, checked);
	}

	public static HTMLInput newRadio(String name, Object value, boolean checked) {
		return newCheckable(HTMLInputType.RADIO, name, value, checked);
	}

	/**
	 * Shared by check boxes and radio buttons, which differ only in type.
	 */
	private static HTMLInput newCheckable(HTMLInputType type, String name, Object value, boolean checked) {
		HTMLInput result = new HTMLInput();
		result.type = type;
		result.name = name;
		result.setValue(value != null ? value.toString() : null);
		result.checked = checked;
		return result;
	}

	/**
	 * A push button showing the label and running the script when clicked.
	 */
	public static HTMLInputButton newButton(Object label, String onClick) {
		HTMLInputButton result = new HTMLInputButton();
		result.setLabel(label);
		result.getActions().setOnClick(onClick);
		return result;
	}

	/**
	 * A button that submits its form, showing the icon (an image URL, may be null) before the text.
	 */
	public static HTMLInputButton newSubmitButton(String text, String iconSrc) {
		HTMLInputButton result = new HTMLInputButton();
		result.setType(HTMLInputType.SUBMIT);
		// With an icon, the label is a list: the image, then a spacer and the text only when text
		// is given. Without one, the label is the text alone, which may be null.
		if (iconSrc != null) {
			HTMLObjectList label = new HTMLObjectList();
			label.addHTML(new HTMLImage(iconSrc));
			if (text != null) {
				label.addSpacer();
				label.addText(text);
			}
			result.setLabel(label);
		} else {
			result.setLabel(text);
		}
		return result;
	}

	public HTMLInputType getType() {
		return type;
	}

	public void setType(HTMLInputType value) {
		type = value;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int value) {
		size = value;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int value) {
		maxLength = value;
	}

	public boolean getChecked() {
		return checked;
	}

	public CSSTextStyle getTextStyle() {
		return textStyle;
	}

	public boolean hasExtraProperties() {
		// otherProperties() can create an empty map, so emptiness is checked as well as null.
		return otherProperties != null && !otherProperties.isEmpty();
	}

	/**
	 * Adds an attribute written on the tag as name="value", e.g. for page scripts to read.
	 */
	public void addOtherProperty(String name, Object value) {
		if (otherProperties == null)
			otherProperties = new LinkedHashMap<String, Object>();
		// Putting a name again replaces its value but keeps its first position.
		otherProperties.put(name, value);
	}

	public Set<Map.Entry<String, Object>> otherProperties() {
		if (otherProperties == null)
			otherProperties = new LinkedHashMap<String, Object>();
		// A live view: removing an entry here also removes the attribute.
		return otherProperties.entrySet();
	}

	@Override
	public ScriptActions getActions() {
		return actions;
	}
}
