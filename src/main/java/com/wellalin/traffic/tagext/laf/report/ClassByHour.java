/*
 * Turns a grid of vehicle counts (time period by vehicle class) into an HTML table with one row
 * per period, a dated title row and a total row for each calendar day, and two footer rows with
 * overall totals and class percentages. ClassByHourDataset fills the grid from tallies.
 * toTableResult then walks the periods in order, moving a calendar forward by the tally interval
 * each step. Each cell feeds three CBH_Summary accumulators (period, day, overall) at once.
 * ColumnIndexing places the five or six summary columns after the class columns, and PeakHour
 * trackers mark the busiest volume and truck periods.
 */
package com.wellalin.traffic.tagext.laf.report;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.PeakHour;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressWarnings("PublicInnerClass")
public class ClassByHour extends ReportHTMLDisplay {

	/**
	 * Whole-number and one-decimal formats, shared by the footer and by CBH_Summary's percentage
	 * strings.
	 */
	private DecimalFormat df0 = new DecimalFormat("0");
	private DecimalFormat df1 = new DecimalFormat("0.0");

	@Override
	public HTMLTable toTable(Object... params) throws Exception {
		// Parameters are positional: dataset, start time in ms, road class, tally interval in
		// minutes, factors, classifier; a mismatched type throws ClassCastException and a null in
		// slots 1–3 fails on unboxing.
		return toTableResult((ClassByHourDataset) params[0], (Long) params[1], (Integer) params[2], (Integer) params[3], (TrafficFactorSet) params[4], (VehicleClassifier) params[5]);
	}

	/**
	 * Rows are appended strictly in period order, so the date title and daily total rows land
	 * between the period rows of each day.
	 */
	public HTMLTable toTableResult(ClassByHourDataset classData, long fromDate, int roadClassAsInt, int tallyInterval, TrafficFactorSet factors, VehicleClassifier vc)throws Exception{
		final CBH_Labeling LABELS = new CBH_Labeling(options.user);
		int numberOfPeriods = classData.numberOfTimePeriods();

		/*	Scale pixels per vehicle to the busiest period so the graph width does not overflow the table */
		int maxVol = 0; for(int period = 0; period < numberOfPeriods; period++){
			int periodVol = 0;
			for(int vClassID = 0; vClassID < classData.numClasses(); vClassID++){
				periodVol += classData.tableOfClassVolumes[period][vClassID];
			}
			if(periodVol > maxVol){ maxVol = periodVol; }
		}
		// Example: if the busiest period has 300 vehicles, each vehicle is 0.5 px, so that
		// period's bar is 150 px and the others are shorter.
		final double PX_PER_VEH = 150.0 / (double)maxVol;
		
		final ColumnIndexing columnIndex = new ColumnIndexing(options.addChartsToTable);

		final HTMLTable data;

		//	Initialize all our table graphics
		data = new HTMLTable(1, 0, 2, 1 + classData.numClasses() + columnIndex.summaryColumns());
		// Must run after the table is sized and before any columnIndex field is read, since the
		// summary indices are counted back from the last column.
		columnIndex.setTotalCols(data.numberOfColumns());
		
		data.setStyleClass("tablelist classbyhour");
		data.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);

		//	Header row
		data.getHeaderRow(0).setStyleClass("tdsubtitle");
		final SimpleDateFormat sdf = TimeUtils.simpleDateFormat(LABELS.DATETIME_FORMAT);
		final SimpleDateFormat sdf_day = TimeUtils.simpleDateFormat(LABELS.DATE_FORMAT);

		data.getHeaderRow(0).getCell(columnIndex.time).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		data.getHeaderRow(0).getCell(columnIndex.time).setValue(LABELS.VehClass);

		for(int vClass = 0; vClass < classData.numClasses(); vClass++){
			// The header shows the bare class index, and the class description goes into the
			// cell's title.
			data.getHeaderRow(0).getCell(vClass + 1).setValue(vClass);
			data.getHeaderRow(0).getCell(vClass + 1).setTitle(classData.getClassLabel(vClass));
			data.getHeaderRow(0).getCell(vClass + 1).getCellStyle().textStyle.noWrap();
		}

