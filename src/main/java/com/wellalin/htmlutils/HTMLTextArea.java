/*
 * Multi-line text control that stores its text, rows and cols; setText and setValue both write the
 * field that the final getValue returns. newTextArea sets name, text and sizes in one call, and
 * each instance creates its own ScriptActions when constructed.
 */
package com.wellalin.htmlutils;

public class HTMLTextArea extends HTMLControl {

	private String text;
	private int cols = 0;
	public int rows = 0;

	public static HTMLTextArea newTextArea(String name, String text, int rows, int cols)
	{
		HTMLTextArea result = new HTMLTextArea();
		result.name = name;
		result.text = text;
		result.rows = rows;
		result.cols = cols;
		return result;
	}

	public void setText(String value)
	{
		setValue(value);
	}

	@Override
	public void setValue(String value)
	{
		text = value;
	}

	@Override
	public final String getValue()
	{
		return text;
	}

	public void setCols(int value)
	{
		cols = value;
	}
	public int getCols()
	{
		return cols;
	}

	public void setRows(int value)
	{
		rows = value;
	}
	public int getRows()
	{
		return rows;
	}

    private ScriptActions actions = new ScriptActions();
	@Override
	public ScriptActions getActions()
	{
		return actions;
	}
}
