/*
 * Holds a table row as a fixed array of cells, built up front as plain or header cells, with a
 * style created only on demand. A column span widens one cell and sets each cell it covers to span
 * zero; the other methods address cells by zero-based column.
 */
package com.wellalin.htmlutils;

import java.util.ArrayList;
import java.util.Iterator;

public class HTMLTableRow extends HTMLObject.HTMLObjectNoActions implements Iterable<HTMLTableCell> {

	private HTMLTableCell[] cells;

	private HTMLTableStyle style;

	public HTMLTableRow(int cols)
	{
		this(cols, true);
	}

	public HTMLTableRow(int cols, boolean td_or_th)
	{
		cells = new HTMLTableCell[cols];
		for (int j = 0; j < cols; j++)
			cells[j] = td_or_th ? new HTMLTableCell() : new HTMLTableHeaderCell();
	}

	@SuppressWarnings("unchecked")
	public void setColSpan(int col, int span, Object value)
	{
		// The span must fit: with 5 columns, setColSpan(3, 3, v) changes cells[3], then throws
		// when it reaches cells[5].
		cells[col].setColSpan(span);

		// Switch off cells within col span
		for (int i = 1; i < span; i++)
			cells[col + i].setColSpan(0);

		// Set value
		cells[col].setValue(value);
	}

	public void setColSpan(Object value)
	{
		setColSpan(0, numberOfColumns(), value);
	}

	@SuppressWarnings("unchecked")
	public HTMLTableCell getCell(int col)
	{
		return cells[col];
	}

	public int numberOfColumns()
	{
		return cells.length;
	}

	@Override
	public Object getStyle()
	{
		return this.getRowStyle();
	}
	public HTMLTableStyle getRowStyle()
	{
		// Created lazily, so hasStyle stays false until getStyle or getRowStyle has been called
		// once.
		if (style == null)
			style = new HTMLTableStyle();
		return style;
	}

	@Override
	public boolean hasStyle()
	{
		return style != null;
	}

	public void setCellValues(Object... values)
	{
		for (int col = 0; col < values.length; col++)
			cells[col].setValue(values[col]);
	}

	@SuppressWarnings("unchecked")
	public int compareTo(HTMLTableRow row, int fieldId)
	{
        return getCell(fieldId).compareTo(row.getCell(fieldId));
	}

	public void setBorder(int widthPx, String style, String color)
	{
		if (widthPx < 1)
			return;
		if (cells.length == 0)
			return;
		if (cells.length == 1)
		{
			cells[0].getCellStyle().boxStyle.borderStyle.setAll(widthPx, style, color);
			return;
		}
		// With several cells, each cell gets border index 2 set in full and a width at index 0;
		// only the first cell gets index 3 and only the last gets index 1.
		for (int i = 0; i < cells.length; i++)
		{
			cells[i].getCellStyle().boxStyle.borderStyle.setOneBorder(2, widthPx, style, color);
			cells[i].getCellStyle().boxStyle.borderStyle.borderWidth()[0] = widthPx;
		}
		cells[0].getCellStyle().boxStyle.borderStyle.borderWidth()[3] = widthPx;
		cells[cells.length - 1].getCellStyle().boxStyle.borderStyle.borderWidth()[1] = widthPx;
	}

	@Override
	public Iterator<HTMLTableCell> iterator() {
		// Iterates over a copy, so removing through the iterator leaves the row's cells untouched.
		ArrayList<HTMLTableCell> result = new ArrayList<HTMLTableCell>();
		for (HTMLTableCell c:cells) result.add(c);
		return result.iterator();
	}
}