		data.getHeaderRow(0).getCell(columnIndex.volume).setValue(LABELS.Total);
		data.getHeaderRow(0).getCell(columnIndex.trucks).setValue(LABELS.Trucks);
		data.getHeaderRow(0).getCell(columnIndex.trucksPct).setValue(LABELS.TrucksPct);
		data.getHeaderRow(0).getCell(columnIndex.CU).setValue(LABELS.CUTrucks);
		data.getHeaderRow(0).getCell(columnIndex.CUPct).setValue(LABELS.CUTrucksPct);
		if(options.addChartsToTable){
			data.getHeaderRow(0).getCell(columnIndex.Graph).setValue(LABELS.Graph);
		}
		//	Initialize all our calculation variables
		final CBH_Summary totalSummary = new CBH_Summary();
		double[] sf_df = new double[2];
		PeakHour peakHourVol = new PeakHour();
		PeakHour peakHourTruck = new PeakHour();
		ArrayList<HTMLTableRow> nonHeaderRowsForTrackingPeakHour = new ArrayList<>();
		int lastDate = 0;
		double[] currentSDFactors = null;
		final GregorianCalendar gc = TimeUtils.newCalendar(fromDate);
		final CBH_Summary dailySummary = new CBH_Summary();

		for(int period = 0; period < numberOfPeriods; period++){
			final int currentDate = gc.get(Calendar.DAY_OF_MONTH);
			// lastDate starts at 0 and DAY_OF_MONTH is never 0, so the first period always opens a
			// date row.
			if(lastDate != currentDate){
				//	Write summary row for the day that just passed
				if(data.numberOfBodyRows() > 0){
					addDailyTotalRow(data, classData.tableOfClassVolumes[period].length, dailySummary, columnIndex, LABELS);
				}
				//	Write the date row and reset the daily total
				dailySummary.reset();
				HTMLTableRow dayTitleRow = data.addBodyRow();
				dayTitleRow.setStyleClass("tdsubtitle");
				dayTitleRow.setColSpan(sdf_day.format(gc.getTime()));
				dayTitleRow.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			}

			lastDate = currentDate;

			if(factors != null){
				currentSDFactors = factors.getSeasonalDaily(gc.getTimeInMillis());
				sf_df[0] += currentSDFactors[0];
				sf_df[1] += currentSDFactors[1];
			}

			final HTMLTableRow periodRow = data.addBodyRow();
			// Only period rows go in this list, so list index equals period and matches the index
			// passed to PeakHour; title and total rows would break that match.
			nonHeaderRowsForTrackingPeakHour.add(periodRow);

			// Stripes by period number, so a day whose period count is odd starts the next day on
			// the other stripe.
			periodRow.setStyleClass(period % 2 == 0 ? "tddataon" : "tddataoff");

			periodRow.getCell(columnIndex.time).setValue(sdf.format(gc.getTime()));
			periodRow.getCell(columnIndex.time).getCellStyle().textStyle.noWrap();
			final CBH_Summary hourlySummary = new CBH_Summary();
			for(int vClassID = 0; vClassID < classData.tableOfClassVolumes[period].length; vClassID++){
				int classValue = classData.tableOfClassVolumes[period][vClassID];

				// Without a classifier vst is null, and the class only adds to total volume and
				// its class total, never to trucks, CU or errors.
				final VehicleClassificationSuperType vst = vc != null ? vc.getVehicleClassType(vClassID) : null;

				hourlySummary.addClassTotal(vClassID, classValue, vst);
				dailySummary.addClassTotal(vClassID, classValue, vst);
				totalSummary.addClassTotal(vClassID, classValue, vst);

				periodRow.getCell(vClassID + 1).setValue(classData.tableOfClassVolumes[period][vClassID]);
			}

			periodRow.getCell(columnIndex.volume).setValue(hourlySummary.totalVol);
			periodRow.getCell(columnIndex.trucks).setValue(hourlySummary.totalTruck);
			periodRow.getCell(columnIndex.trucksPct).setValue(hourlySummary.totalTruckPct());
			periodRow.getCell(columnIndex.CU).setValue(hourlySummary.totalCU);
			periodRow.getCell(columnIndex.CUPct).setValue(hourlySummary.totalCUPct());

			if(options.addChartsToTable){
				periodRow.getCell(columnIndex.Graph).setValue(hourlySummary.graphic(PX_PER_VEH));
				periodRow.getCell(columnIndex.Graph).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
				periodRow.getCell(columnIndex.Graph).getCellStyle().textStyle.noWrap();
			}
			peakHourVol.updateFromHour(period, hourlySummary.totalVol);
			peakHourTruck.updateFromHour(period, hourlySummary.totalTruck);

			// Advanced last, so the time label, the date check and the factors for this period all
			// read the period's own start time.
			gc.add(Calendar.MINUTE, tallyInterval);
		}
		//	Write summary row for the final day
		if(data.numberOfBodyRows() > 0){
			addDailyTotalRow(data, classData.numClasses(), dailySummary, columnIndex, LABELS);
		}
		sf_df[0] /= (double)classData.tableOfClassVolumes.length;
		sf_df[1] /= (double)classData.tableOfClassVolumes.length;

