/*
 * Tabulates a vehicle class histogram into one row per class showing count, percentage and,
 * optionally, a bar graph, followed by a total footer row. Rows are written by index into a
 * StandardReportTableBuilder sized to the histogram. Row i, its class ID, its count and its
 * fraction all refer to histogram category i.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.util.ClassMixResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;
import com.ixnovia.math.Histogram;

public class ClassMixSimple  extends ReportHTMLDisplay {

	@Override
	public HTMLTable toTable(Object ... params) throws Exception {
		return toTableResult( (ClassMixResult)params[0], 
				              (VehicleClassifier)params[1] );
	}
	
	public HTMLTable toTableResult(ClassMixResult reportresult, VehicleClassifier classifier) throws Exception {
		
	    //simple tabulation of histogram useful for all vehicles and channelized
	    Histogram result = reportresult.getHistogram();

		StandardReportTableBuilder wizard = new StandardReportTableBuilder(options.user, result.size());
		wizard.setBodyRowColoringScheme(2);
		
		wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.VEHCLASS, classifier);
		wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.VEHCOUNT);
		wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.PERCENT);
	    if (options.addChartsToTable) {
			wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.BARGRAPH);	    	
	    }
		
		int totalVehs = 0;
		for (int i=0; i<result.size(); i++) {
			int vehclass = reportresult.getVehicleClassId(i);
			wizard.setBodyCellValue(i, 0, vehclass);
			wizard.setBodyCellValue(i, 1, reportresult.getVehicleClassCount(i));
			wizard.setBodyCellValue(i, 2, result.getFraction(i));
		    if (options.addChartsToTable) {
		    	// The bar value is 400 times the fraction, so a 0.25 share gives 100.
		    	wizard.setBodyCellValue(i, 3, 400 * (result.getFraction(i)));
		    }
		    // The footer total sums the category numbers of the histogram, not the values written
		    // to the count column.
		    totalVehs += result.getCategory(i).getNumber();
		}

	    //footer row: total count and full percentage; bar graph column is blank
	    if (options.addChartsToTable) {
		    // The percentage column gets 1, a full share. The null leaves the bar graph footer
		    // cell blank and keeps the footer as long as the column list.
		    wizard.addFooterRow(new Object[] { options.getMessage(174), totalVehs, 1, null } );
	    } else {
		    wizard.addFooterRow(new Object[] { options.getMessage(174), totalVehs, 1 } );
	    }
		// An empty histogram or all-zero counts flag the report as having no data, but the table
		// is still built.
		if (totalVehs == 0) {
			options.setReportHasNoData();
		}
		
		HTMLTable t = wizard.generateHTMLTable();
		t.columnOperations(0).setBodyStyleClass("tdsubtitle"); 
		
		return(t);
	}

}
