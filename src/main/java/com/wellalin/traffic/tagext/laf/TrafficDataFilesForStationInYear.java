/*
 * Builds the HTML table of a station's traffic data files, grouped into counts. For each count it
 * writes a header row, then one row per file (source, survey, date, hours, ADT, per-direction ADT,
 * truck share, file link, id, lanes, comment), then a summary row with the count's totals.
 * Direction columns use the station's logging positions for direction codes 1, 5, 3 and 7. Summary
 * rows are restyled only after the whole table has been styled.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.ImportFile;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficDataFileList.TrafficCount;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.report.ReportHTMLDisplay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class TrafficDataFilesForStationInYear extends ReportHTMLDisplay {
	@Override
	public HTMLTable toTable(Object... params) throws Exception{
		// Generic entry point: params[0] must be a list of TrafficCount and params[1] the station,
		// since the raw List is passed on without checking its elements.
		return toTableResult( (List) params[0], (TrafficMonitoringStation) params[1]);
	}

	public HTMLTable toTableResult( 
					TrafficDataFileList list, 
					int countSeparationDays, 
					List<TrafficCount> countsFound,
					TrafficMonitoringStation station) throws Exception{
		// The counts are appended to the caller's countsFound, so the caller also receives them.
		// The table is built from the whole of countsFound, including any entries it already held.
		List<TrafficCount> counts = list.getCounts(countSeparationDays);
		countsFound.addAll(counts);
		return toTableResult(countsFound, station);
	}

	private HTMLTable toTableResult(List<TrafficCount> counts, TrafficMonitoringStation station) throws Exception{
		UnitFormatter uf = UnitFormatter.create(user);
		DecimalFormat df1 = new DecimalFormat("0.0");
		HTMLTable result = new HTMLTable(null,
				"Data source","Survey ID","Date","Hrs", "ADT", "N","S","E","W", "% Trk","File name", "File ID", "Dirs", "Comment");
		result.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
		result.setId("stationfilesinyear");
		// With no counts, the table holds a single spanning message row and gets the styling
		// variant for a table without data.
		if (counts.size() == 0){
			result.addBodyRow().setColSpan(LanguageLabel.getMessage(8, this.user));	
			StatusIcons.applyTableStyling(result, false);
			return result;
		}else{
			// direction codes for the N, S, E, W columns
			int[] dirs = { 1, 5, 3, 7 };
			// Summary rows are kept here so their style class can be set after
			// StatusIcons.applyTableStyling has run over the whole table.
			ArrayList<HTMLTableRow> summaries= new ArrayList<HTMLTableRow>();
			for (TrafficCount currentCount:counts){

				addCountHeader(result.addBodyRow(), currentCount.sequenceID, uf.formatDate(currentCount.startTime));
				for (TrafficDataFile tdf: currentCount.files){
					HTMLTableRow row = result.addBodyRow();
					// Column index for the file row; the first increment leaves cell 0 empty, so
					// data runs from cell 1 (source) through 14 (comment).
					int i=0;
					// The file's first time is truncated to midnight and its milliseconds are
					// given to the checkbox named after the file id.
					GregorianCalendar gc = TimeUtils.newCalendar(tdf.getFirstTime());
					TimeUtils.resetMidnight(gc);
					HTMLInput.newCheckbox("cb_" + tdf.getId(), gc.getTimeInMillis(), false);
					i++;
					row.getCell(i++).setValue(tdf.getDatasourceName());
					row.getCell(i).setValue(tdf.getSurveyId());
					// A survey id of 0 is marked with a yellow background.
					if(tdf.getSurveyId() == 0)
						row.getCell(i).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
					int hoursInFile = tdf.getHoursInFile();
					i++;
					row.getCell(i++).setValue(uf.formatDate(tdf.getFirstTime()));
					row.getCell(i).setValue(hoursInFile);
					// Only files covering exactly 24 hours get the green background.
					if(tdf.getHoursInFile() == 24)
						row.getCell(i).getCellStyle().backgroundStyle.setBackgroundColor("#E0FFE0");
					
					i++;
					row.getCell(i++).setValue(tdf.getADT());
					for (int dir : dirs){
						// ADT restricted to the station's logging positions for this direction. A
						// zero leaves the cell blank, but i still advances so the N, S, E, W
						// columns stay aligned.
						int count = tdf.getADT(station.getLoggingPositions().getDirection(dir, true).toArray());
						if (count != 0){
							row.getCell(i).setValue(count);
						}
						i++;
					}
					// The fraction is shown as a percentage with one decimal, e.g. 0.1234 gives
					// "12.3".
					row.getCell(i++).setValue(df1.format(100.0 * tdf.getFractionTrucks()));
					// Files with a positive site id link to their detail view; the others get a
					// raw-file download link built from the data source name and offset address.
					if (tdf.getSiteId() > 0){
						row.getCell(i++).setValue(ViewStationHTMLAnchor.viewFileDetails(tdf,
							tdf.getOffsetAddress()
							));
					}else{
						row.getCell(i++).setValue(ViewStationHTMLAnchor.downloadRawFile(
								tdf.getDatasourceName(),
								tdf.getOffsetAddress(), 
								true));						
					}
					row.getCell(i++).setValue(tdf.getId());
					row.getCell(i++).setValue(getDirInfo(tdf, station));
					DatasourceFileInfoLink.setComment(null, tdf.fieldTechComments(), row.getCell(i++));
				}
				HTMLTableRow srow = result.addBodyRow();
				summaries.add(srow);
				addCountSummaryRow(srow, currentCount, station);
			}
			StatusIcons.applyTableStyling(result, true);
			for (HTMLTableRow srow: summaries){
				srow.setStyleClass("tdsubtitle1");
			}
			return result;
		}
	}
	
	/***
	 * Obtain information about the directions captured in this calculation
	 */
	private String getDirInfo(TrafficDataFile tdf, TrafficMonitoringStation station){
		// Returns null without a station. Otherwise it lists the lane/direction label of each
		// channel file's logging position, each followed by a space; channel files whose location
		// id matches no position on the station add nothing.
		if (station == null)
			return null;
		else{
			StringBuilder result = new StringBuilder();
			for(ImportFile f: tdf.getChannelFiles()){
				LoggingPosition lp = station.getPositionById(f.getLocId());
				if(lp != null){
					result.append(LocationLabeling.getLaneDirString(lp, false, this.user));
					result.append(' ');
				}
			}
			return result.toString(); 

		}
	}

	private void addCountHeader(HTMLTableRow summaryRow, int countID, String date){
		summaryRow.setStyleClass("tdsubtitle");
		// The "Count #" label spans the leading cells and is left aligned; the count's start date
		// goes in cell 2.
		summaryRow.setColSpan(0, 3, "Count #" +  countID);
		summaryRow.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		summaryRow.getCell(2).setValue(date);
	}

	/**
	 * Summary values start at cell index 5, the same index the file rows use for ADT, followed by
	 * N, S, E, W and truck percentage. Unlike file rows, zero direction totals are printed as "0".
	 */
	private void addCountSummaryRow(HTMLTableRow summaryRow, TrafficCount count, TrafficMonitoringStation station){
		DecimalFormat df0 = new DecimalFormat("0");
		DecimalFormat df1 = new DecimalFormat("0.0");
		summaryRow.setColSpan(0,4, "");
		summaryRow.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		summaryRow.getCell(0).getCellStyle().boxStyle.setPadding(3, 1, 10, 0);
		int i=5;
		summaryRow.getCell(i++).setValue(df0.format(count.getADT()));
		summaryRow.getCell(i++).setValue(df0.format(count.getADT(station.getLoggingPositions().getDirection(1, true).toArray())));
		summaryRow.getCell(i++).setValue(df0.format(count.getADT(station.getLoggingPositions().getDirection(5, true).toArray())));
		summaryRow.getCell(i++).setValue(df0.format(count.getADT(station.getLoggingPositions().getDirection(3, true).toArray())));
		summaryRow.getCell(i++).setValue(df0.format(count.getADT(station.getLoggingPositions().getDirection(7, true).toArray())));
		summaryRow.getCell(i++).setValue(df1.format(100*count.getFractionTrucks()));
	}

}