		data.getFooterRow(0).getCell(0).setValue(LABELS.Total_All);
		data.getFooterRow(1).getCell(0).setValue(LABELS.Pct);
		data.getFooterRow(0).setStyleClass("tdsubtitle1");
		data.getFooterRow(1).setStyleClass("tdsubtitle1");

		for(int vClass = 0; vClass < classData.tableOfClassVolumes[0].length; vClass++){
			data.getFooterRow(0).getCell(vClass + 1).setValue(totalSummary.classTotals[vClass]);
			// Guarded so an all-zero report shows 0 instead of NaN.
			final double pct = totalSummary.totalVol > 0 ? (100.0 * totalSummary.classTotals[vClass]) / (double)totalSummary.totalVol : 0.0;
			// Example: 12.34 percent shows as "12", while 4.56 percent shows as "4.6".
			data.getFooterRow(1).getCell(vClass + 1).setValue((pct > 10.0 ? df0.format(pct) : df1.format(pct)));
		}

		data.getFooterRow(0).getCell(columnIndex.volume).setValue(totalSummary.totalVol);
		data.getFooterRow(0).getCell(columnIndex.trucks).setValue(totalSummary.totalTruck);
		data.getFooterRow(0).getCell(columnIndex.trucksPct).setValue(totalSummary.totalTruckPct());
		data.getFooterRow(0).getCell(columnIndex.CU).setValue(totalSummary.totalCU);
		data.getFooterRow(0).getCell(columnIndex.CUPct).setValue(totalSummary.totalCUPct());

		// Column styles are set after all rows exist so they reach every body row, including the
		// title and total rows.
		data.columnOperations(columnIndex.time).setBodyStyleClass("tdsubtitle");
		data.columnOperations(columnIndex.volume).setBodyStyleClass(LABELS.summaryColStyle);
		data.columnOperations(columnIndex.trucks).setBodyStyleClass(LABELS.summaryColStyle);
		data.columnOperations(columnIndex.trucksPct).setBodyStyleClass(LABELS.summaryColStyle);
		data.columnOperations(columnIndex.CU).setBodyStyleClass(LABELS.summaryColStyle);
		data.columnOperations(columnIndex.CUPct).setBodyStyleClass(LABELS.summaryColStyle);

		if(options.showPeakValues){
			final PeakHour.PeakHourSummary phVolSummary = peakHourVol.getSummary();
			// highestHour is a period index, looked up in the list of period rows kept above.
			final HTMLTableCell peakVolCell = nonHeaderRowsForTrackingPeakHour.get(phVolSummary.highestHour).getCell(columnIndex.volume);
			peakVolCell.setStyleClass(LABELS.summaryPeakStyle);

			final PeakHour.PeakHourSummary phTruckSummary = peakHourTruck.getSummary();
			final HTMLTableCell peakTruckCell = nonHeaderRowsForTrackingPeakHour.get(phTruckSummary.highestHour).getCell(columnIndex.trucks);
			peakTruckCell.setStyleClass(LABELS.summaryPeakStyle);
		}

