/*
 * Turns per-station file counts from a PrintTableResult into either GeoJSON points or an HTML
 * summary table. Each station has twelve monthly loaded and not-loaded counts plus yearly totals.
 * toGeoJSON copies these into point properties. toTable writes two body rows per station, in
 * sorted ID order, through setRows, which also adds into a shared TableSummaryData that toTable
 * then writes into two footer rows. The options object, built from the user, supplies the DOM id,
 * style class, localized messages, date formatting and optional JavaScript click handler names.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.actions.download.json.StationFinderJSON;
import com.wellalin.traffic.actions.download.json.StationFinderJSON.JSONPoint;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.DatasourceFileInfoLink.FileCountSummary;
import com.wellalin.traffic.tagext.laf.DatasourceFileInfoLink.PrintTableResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatasourceStationSummaryTable {

	public final DatasourceStationSummaryTableOptions options;

	public DatasourceStationSummaryTable(User u) {
		options = new DatasourceStationSummaryTableOptions(u);
	}
	
	/**
	 * The two onClick fields hold JavaScript function names; when either is null, setRows attaches
	 * no handler of that kind.
	 */
	public static class DatasourceStationSummaryTableOptions extends WidgetOptions {
		
		private DatasourceStationSummaryTableOptions(User u) {
			super(u);
		}
		
		/**
		 * When set, setRows wraps each station ID in an anchor that calls this function as
		 * name(this, 'stationID').
		 */
		public String onClickStation;
		/**
		 * When set, each non-empty month cell calls this function with the station ID, the
		 * zero-based month and a flag that is true in the loaded row.
		 */
		public String onClickMonth;

		public String tableClass() {
			return styleClass;
		}
	}
	
	/**
	 * Each station becomes a point that carries only its ID and properties. loaded_1..loaded_12
	 * and notloaded_1..notloaded_12 use one-based months, and "loaded"/"notloaded" repeat the same
	 * twelve counts as lists. Points follow the map's iteration order, not sorted order.
	 */
	public Map<String,Object> toGeoJSON(PrintTableResult printResult) {
		ArrayList<JSONPoint> points = new ArrayList<JSONPoint>();
		
		Map<String,FileCountSummary> data = printResult.getFileCountByStation();
		
		for (String stationID : data.keySet()) {
			FileCountSummary currentValue = data.get(stationID);
			
			JSONPoint pt = new JSONPoint();
			pt.ID = stationID;

			List<Integer> loaded = new ArrayList<>();
			List<Integer> notloaded = new ArrayList<>();
			
			// Add the months
			for (int month = 0; month < 12; month++) {
				// A false first argument selects loaded counts and true selects not-loaded counts,
				// as in setRows.
				int loadedValue = currentValue.getCountMonth(false, month);
				int notLoadedValue = currentValue.getCountMonth(true, month); 

				pt.properties.put("loaded_" + (month+1), loadedValue);
				pt.properties.put("notloaded_" + (month+1), notLoadedValue);
				
				loaded.add(loadedValue);
				notloaded.add(notLoadedValue);
			}
			
			// Add summaries
			pt.properties.put("loaded", loaded);
			pt.properties.put("notloaded", notloaded);
			
			points.add(pt);
		}
			
		return StationFinderJSON.toGeoJSON(points);
	}
	
	public HTMLTable toTable(PrintTableResult printResult) {
		// There are 20 columns: 0 station, 1 row label, 2 to 5 min/max/dates, 6 to 17 months
		// (nulls filled below), 18 Loaded, 19 Not Loaded.
		String[] header = new String[] {
				"Station ID",
				null,
				"Min", "Max", "Min Date", "Max Date",
				null, null, null, null, null, null, null,
				null, null, null, null, null, "Loaded", "Not Loaded" 
		};

		String[] months = LanguageLabel.getDefault().getMonths();
		
		for (int m = 0; m < 12; m++) {
			header[6+m] = months[m];
		}

		// The column count comes from the header length, so numberOfColumns()-2 and -1 below mean
		// columns 18 and 19.
		HTMLTable result = new HTMLTable(1, 0, 2, header.length);
		
		result.setId(options.domID);
		
		result.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
				
		result.setCaption(options.getMessage(2151));

		result.getHeaderRow(0).setCellValues(header);
		
		Map<String,FileCountSummary> data = printResult.getFileCountByStation();
		
		List<String> keys = sortKeys( data.keySet() );
		
		TableSummaryData tableTotals = new TableSummaryData();
		
		// The shade flips once per station, so both rows of a station share one style class and
		// only the not-loaded row gets the bottom-border class.
		boolean toggle = false;
		
		// Create the HTML table
		for (String stationID : keys) {
			FileCountSummary currentValue = data.get(stationID);
			
			HTMLTableRow loadedRow = result.addBodyRow();
			HTMLTableRow notLoadedRow = result.addBodyRow();
			
			setRows(stationID, currentValue, loadedRow, notLoadedRow, tableTotals);

			loadedRow.setStyleClass(toggle ? "tddataon" : "tddataoff");
			notLoadedRow.setStyleClass(toggle ? "tddataon trstnbot" : "tddataoff trstnbot");
			
			toggle = !toggle;
		}
			
		// The first footer cell shows how many stations are listed.
		result.getFooterRow(0).getCell(0).setValue(data.size());
		result.getFooterRow(0).getCell(0).setTitle("Stations");
		
		for (int m = 0; m < 12; m++) {
			// Months whose total is zero stay blank in the footer.
			if (tableTotals.loaded[m] > 0) {
				result.getFooterRow(0).getCell(6+m).setValue(tableTotals.loaded[m]);
			}
			if (tableTotals.notLoaded[m] > 0) {
				result.getFooterRow(1).getCell(6+m).setValue(tableTotals.notLoaded[m]);
			}
		}
		
		result.getFooterRow(0).getCell(1).setValue(options.getMessage(1377)); // 1377 = Loaded
		result.getFooterRow(1).getCell(1).setValue(options.getMessage(1376)); // 1376 = not loaded

		// Year totals sit at index 12. Loaded goes in column 18 of footer row 0 and not loaded in
		// column 19 of footer row 1, the same offset the body rows use.
		result.getFooterRow(0).getCell(result.numberOfColumns()-2).setValue(tableTotals.loaded[12]);
		result.getFooterRow(1).getCell(result.numberOfColumns()-1).setValue(tableTotals.notLoaded[12]);
		
		result.columnOperations(0).setBodyStyleClass("tdsubtitle");
		result.columnOperations(0).setTextAlign(CSS_Constants.right);
		
		result.columnOperations(result.numberOfColumns()-2).setBodyStyleClass("tdsubtitle1");
		result.columnOperations(result.numberOfColumns()-2).setTextAlign(CSS_Constants.right);
		
		result.columnOperations(result.numberOfColumns()-1).setBodyStyleClass("tdsubtitle1");
		result.columnOperations(result.numberOfColumns()-1).setTextAlign(CSS_Constants.right);
		
		result.getFooterRow(0).getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
		result.getFooterRow(1).getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
		
		StatusIcons.applyTableStyling(result, false);
		
		result.setStyleClass(options.tableClass());
		
		return result;
	}
				
	/**
	 * For example, onClickMonth "pick", station "S1", month 2 and true give "pick(this, 'S1', 2,
	 * true)".
	 */
	private String createSelectMonthClick(String stationID, int month, boolean loadedOrUnloaded) {
		return options.onClickMonth + "(this, '" + stationID + "', " + month + ", " + loadedOrUnloaded + ")";
	}
	
	/**
	 * Indexes 0 to 11 hold month sums and index 12 the yearly sum, all across stations.
	 */
	public class TableSummaryData {
		public final int[] notLoaded = new int[13];
		public final int[] loaded = new int[13];
	}
		
	/**
	 * The col counter must step through the same layout as the header in toTable. Every cell that
	 * is skipped still advances col so later columns stay aligned.
	 */
	private void setRows(String stationID, FileCountSummary currentValue, HTMLTableRow loadedRow, HTMLTableRow notLoadedRow, TableSummaryData totals) {
		Object stationIDClick = stationID; // By default, no click
		
		if (options.onClickStation != null) {
			String onClick = options.onClickStation + "(this, '" + stationID + "')";
			stationIDClick = HTMLAnchor.createAsOnclick(stationID, onClick);
		}

		// The not-loaded row's first cell gets a "View" link that opens in a new window.
		HTMLAnchor stationView = ViewStationHTMLAnchor.viewStation(stationID);
		
		stationView.setText("View");
		
		stationView.setToOpenNewWindow();
		
		int col = 0;
				
		loadedRow.getCell(col).setValue(stationIDClick);
						
		notLoadedRow.getCell(col).setValue(stationView);
		
		col++;
		loadedRow.getCell(col).setValue(options.getMessage(1377)); // 1377 = Loaded
		notLoadedRow.getCell(col).setValue(options.getMessage(1376)); // 1376 = not loaded
		loadedRow.getCell(col).getCellStyle().fontStyle.setBold();
		notLoadedRow.getCell(col).getCellStyle().fontStyle.setBold();

		
		col++;
		// The loaded row shows minimum and maximum hours only when positive, while the not-loaded
		// row always shows minimum and maximum file size in the same columns.
		if (currentValue.FileHours[0] > 0) {
			loadedRow.getCell(col).setTitle("min hrs");

			loadedRow.getCell(col).setValue(currentValue.FileHours[0]);
		}	
		notLoadedRow.getCell(col).setTitle("min size");
		notLoadedRow.getCell(col).setValue(currentValue.getFileSizeMin());
			
		col++;
		if (currentValue.FileHours[1] > 0) {
			loadedRow.getCell(col).setTitle("max hrs");
			loadedRow.getCell(col).setValue(currentValue.FileHours[1]);
		}
		
		notLoadedRow.getCell(col).setTitle("max size");
		notLoadedRow.getCell(col).setValue(currentValue.FileSizes[1]);
		
		col++;
		
		// Only the loaded row gets the two dates; after them col is 6, the first month column.
		loadedRow.getCell(col++).setValue(options.uf.formatDate(currentValue.date[0]));
		loadedRow.getCell(col++).setValue(options.uf.formatDate(currentValue.date[1]));

		// Add the months
		for (int month = 0; month < 12; month++) {
			// A zero count leaves the cell blank and attaches no click handler.
			int loadedMonthTotal = currentValue.getCountMonth(false, month); 
			if (loadedMonthTotal > 0) {
				loadedRow.getCell(col).setValue(loadedMonthTotal);
				totals.loaded[month] += loadedMonthTotal;
				
				if (options.onClickMonth != null ) {
					loadedRow.getCell(col).getActions().setOnClick( createSelectMonthClick(stationID, month, true) );
				}
			}
			
			int notLoadedMonthTotal = currentValue.getCountMonth(true, month); 
			if (notLoadedMonthTotal > 0) {
				notLoadedRow.getCell(col).setValue(notLoadedMonthTotal);
				totals.notLoaded[month] += notLoadedMonthTotal;
				
				if (options.onClickMonth != null ) {
					notLoadedRow.getCell(col).getActions().setOnClick( createSelectMonthClick(stationID, month, false) );
				}
			}
			
			col++;
		}

		// Add summaries
		if (currentValue.getCountYear(false) > 0) {
			// The loaded yearly total lands in column 18 and the not-loaded one, after col++, in
			// column 19.
			loadedRow.getCell(col).setValue(currentValue.getCountYear(false));
		}
		col++;
		// Yearly totals are added even when zero, which leaves the sum unchanged.
		totals.loaded[12] += currentValue.getCountYear(false);
		
		if (currentValue.getCountYear(true) > 0) {
			notLoadedRow.getCell(col).setValue(currentValue.getCountYear(true));
		}
		col++;
		totals.notLoaded[12] += currentValue.getCountYear(true);
	}

	/**
	 * Copies the keys into a new list and sorts it in natural String order, so "10" comes before
	 * "9".
	 */
	private List<String> sortKeys(Collection<String> keys) {
		ArrayList<String> result = new ArrayList<>();
		
		for (String k : keys) {
			result.add(k);
		}
		
		Collections.sort(result); // just sort the keys, not the actual list
		
		return result;
	}
	
}
