package com.google.kml;

/**
 * A KML &lt;LineStyle&gt;: the colour and width of lines.
 */
public class LineStyle {

	public String id;
	/** in pixels */
	public int width = 1;

	private String color;

	/**
	 * @param value a KML colour, eight hex digits in alpha, blue, green, red order ("ff001e82"), or a
	 *            web colour "#rrggbb", which is turned into the KML order, fully opaque
	 */
	public void setColor(String value) {
		if (value == null) {
			color = null;
		} else if (value.matches("[0-9a-fA-F]{8}")) {
			// Stored in lower case, so getColor returns one form.
			color = value.toLowerCase();
		} else if (value.matches("#[0-9a-fA-F]{6}")) {
			// "#1e9600" gives "ff" + "00" + "96" + "1e" = "ff00961e".
			color = ("ff" + value.substring(5, 7) + value.substring(3, 5) + value.substring(1, 3)).toLowerCase();
		} else {
			throw new IllegalArgumentException("Not a KML colour: " + value);
		}
	}

	/**
	 * @return aabbggrr, or null when none is set
	 */
	String getColor() {
		return color;
	}
}
