/*
 * Builds an hourly vehicle-class count report for each location of a cached report request, one
 * 24-row table per location, and stacks those tables as rows of a single-column outer table.
 * toTableResult orders the location ids with the configurable sorter, takes each location's
 * histogram result, labels it with a lane and direction caption, and hands it to convertTable.
 * convertTable lays out class counts per hour, adds total, truck and truck-percentage columns, and
 * writes a footer of class totals.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.wellalin.traffic.tagext.laf.LocationLabeling;
import com.wellalin.traffic.tagext.laf.StatusIcons;

import java.text.DecimalFormat;

public class ClassMixSplitHourly extends ReportHTMLDisplay {

	@Override
	public HTMLTable toTable(Object... params) throws Exception {
		// params[0] must be a ReportCacheItem; any other type fails with a ClassCastException.
		return toTableResult((ReportCacheItem) params[0]);
	}
	
	public HTMLTable toTableResult(ReportCacheItem reportcache) throws Exception {
		
		boolean hasFHWA = WimnetWebHelper.getWimnetService().getLicense().hasFHWA();
		// The loop below indexes locids by cache position, so the sorted ids must cover every
		// cached result; the sort order also fixes the top-to-bottom order of the location tables.
		int[] locids = reportcache.getSortedLocIds(getCustomLocationSorter());
		
		HistogramListReportResult[] result = new HistogramListReportResult[reportcache.size()];
		String[] titles = new String[result.length];
		for (int i = 0; i < reportcache.size(); i++) {
			ReportResult rr = reportcache.getResultData(locids[i]);
			// One failed location stops the whole report by rethrowing its stored exception
			// instead of showing a partial table.
			if (rr.hasError()) {
				throw rr.getException();
			}
			result[i] = (HistogramListReportResult) rr;
			titles[i] = LocationLabeling.getLaneDirString(reportcache.getRequest().getSite().getPositionById(locids[i]), hasFHWA, options.user);
		}
		
		HTMLTable[] table = new HTMLTable[result.length];
		
		for (int LANE = 0; LANE < result.length; LANE++) {
			table[LANE] = convertTable(result[LANE], reportcache.getRequest().getVehicleClassifier());
			table[LANE].setCaption(titles[LANE]);
			StatusIcons.applyTableStyling(table[LANE], true);
			table[LANE].getTableStyle().boxStyle.setWidthPct(100);
		}
		
		//format response
		HTMLTable r = new HTMLTable(0, table.length, 0, 1);
		for (int row = 0; row < table.length; row++) {
			// Each nested location table fills one body row of the outer single-column table.
			r.getBodyRow(row).getCell(0).setValue(table[row]);
		}
		return r;
	}
	
	public HTMLTable convertTable(HistogramListReportResult report, 
			VehicleClassifier classifier) {

		final DecimalFormat df1 = new DecimalFormat("0.0");
		int numClasses = classifier.getNumberOfClasses();
		// Class ids start at the classifier minimum, so column position vehClass maps to class
		// vehClass + startingClassOffset; with a minimum of 1 the first class column is headed
		// "Class 1".
		int startingClassOffset = classifier.getMinimum();
		
		HTMLTable result = new HTMLTable(1, 24, 1, 1 + numClasses + 3 /* time column plus total, trucks and % columns */);

		result.getHeaderRow(0).getCell(0).setValue("Time");
		
		for (int vehClass = 0; vehClass < numClasses; vehClass++) {
			result.getHeaderRow(0).getCell(vehClass+1).setValue("Class " + (vehClass + startingClassOffset ));
		}
		result.getHeaderRow(0).getCell(1+numClasses).setValue("Total");
		result.getHeaderRow(0).getCell(1+numClasses+1).setValue("Trucks");
		result.getHeaderRow(0).getCell(1+numClasses+2).setValue("%");
		
		int[] totalPerClass = new int[numClasses];
		int[] totalPerHour  = new int[24];
		int total = 0;
		int[] trucksPerHour = new int[24];
		int trucks = 0;

		for (int hour = 0; hour < 24; hour++) {
			result.getBodyRow(hour).getCell(0).setValue(TimeUtils.AM_PM_Time(hour,0));
			for (int vehClass = 0; vehClass < numClasses; vehClass++) {
				// Histogram cells are indexed by class position, then hour; the cast to int drops
				// any fractional part before the counts are summed.
				int count = (int) report.getCell(vehClass, hour);
				totalPerClass[vehClass] += count;
				totalPerHour[hour] += count;
				total += count;
				// Commercial status is checked on the real class id, not on the column position.
				if (classifier.isCommercial(vehClass + startingClassOffset)) {
					trucksPerHour[hour] += count;
					trucks += count;
				}
				result.getBodyRow(hour).getCell(1+vehClass).setValue(count);
			}
		}
		
		for (int vehClass = 0; vehClass < numClasses; vehClass++) {
			result.getFooterRow(0).getCell(1+vehClass).setValue(totalPerClass[vehClass]);
		}
		// Footer totals and the overall truck share are written only when any vehicle was counted,
		// which also keeps the percentage from dividing by zero; for example, 40 trucks out of 200
		// gives "20.0".
		if (total>0) {
			result.getFooterRow(0).getCell(1+numClasses+0).setValue(total);
			result.getFooterRow(0).getCell(1+numClasses+1).setValue(trucks);
			result.getFooterRow(0).getCell(1+numClasses+2).setValue(df1.format(100d*trucks/total));
		}
		
		for (int hour = 0; hour < 24; hour++) {
			// Hours with no traffic leave their total, truck and % cells blank, so the percentage
			// never divides by zero.
			if (totalPerHour[hour] > 0) {
				result.getBodyRow(hour).getCell(1+numClasses+0).setValue(totalPerHour[hour]);
				result.getBodyRow(hour).getCell(1+numClasses+1).setValue(trucksPerHour[hour]);
				result.getBodyRow(hour).getCell(1+numClasses+2).setValue(df1.format(100d*trucksPerHour[hour]/totalPerHour[hour]));
			}
		}
		
		result.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
		// The time column and the three summary columns get their own body styles so they stand
		// apart from the class counts.
		result.columnOperations(0).setBodyStyleClass("tdsubtitle");
		result.columnOperations(1+numClasses+0).setBodyStyleClass("tdsubtitle1");
		result.columnOperations(1+numClasses+1).setBodyStyleClass("tdsubtitle1");
		result.columnOperations(1+numClasses+2).setBodyStyleClass("tdsubtitle1");

		if (options.addContouring) {
		}
		
		return result;
	}
}