		return data;
	}

	/**
	 * Appends one body row with the day's per-class totals and its summary values, styled like the
	 * summary columns.
	 */
	private void addDailyTotalRow(HTMLTable data, int numClasses, CBH_Summary dailySummary, ColumnIndexing columnIndex, CBH_Labeling LABELS){
		HTMLTableRow dailyTotalRow = data.addBodyRow();
		for(int vClassID = 0; vClassID < numClasses; vClassID++){
			dailyTotalRow.getCell(vClassID + 1).setValue(dailySummary.classTotals[vClassID]);
		}
		dailyTotalRow.getCell(columnIndex.time).setValue(LABELS.Total_Day);
		dailyTotalRow.getCell(columnIndex.time).getCellStyle().textStyle.noWrap();

		dailyTotalRow.getCell(columnIndex.volume).setValue(dailySummary.totalVol);
		dailyTotalRow.getCell(columnIndex.trucks).setValue(dailySummary.totalTruck);
		dailyTotalRow.getCell(columnIndex.trucksPct).setValue(dailySummary.totalTruckPct());
		dailyTotalRow.getCell(columnIndex.CU).setValue(dailySummary.totalCU);
		dailyTotalRow.getCell(columnIndex.CUPct).setValue(dailySummary.totalCUPct());

		dailyTotalRow.setStyleClass(LABELS.summaryColStyle);
	}

	/**
	 * Count grid indexed [period][class]; each row has one slot more than the classifier's class
	 * count.
	 */
	public static class ClassByHourDataset{
		final public int[][] tableOfClassVolumes;
		private int maxNumberOfSubPeriods;
		private long startTime;
		private final VehicleClassifier vc;

		/**
		 * Reads row 0, so the grid must have at least one period.
		 */
		private int numClasses(){
			return tableOfClassVolumes[0].length;
		}
		
		/**
		 * Falls back to "Class n" when the description is null or the lookup throws, including
		 * when no classifier was given.
		 */
		public String getClassLabel(int vClass){
			String result = null;
			try{
				result = vc.getVehicleDescription(vClass);
			}catch(Exception ignored){ }
			return result != null ? result : ("Class " + vClass);
		}
		
		public int numberOfTimePeriods(){
			return tableOfClassVolumes.length;
		}

		public ClassByHourDataset(long startDateTime, int hours, int maxNumberOfSubPeriods, VehicleClassifier vc){

			int numClasses = vc.getNumberOfClasses();
			// Example: 24 hours with 4 sub-periods gives (24 + 1) × 4 = 100 rows.
			int timePeriods = (hours + 1) * maxNumberOfSubPeriods;
			
			this.vc = vc;
			tableOfClassVolumes = new int[timePeriods][1 + numClasses];
			this.maxNumberOfSubPeriods = maxNumberOfSubPeriods;
			startTime = startDateTime;

		}

		/**
		 * Adds each class count of the tally into the row for the tally's hour (and sub-period, if
		 * any); an index outside the grid throws ArrayIndexOutOfBoundsException.
		 */
		public void add(WimnetTally tally){
			if(maxNumberOfSubPeriods > 1){
				// When sub-periods are in use, whole-hour tallies are skipped so nothing is
				// counted twice.
				if(!tally.isSubPeriod()){ return; }
				// Example: 4 sub-periods, a tally 2 hours after start in sub-period 3 goes to row
				// 2 × 4 + 3 − 1 = 10.
				final int recordIndex = (TimeUtils.hoursDifference(startTime, tally.getTime()) * maxNumberOfSubPeriods) + tally.getSubperiod() - 1;

				for(int vehclassID = 0; vehclassID < numClasses(); vehclassID++){
					tableOfClassVolumes[recordIndex][vehclassID] += tally.getVehClassCount(vehclassID);
				}

			}else{
				final int recordIndex = TimeUtils.hoursDifference(startTime, tally.getTime());

				for(int vehclassID = 0; vehclassID < numClasses(); vehclassID++){
					tableOfClassVolumes[recordIndex][vehclassID] += tally.getVehClassCount(vehclassID);
				}
			}
		}
	}

	/**
	 * Running totals for one span (a period, a day, or the whole report), with per-class counts
	 * and truck, CU and error volumes picked out by super-type.
	 */
	class CBH_Summary{
		int totalVol = 0, totalTruck = 0, totalError = 0;
		final int[] classTotals = new int[20];

		/**
		 * Volume that is neither truck nor error; drawn as the first segment of the bar.
		 */
		int cars(){ return totalVol - totalTruck - totalError; }
		int totalSU(){ return totalTruck - totalCU; }
		int totalCU = 0;

		/**
		 * Empty string rather than 0.0 when there are no trucks. Example: 25 trucks out of 200
		 * vehicles gives "12.5"; CU percent is out of trucks, not total volume.
		 */
		public String totalTruckPct(){ return totalTruck > 0 ? df1.format((100.0 * (double)totalTruck) / (double)totalVol) : ""; }
		public String totalCUPct(){ return totalCU > 0 ? df1.format((100.0 * (double)totalCU) / (double)totalTruck) : ""; }

		/**
		 * Every class adds to the total volume. Commercial classes also add to trucks,
		 * combination_trucks classes to CU, and error classes to errors.
		 */
		protected void addClassTotal(int classID, int classVol, VehicleClassificationSuperType vst){
			totalVol += classVol;
			classTotals[classID] += classVol;

			if(vst != null){
				if(vst.isCommercial()){
					totalTruck += classVol;
				}
				if(vst == VehicleClassificationSuperType.combination_trucks){
					totalCU += classVol;
				}else if(vst == VehicleClassificationSuperType.error){
					totalError += classVol;
				}
			}
		}

		/**
		 * Stacks bar segments scaled by pixelsPerVehicle; the first segment is always added, and
		 * the others only when their count is above zero.
		 */
		public HTMLObject graphic(double pixelsPerVehicle){
			final HTMLObjectList list = new HTMLObjectList();

			list.addHTML(StandardReportTableFactory.graphicPart(pixelsPerVehicle, cars(), 6, "blackdot.gif"));
			if(totalSU() > 0){ list.addHTML(StandardReportTableFactory.graphicPart(pixelsPerVehicle, totalSU(), 7, "greendot.gif")); }
			if(totalCU > 0){ list.addHTML(StandardReportTableFactory.graphicPart(pixelsPerVehicle, totalCU, 7, "bluedot.gif")); }
			if(totalError > 0){ list.addHTML(StandardReportTableFactory.graphicPart(pixelsPerVehicle, totalError, 8, "reddot.gif")); }
			return list;
		}

		/**
		 * Lets toTableResult keep one daily accumulator for the whole report.
		 */
		public void reset(){
			totalVol = totalTruck = totalCU = 0;

			for(int i = 0; i < classTotals.length; i++){
				classTotals[i] = 0;
			}
		}
	}

	/**
	 * Fixed label strings and date patterns used for headers, row titles and cell styles.
	 */
	class CBH_Labeling{
		String DF = "DF", SF = "SF", AADT = "AADT", Total = "Vol", Trucks = "Trucks", TrucksPct = "% Tr", CUTrucks = "CU", CUTrucksPct = "% CU",
			   VehClass = "Class", Total_Day = "Daily Total", Total_All = "Overall Total", Pct = "Pct. (%)", Factor = "Factor", Value = "Value", Graph = "Graphic";

		String DATETIME_FORMAT = "HH:mm a", DATE_FORMAT = "EEEE MMM dd, yyyy",
				summaryColStyle = "tdsubtitle1 tdtextright", summaryPeakStyle = "tdsubtitle1 tdpeakhour";

		/**
		 * The user argument is not read; the labels stay at the values set above.
		 */
		public CBH_Labeling(User user){
		}
	}

	@SuppressWarnings("LocalVariableMayBeFinal")
	class ColumnIndexing{
		private int summaryCols;

		/**
		 * Five summary columns, plus one when the graphic column is shown.
		 */
		private ColumnIndexing(boolean addChart){
			summaryCols = 5 + (addChart ? 1 : 0);
		}

		public int summaryColumns(){ return summaryCols; }

		/**
		 * Counts back from the end. Example: 21 columns with charts gives volume 15, trucks 16, CU
		 * 17, trucksPct 18, CUPct 19, Graph 20. Without charts Graph falls one past the last
		 * column, but it is only read when charts are on.
		 */
		private void setTotalCols(int totalCols){
			volume = totalCols - (summaryCols - 0);
			trucks = totalCols - (summaryCols - 1);
			CU = totalCols - (summaryCols - 2);
			trucksPct = totalCols - (summaryCols - 3);
			CUPct = totalCols - (summaryCols - 4);
			Graph = totalCols - (summaryCols - 5);
		}

		/**
		 * Time is always the first column, and class columns start right after it.
		 */
		int time = 0, volume, trucks, trucksPct, CU, CUPct, Graph;
	}
}
