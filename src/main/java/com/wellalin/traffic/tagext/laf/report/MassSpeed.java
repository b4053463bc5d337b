/*
 * Turns a three-dimensional array report into a table of vehicle counts, with weight or speed bins
 * as rows and vehicle classes as columns, plus a computed row-sum column and a footer of per-class
 * totals. The boolean argument chooses whether the first column and the row labels show masses or
 * speeds. Column layout, values, footer and optional contouring all go through
 * StandardReportTableBuilder, which produces the table.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.report.util.ThreeDimArrayReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder.ContouringOptions;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder.EnumStandardTableColumnType;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder.StandardTableWizardColumn;

public class MassSpeed extends ReportHTMLDisplay {
	
	@Override
	public HTMLTable toTable(Object... params) throws Exception {
		// params[1] must be a Boolean: true selects weight bins, false selects speed bins, and
		// null fails on unboxing.
		return toTableResult((ThreeDimArrayReportResult) params[0], (Boolean) params[1]);
	}
		
	public HTMLTable toTableResult(ThreeDimArrayReportResult reportresult, boolean weightOrSpeed) throws Exception {

		String firstColLabel = weightOrSpeed? 
				options.getMessage(1284)+ " " + options.uf.getMajorMassUnits() : 
				options.getMessage(168) + " " + options.uf.getSpeedUnits();
	  
	  // The builder is sized to one body row per array row.
	  StandardReportTableBuilder wizard = new StandardReportTableBuilder(options.user, reportresult.getRows());
	  wizard.setBodyRowColoringScheme(2);
	  
	  StandardTableWizardColumn col = wizard.addStandardColumn(EnumStandardTableColumnType.INTEGER_SCALE);
		col.setColumnHeaderLabelText(firstColLabel);
		for (int vehclass = 0; vehclass < reportresult.getCols(); vehclass++) {
		  col = wizard.addStandardColumn(EnumStandardTableColumnType.VEHCOUNT);
			// Class headers are the column start plus the column index, so a start of 4 labels the
			// first class column "4".
			int classId = (int) (reportresult.getColStart() + vehclass);
			col.setColumnHeaderLabelText( Integer.toString(classId) );
		}
		// The last column is computed by the builder from the class columns rather than filled in
		// here.
		col = wizard.addComputedColumn(EnumStandardTableColumnType.COMPUTED_SUM, 1, reportresult.getCols());
		col.setNumberOfDecimalPlaces(0);
		
		if (reportresult.hasVehicles()) {
			
		}
     
		                                                 
		//now populate data
		for (int row = 0; row < reportresult.getRows(); row++) {
			// Lower edge of the bin: with a row start of 0 and a width of 2000, row 3 starts at
			// 6000.
			double binStart = reportresult.getRowStart() + row * reportresult.getRowWidth();

			wizard.setBodyCellValue(row, 0 /* weight or speed column */, weightOrSpeed? 
					options.uf.formatMass( binStart, 1 ) : options.uf.formatSpeed( binStart, 0 ));

			for (int vehclass = 0; vehclass < reportresult.getCols(); vehclass++) {
				// Only the first slice (index 0) of the three-dimensional data is shown.
				wizard.setBodyCellValue(row, vehclass + 1 /* 'class' column */, reportresult.getValue(0, row, vehclass));
			}
			
			if (reportresult.hasVehicles() && 
					(reportresult.getVehicleIds(row).size() < reportresult.getVehicleCapture()) && 
					(reportresult.getVehicleIds(row).size() > 0)){

			}
		}
	                                 
	  // The footer holds the label, one total per class and the grand total, each truncated to
	  // int.
	  Object[] summaryRow = new Object[2+reportresult.getCols()];
	  summaryRow[0] = options.getMessage(174);
	  double total = 0;
	  for (int vehclass = 0; vehclass < reportresult.getCols(); vehclass++) {
			double v = reportresult.sumColumn(0, vehclass);
			total += v;
			summaryRow[1+vehclass] = (int) v;
		}
	  summaryRow[1+reportresult.getCols()] = (int) total;
	  wizard.addFooterRow(summaryRow);
	                                
		if (total == 0) {
			options.setReportHasNoData();
		}

		if (options.addContouring) {
			ContouringOptions contouringOptions = new ContouringOptions();
			for (int vehclass = 0; vehclass < reportresult.getCols(); vehclass++) {
				// Contouring covers only the class columns, not the label or sum column.
				wizard.addBodyColumnContouring(1+vehclass, contouringOptions);
			}
		}

		return wizard.generateHTMLTable();
	}
}
