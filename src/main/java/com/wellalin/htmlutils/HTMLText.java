/*
 * Wraps a text string that toString returns unchanged; filterText starts as true.
 */
package com.wellalin.htmlutils;

public class HTMLText extends HTMLObject.HTMLObjectNoActions {

	public String data = null;
	@Override
	public String toString() {
		return data;
	}

	public boolean filterText = true;

	public HTMLText(String d)
	{
		data = d;
	}
}
