package com.ixnovia.apputils;

/**
 * One named value of a TProperties list, with the title, help text and units shown when it is
 * edited. The value is kept as text and converted when read.
 */
public class TProperty {

	/**
	 * Final because it is the key under which TProperties stores the property.
	 */
	private final String id;
	private String title;
	private String value;
	private String help;
	private TPropertyType units;

	public TProperty(String id) {
		this.id = id;
	}

	public TProperty(String id, String title, String value) {
		this.id = id;
		this.title = title;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public TPropertyType getUnits() {
		return units;
	}

	public void setUnits(TPropertyType units) {
		this.units = units;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValue(int value) {
		// 7 is stored as "7".
		this.value = Integer.toString(value);
	}

	public String asString() {
		// The raw text, untrimmed and possibly null, unlike the as... methods.
		return value;
	}

	/**
	 * @throws NumberFormatException when the value is missing or not a whole number
	 */
	public int asInt() {
		return Integer.parseInt(text());
	}

	/**
	 * @throws NumberFormatException when the value is missing or not a whole number
	 */
	public long asLong() {
		return Long.parseLong(text());
	}

	/**
	 * @throws NumberFormatException when the value is missing or not a number
	 */
	public double asDouble() {
		return Double.parseDouble(text());
	}

	private String text() {
		if (value == null) {
			throw new NumberFormatException("Property " + id + " has no value");
		}
		// Trimmed so " 42 " parses as 42; a null value throws NumberFormatException, which
		// TProperties treats as missing.
		return value.trim();
	}

	@Override
	public String toString() {
		return id + "=" + value;
	}
}
