/*
 * Collects per-year numbers and renders them as an HTML table with one body row per year, newest
 * first, and one column for each column title and publication key pair. Callers build it with the
 * titles and keys, add values with addYearStat, and then call toTable, whose look is tuned through
 * the public options object. Each year's numbers sit in a two-dimensional array indexed by column
 * and by the key's position in pubKeyes.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.DataFormatting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AnnualAdHocPubHistoryDisplayWidget {

	private HashMap<Integer, AnnualAdHocPubHistoryDisplayWidgetRow> tableByYear;
	private HashMap<String, Integer> pubKeyColMap;
	private String[] columnTitles;
	private String[] pubKeyes;
	
	public final AAHPHDOptions options = new AAHPHDOptions();
	public class AAHPHDOptions{
		public int fontSize = 0;
		public boolean showStatsInHeader = true;
		public String cellStyleClass=null;
		/**
		 * default is tablelist
		 */
		public String tableStyleClass="tablelist";
		public int defaultColWidthPx = -1;
		public int defaultTableWidthPx = -1;
		
	}
	
	/**
	 * pubKeyColMap maps each key to its array index; with duplicate keys the last index wins.
	 */
	public AnnualAdHocPubHistoryDisplayWidget(String[] columnTitles, String[] pubKeyes) {
		this.columnTitles = columnTitles;
		this.pubKeyes = pubKeyes;
		this.pubKeyColMap = fillMap(pubKeyes);
		tableByYear = new HashMap<Integer, AnnualAdHocPubHistoryDisplayWidgetRow>();
	}

	/**
	 * columnId must be below columnTitles.length, and pubkey must be one of the constructor's
	 * keys, since the map lookup is unboxed to int. A later value for the same year, column and
	 * key overwrites the earlier one.
	 */
	public AnnualAdHocPubHistoryDisplayWidgetRow addYearStat(int year, int columnId, String pubkey, double value) {
		AnnualAdHocPubHistoryDisplayWidgetRow row = tableByYear.get(year);
		if (row == null) {
			row = new AnnualAdHocPubHistoryDisplayWidgetRow(this.columnTitles.length, this.pubKeyes.length);
			tableByYear.put(year, row);
		}
		int keyCol = pubKeyColMap.get(pubkey);
		row.lanes[columnId][keyCol] = value;
		return row;
	}

	private HashMap<String, Integer> fillMap(String[] pubKeys) {
		HashMap<String, Integer> result = new HashMap<String, Integer>();
		for (int idx = 0; idx < pubKeys.length; idx++) {
			result.put(pubKeys[idx], idx);
		}
		return result;
	}

	public boolean hasResults() {
		return this.tableByYear.size() > 0;
	}

	private List<Integer> getSortedYears() {
		List<Integer> result = new ArrayList<Integer>();
		for (int year : this.tableByYear.keySet()) {
			result.add(year);
		}
		Collections.sort(result);
		return result;
	}

	public HTMLTable toTable() {
		// There are titles times keys plus one columns, the first holding the year; for example, 3
		// titles and 2 keys give 7 columns.
		HTMLTable htmlTable = new HTMLTable(1 + (options.showStatsInHeader ? 1 : 0), this.tableByYear.size(), this.columnTitles.length*this.pubKeyes.length+1);
		htmlTable.setStyleClass(options.tableStyleClass);
		if(options.defaultTableWidthPx > -1)htmlTable.getTableStyle().boxStyle.setWidthPx(options.defaultTableWidthPx);
		if(options.fontSize > 0){
			htmlTable.getTableStyle().fontStyle.setFontSizePx(this.options.fontSize);
		}

		HTMLTableRow laneHeader = htmlTable.getHeaderRow(0);
		for (int idx = 0; idx < this.columnTitles.length; idx++) {
			if(this.pubKeyes.length == 1){ //no spanning
				laneHeader.getCell(idx+1).setValue(columnTitles[idx]);
				if(options.defaultColWidthPx > -1)laneHeader.getCell(idx+1).getCellStyle().boxStyle.setWidthPx(options.defaultColWidthPx);
			}else{ //spanning required!
				// Each title spans one cell per key, starting right after the year column; with 2
				// keys, title 1 covers cells 3 and 4.
				laneHeader.setColSpan(idx * this.pubKeyes.length + 1, this.pubKeyes.length, columnTitles[idx]);
			}
		}
		if (options.showStatsInHeader) {
			HTMLTableRow statHeader = htmlTable.getHeaderRow(1);
			for (int idx = 0; idx < this.columnTitles.length * this.pubKeyes.length; idx++) {
				// The second header row repeats the key names under every title, cycling through
				// pubKeyes by idx modulo the key count.
				int colForHeader = idx % pubKeyes.length;
				statHeader.getCell(idx + 1).cellValue = pubKeyes[colForHeader];
			}
		}

		int idx = 0;
		List<Integer> years = getSortedYears();
		// Years are walked from the end of the ascending list so the newest year lands in body row
		// 0.
		for (int i = years.size() - 1; i >= 0; i--) {
			int year = years.get(i);
			AnnualAdHocPubHistoryDisplayWidgetRow rowYearData = this.tableByYear.get(year);
			HTMLTableRow bodyRow = htmlTable.getBodyRow(idx);
			bodyRow.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
			bodyRow.getCell(0).setValue(year);
			bodyRow.getCell(0).setStyleClass(options.cellStyleClass);
			bodyRow.getCell(0).getCellStyle().fontStyle.setBold();

			int col = 0;
			for (int lane = 0; lane < this.columnTitles.length; lane++) {
				for (int stat = 0; stat < pubKeyes.length; stat++) {
					// Cells never set through addYearStat hold the array default of 0.0 and so
					// show "0".
					double value = rowYearData.lanes[lane][stat];
					bodyRow.getCell(col + 1).setValue(toString(value));
					bodyRow.getCell(col + 1).setStyleClass(this.options.cellStyleClass);
					col++;					
				}
			}
			
			idx++;
		}
		return htmlTable;
	}
	
	class AnnualAdHocPubHistoryDisplayWidgetRow{
		public double[][] lanes;
		public AnnualAdHocPubHistoryDisplayWidgetRow(int numColumns, int numPubs){
			this.lanes = new double[numColumns][numPubs];
		}
	}

	private DataFormatting df = DataFormatting.RoundingTypes.THREE_SIG_FIG.create();
	
	/**
	 * NaN yields a null cell value, zero is written as "0" rather than going through the
	 * three-significant-figure format, and every other value is formatted to three significant
	 * figures.
	 */
	private String toString(double value){
		if(Double.isNaN(value))return null;
		if(value == 0.0)return "0";
		return df.format(value);
	}
}
