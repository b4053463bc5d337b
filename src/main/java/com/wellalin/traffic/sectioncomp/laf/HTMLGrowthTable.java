/*
 * Renders a SegmentGrowthMatrix as an HTML table. The matrix values fill the body at four
 * decimals, an extra last column holds each row's average, and the footer row holds each column's
 * average. Column 0 is left for the highway id and is not filled here.
 */
package com.wellalin.traffic.sectioncomp.laf;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.sectioncomp.SegmentGrowthMatrix;
import com.wellalin.traffic.tagext.laf.StatusIcons;

import java.text.DecimalFormat;

public class HTMLGrowthTable {

	/**
	 * Uses four fixed decimals. A DecimalFormat is not thread-safe, so one instance of this class
	 * should not format from several threads at once.
	 */
	private DecimalFormat df4 = new DecimalFormat("0.0000");

	public HTMLGrowthTable() {
	}


	public HTMLTable toTable(SegmentGrowthMatrix matrix) {

		/* columns = number of station + 1 for the avg "station" as last col + 1 for hwy id */
		HTMLTable result = new HTMLTable(1, matrix.numberOfRows(), 1, 1 + matrix.numberOfColumns()+1);

		result.setCaption(matrix.title+": "+matrix.year);

		for (int c = 0; c < matrix.numberOfColumns(); c++) {
			result.getHeaderRow(0).getCell(1+c).setValue(matrix.colDim!=null ? matrix.colDim.getDescription() : ".");
		}
		result.getHeaderRow(0).getCell(result.numberOfColumns()-1).setValue("Avg");

		for (int r = 0; r < matrix.numberOfRows(); r++) {
			for (int c = 0; c < matrix.numberOfColumns(); c++) {
				result.setBodyCell(r, 1+c, df4.format(matrix.get(r, c)));
			}
		}



		double[] side = matrix.getAverageOfRows();
		for (int c = 0; c < matrix.numberOfRows(); c++) {
			result.setBodyCell(c, result.numberOfColumns()-1, df4.format(side[c]));
		}


		double[] bottom = matrix.getAverageOfCols();
		for (int c = 0; c < matrix.numberOfColumns(); c++) {
			result.getFooterRow(0).getCell(1+c).setValue(df4.format(bottom[c]));
		}

		StatusIcons.applyTableStyling(result, true);

		/* style it like a mtable */
		result.columnOperations(result.numberOfColumns() - 1).setBodyStyleClass("tdsubtitle");

		return result;
	}

}
