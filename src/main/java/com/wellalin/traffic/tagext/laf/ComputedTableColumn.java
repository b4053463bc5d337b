/*
 * A report column whose cells are derived from a range of sibling columns in the parent builder,
 * either as a sum or as an average per body row, with optional per-row override values taking
 * precedence.
 */
package com.wellalin.traffic.tagext.laf;

import java.util.ArrayList;

class ComputedTableColumn extends AbstractTableColumn
{
	private StandardReportTableBuilder parent;
	private int useColFrom, useColTo;
	private boolean hasOverrides = false;
	private ArrayList<Double> overrideValues = new ArrayList<Double>();
	
	public ComputedTableColumn(StandardReportTableBuilder.EnumStandardTableColumnType type, StandardReportTableBuilder parent, int colFrom, int colTo)
	{
		super(type);
		this.parent = parent;
		this.useColFrom = colFrom;
		this.useColTo = colTo;
	}
	
	@Override
	public Object getCellValue(int bodyRow, boolean formattedOrRaw)
	{
		// An override wins for its row. Null placeholders left by padding fall through to normal
		// computation.
		if (this.hasOverrides && (this.overrideValues.size() > bodyRow))
		{
			Double res = this.overrideValues.get(bodyRow);
			if (res != null) return dfX.format(res);
		}
		switch (this.columnType)
		{
			case COMPUTED_SUM:
				double result = 0;
				// The column range is half-open, from useColFrom up to but not including useColTo.
				// In a sum, any non-numeric (NaN) cell blanks the whole result.
				for (int i=this.useColFrom; i<this.useColTo; i++)
				{
					double v = StandardReportTableBuilder.convertToDouble(this.parent.columns.get(i).getCellValue(bodyRow, false));
					if (Double.isNaN(v)) return null;
					result += v;
				}
				return dfX.format(result);
			case COMPUTED_AVG:
				result = 0;
				int numResults = 0;
				for (int i=this.useColFrom; i<this.useColTo; i++)
				{
					double v = StandardReportTableBuilder.convertToDouble(this.parent.columns.get(i).getCellValue(bodyRow, false));
					// Averages skip NaN cells, so 2, NaN, 4 gives 3. With no numeric cells, the
					// switch breaks and the method returns null.
					if (!Double.isNaN(v))
					{
						result += v;
						numResults ++;
					}
				}
				if (numResults > 0) return dfX.format(result / (double) numResults);
				break;
		}
		return null;
	}

	@Override
	public TableCell setCellValue(int bodyRow, Object rawData)
	{
		// Cells are computed, so written values are ignored.
		return null;
	}

	public void overrideCellValue(int bodyRow, Number rawData)
	{
		if (bodyRow >= this.overrideValues.size())
		{
			// Pads with nulls up to the target row: with size 1 and row 3, rows 1 and 2 get null
			// and row 3 gets the value.
			for (int i=this.overrideValues.size(); i<bodyRow; i++)
				this.overrideValues.add(null);
			this.overrideValues.add(rawData.doubleValue());
		}
		else this.overrideValues.set(bodyRow, rawData.doubleValue());
		
		this.hasOverrides = true;
	}

	@Override
	public String getCellHint(int bodyRow)
	{
		return null;
	}
}
