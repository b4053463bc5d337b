/*
 * Builds an HTML report table for nine vehicle classes taken from a report result. It shows
 * vehicle and axle counts split into legal and overloaded, then per-vehicle ESALs, total ESALs and
 * overload/damage percentages, first for flexible and then for rigid pavement. toTable casts its
 * first argument and hands it to toTableResult, which appends rows in a fixed order through three
 * private helpers: addHeader for section titles, setupClassIDRow for class-number rows and setLine
 * for data rows. Data rows share one values array, and every class entry is refilled before each
 * setLine call.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.report.ReportHTMLDisplay;

import java.text.DecimalFormat;

import org.sellerio.wimnet.report.VTRISEquivalencyFactorsReportResult;

public class EquivalencyFactorReportTable extends ReportHTMLDisplay {
	
	/**
	 * df3 formats per-vehicle ESAL averages to three decimals. df0 rounds counts, total ESALs and
	 * percentages to whole numbers, so 12.6 is shown as "13".
	 */
	private DecimalFormat df3 = new DecimalFormat("0.000");
    private DecimalFormat df0 = new DecimalFormat("0");

	/**
	 * Display strings are held per instance and written into cells as they stand, unlike the class
	 * tooltips, which go through LanguageLabel.
	 */
	public class VEFReportLabels {
		public String Flexible_Pavement = "Flexible Pavement";
		public String	Rigid_Pavement = "Rigid Pavement";
		public String	Number_Of_Axles = "Number Of Axles";
		public String	Number_Of_Vehicles = "Number Of Vehicles";
		public String	Totals = "Totals";
		public String	Total = "Total";
		public String	SN = "SN";
		public String	Pt = "Pt";
		public String	D = "D";
		public String	Vehicle_Class = "Vehicle Class";
		public String	Total_ESALs = "Total ESALs";
		public String	Legal = "Legal";
		public String	Overloaded = "Overloaded";
		public String	ESALs_Per_Vehicle = "ESAL/Vehicle";
		public String	PctOverloads_PctDamage = "% Overloads / % Damage";
	}
	private final VEFReportLabels labels = new VEFReportLabels();
	
	public EquivalencyFactorReportTable() {
	}

	@Override
	public void doInit() throws Exception {
	}


	@Override
	public HTMLTable toTable(Object... params) {
		// Only params[0] is read, and it must be a VTRISEquivalencyFactorsReportResult or the cast
		// throws ClassCastException.
		return toTableResult((VTRISEquivalencyFactorsReportResult)params[0]);		
	}

	public HTMLTable toTableResult(VTRISEquivalencyFactorsReportResult reportresult) {
		// getVehClassData is called for indices 0 to 8, so the result must supply at least nine
		// classes. The table is 2 label columns plus 9 class columns plus 1 totals column, which
		// makes 12.
		int numClasses = 9;
		// values and valuesstr are reused row after row, and each fill loop overwrites all nine
		// entries before the next setLine formats them.
		double[] values = new double[numClasses];
		String[] valuesstr = new String[numClasses];
		
		// Heading Row #1 - colspan=2 '' colspan=10 Vehicle Class
		HTMLTable result = new HTMLTable(0, 0, 0, 2 + numClasses + 1);
		result.setStyleClass("tablelist");
		addHeader( result.addBodyRow() /* The first row */, null, labels.Vehicle_Class);
		
		// Class ids and super-type ids are gathered once and reused for the top, flexible and
		// rigid class-number rows.
		int[] classIds = new int[numClasses];
		int[] superTypeIDs = new int[numClasses];
		for (int vc = 0; vc < classIds.length; vc++){
			classIds[vc] = reportresult.getVehClassData(vc).classId;
			superTypeIDs[vc] = reportresult.getVehClassData(vc).superTypeID;
		}
		setupClassIDRow(options.user, result.addBodyRow(), null, classIds, superTypeIDs, labels.Totals);
		
		// storageIndex 0 is the legal slice and 1 is the overloaded slice, matching the
		// Legal/Overloaded label chosen in the row. The row after each such loop holds the
		// combined total.
		for (int storageIndex = 0; storageIndex < 2; storageIndex++){
			for (int vehclass = 0; vehclass < numClasses; vehclass++)
				values[vehclass] = reportresult.getVehClassData(vehclass).vehicleCount[storageIndex];
			setLine( result.addBodyRow(), labels.Number_Of_Vehicles, storageIndex==0?labels.Legal:labels.Overloaded, values, reportresult.getVehsWeighed(storageIndex), df0);
		}
		for (int vehclass = 0; vehclass < numClasses; vehclass++)
			values[vehclass] = reportresult.getVehClassData(vehclass).getTotalVehicles();
		setLine( result.addBodyRow(), labels.Number_Of_Vehicles, labels.Total, values, reportresult.getVehsWeighed(), df0);
		
		for (int vehclass = 0; vehclass < numClasses; vehclass++)
			values[vehclass] = reportresult.getVehClassData(vehclass).getTotalAxles();
		setLine( result.addBodyRow(), labels.Number_Of_Axles, labels.Total, values, reportresult.getAxlesWeighed(), df0);
		
		addHeader( result.addBodyRow(), labels.Flexible_Pavement, labels.Vehicle_Class);
		HTMLTable fpPaveInfo = null;
        // For Word/Excel output the nested Pt/SN table is left out, so the two-cell span at the
        // left of the class row receives null.
        if (options.getDisplayTarget() != ReportHeaderFooterWidget.ReportOutputType.Word_Excel)
        	fpPaveInfo = toSNEtc(labels.Pt, reportresult.FlexPt, labels.SN, reportresult.SN);
		setupClassIDRow(options.user, result.addBodyRow(), fpPaveInfo, classIds, superTypeIDs, labels.Totals);
		
		for (int storageIndex = 0; storageIndex < 2; storageIndex++){
			for (int vehclass = 0; vehclass < numClasses; vehclass++)
				values[vehclass] = reportresult.getVehClassData(vehclass).getFlexibleESALsPerVehicle(storageIndex);
			setLine( result.addBodyRow(), labels.ESALs_Per_Vehicle, storageIndex==0?labels.Legal:labels.Overloaded, values, reportresult.getAverageFlexESAL(storageIndex), df3);
		}
		for (int vehclass = 0; vehclass < numClasses; vehclass++)
			values[vehclass] = reportresult.getVehClassData(vehclass).getTotalFlexibleESALsPerVehicle();
		setLine( result.addBodyRow(), labels.ESALs_Per_Vehicle, labels.Total, values, reportresult.getTotalAverageFlexESAL(), df3);
		
		for (int storageIndex = 0; storageIndex < 2; storageIndex++){
			for (int vehclass = 0; vehclass < numClasses; vehclass++)
				values[vehclass] = reportresult.getVehClassData(vehclass).flexibleClassESALs[storageIndex];
			setLine( result.addBodyRow(), labels.Total_ESALs, storageIndex==0?labels.Legal:labels.Overloaded, values, reportresult.getFlexESAL(storageIndex), df0);
		}
		for (int vehclass = 0; vehclass < numClasses; vehclass++)
			values[vehclass] = reportresult.getVehClassData(vehclass).getTotalFlexibleESALs();
		setLine( result.addBodyRow(), labels.Total_ESALs, labels.Total, values, reportresult.getFlexESAL(), df0);
		
		// Each cell reads like "25% / 60%". That comes from an overloaded-vehicle fraction of 0.25
		// and an overloaded share of flexible ESALs of 0.6, each multiplied by 100 and formatted
		// by df0.
		for (int vehclass = 0; vehclass < numClasses; vehclass++){
			String info = df0.format(reportresult.getVehClassData(vehclass).getFractionVehiclesOverloaded()*100.0) + "% / " +
					df0.format(reportresult.getVehClassData(vehclass).getFractionFlexibleESALsOverloaded()*100.0) + "%";
			valuesstr[vehclass] = info;
		}
		// This row has no computed total, so the String overload is called with null for the
		// totals cell.
		setLine( result.addBodyRow(), labels.PctOverloads_PctDamage, labels.Total, valuesstr, null);
		
		// The rigid section repeats the flexible layout row for row, with Pt and D in the nested
		// table instead of Pt and SN.
		addHeader( result.addBodyRow(), labels.Rigid_Pavement, labels.Vehicle_Class);
		HTMLTable rgPaveInfo = null;
        if (options.getDisplayTarget() != ReportHeaderFooterWidget.ReportOutputType.Word_Excel)
        	rgPaveInfo = toSNEtc(labels.Pt, reportresult.RigidPt, labels.D, reportresult.D);
		setupClassIDRow(options.user, result.addBodyRow(), rgPaveInfo, classIds, superTypeIDs, labels.Totals);
		
		for (int storageIndex = 0; storageIndex < 2; storageIndex++){
			for (int vehclass = 0; vehclass < numClasses; vehclass++)
				values[vehclass] = reportresult.getVehClassData(vehclass).getRigidESALsPerVehicle(storageIndex);
			setLine( result.addBodyRow(), labels.ESALs_Per_Vehicle, storageIndex==0?labels.Legal:labels.Overloaded, values, reportresult.getAverageRigidESAL(storageIndex), df3);
		}
		for (int vehclass = 0; vehclass < numClasses; vehclass++)
			values[vehclass] = reportresult.getVehClassData(vehclass).getTotalRigidESALsPerVehicle();
		setLine( result.addBodyRow(), labels.ESALs_Per_Vehicle, labels.Total, values, reportresult.getTotalAverageRigidESAL(), df3);
		
		for (int storageIndex = 0; storageIndex < 2; storageIndex++){
			for (int vehclass = 0; vehclass < numClasses; vehclass++)
				values[vehclass] = reportresult.getVehClassData(vehclass).rigidClassESALs[storageIndex];
			setLine( result.addBodyRow(), labels.Total_ESALs, storageIndex==0?labels.Legal:labels.Overloaded, values, reportresult.getRigidESAL(storageIndex), df0);
		}
		for (int vehclass = 0; vehclass < numClasses; vehclass++)
			values[vehclass] = reportresult.getVehClassData(vehclass).getTotalRigidESALs();
		setLine( result.addBodyRow(), labels.Total_ESALs, labels.Total, values, reportresult.getRigidESAL(), df0);
		
		for (int vehclass = 0; vehclass < numClasses; vehclass++){
			String info = df0.format(reportresult.getVehClassData(vehclass).getFractionVehiclesOverloaded()*100.0) + "% / " +
					df0.format(reportresult.getVehClassData(vehclass).getFractionRigidESALsOverloaded()*100.0) + "%";
			valuesstr[vehclass] = info;
		}
		setLine( result.addBodyRow(), labels.PctOverloads_PctDamage, labels.Total, valuesstr, null);
		
		
		return result;
	}
	
	/*
	 *   Utility methods
	 */
	
	private void addHeader(HTMLTableRow row, String value, String title){
		// Cells 0 and 1 are merged to hold value, which is null for the top heading, and a second
		// span starting at cell 2 holds title. Only a non-null value gets the tdtitle style.
		row.setStyleClass("tdsubtitle");
		row.setColSpan(0, 2, value);
		row.setColSpan(2, 10, title);
		
		if (value != null){
			row.getCell(0).setStyleClass("tdtitle");
		}
	}
	/**
	 * Formats the numbers, then delegates to the String overload. With a null df, class values are
	 * rounded through Math.rint and cast to int, while the total goes through Double.toString, so
	 * 7.0 would show as "7.0". Every caller in toTableResult passes a formatter.
	 */
	private void setLine(HTMLTableRow row, String cell1, String cell2, double[] values, double total, DecimalFormat df){
		String[] str = new String[values.length];
		for (int vehclass = 0; vehclass < values.length; vehclass++)
			str[vehclass] = df!=null?df.format(values[vehclass]):Integer.toString((int)Math.rint(values[vehclass]));
		setLine(row, cell1, cell2, str, df!=null?df.format(total):Double.toString(total));
	}
	/**
	 * Fills cells left to right with the running index CI: a right-aligned label, the sublabel,
	 * one right-aligned data cell per value, then the total. With nine values the total lands in
	 * cell 11, the last column of the 12-column table.
	 */
	private void setLine(HTMLTableRow row, String cell1, String cell2, String[] values, String total){
		int CI = 0;
		
		row.getCell(CI).setValue(cell1);
		row.getCell(CI).setStyleClass("tdsubtitle");
		row.getCell(CI).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
	    CI++;

		row.getCell(CI).setValue(cell2);
	    CI++;
		
		for (int vehclass = 0; vehclass < values.length; vehclass++){
			row.getCell(CI).setValue(values[vehclass]);
			row.getCell(CI).setStyleClass("tddataoff");
			row.getCell(CI).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		    CI++;
		}
		row.getCell(CI).setValue(total);
		row.getCell(CI).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
	}
	
	/**
	 * Puts leftObject, which is a nested table or null, in a two-cell span. Each class column gets
	 * its class id, centred, with a tooltip of the super-type label in the user's language, and
	 * summaryCol goes in the cell after the last class.
	 */
	private void setupClassIDRow(User user, HTMLTableRow rowToSet, Object leftObject, int[] classIds, int[] superTypeIDs, String summaryCol){
		rowToSet.setStyleClass("tdsubtitle");
		rowToSet.setColSpan(0, 2, leftObject);
		int CI = 2;
		for (int vc = 0; vc < classIds.length; vc++){
			rowToSet.getCell(CI).setValue(classIds[vc]);
			// Any exception during the label lookup, such as a superTypeID outside the enum's
			// range, is caught and ignored, so the cell keeps its id but has no tooltip.
			try{
				String label = LanguageLabel.getMessage(VehicleClassificationSuperType.values()[superTypeIDs[vc]].getLabelId(), user);
				rowToSet.getCell(CI).setTitle(label);
			}catch (Exception e){
				
			}
			
		    rowToSet.getCell(CI).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
			CI++;
		}
		rowToSet.getCell(CI).setValue(summaryCol);
	}
	
	private HTMLTable toSNEtc(String label1, double value1, String label2, double value2){
		// Creates a single-row, four-column table laid out as label, value, label, value. The
		// doubles are set directly, without df3 or df0 formatting.
		HTMLTable result = new HTMLTable(0, 1, 0, 4);
		result.setStyleClass("tablelist tbsne");
		
		result.getBodyRow(0).getCell(0).setValue(label1);
		result.getBodyRow(0).getCell(0).setStyleClass("tdsubtitle");
		
		result.getBodyRow(0).getCell(1).setValue(value1);
		result.getBodyRow(0).getCell(1).setStyleClass("tddataoff");
		
		result.getBodyRow(0).getCell(2).setValue(label2);
		result.getBodyRow(0).getCell(2).setStyleClass("tdsubtitle");
		
		result.getBodyRow(0).getCell(3).setValue(value2);
		result.getBodyRow(0).getCell(3).setStyleClass("tddataoff");

		return result;
	}
}
