package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.report.util.HistogramReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;
import com.ixnovia.math.Histogram;

/**
 * Return a HTMLTable which itemizes the number of cars per hour,
 * based on the Histogram in params[0].
 * <p>
 * The returned HTMLTable has the following columns:
 * <ol>
 * <li>Hour of day (replacing the histogram category label)
 * <li>Vehicle count
 * <li>Fraction of total
 * <li>(Optionally) bargraph showing the fraction of total
 * </ol>
 *
 */
public class VolumeByHour_1 extends ReportHTMLDisplay {

    @Override
    public HTMLTable toTable(final Object... params) throws Exception {
    	return toTableResult((HistogramReportResult)params[0]);
    }

    /**
     * Generate an HTMLTable from the histogram whose columns are
  * <ol>
  * <li>Time of day (0)
  * <li>Vehicle Count (1)
  * <li>% of Total (2)
  * <li>Bargraph (3)
  * </ol>
     * @param reportResult histogram where # vehcount = sum
     * @return HTMLTable with one row per histogram category
     */
    public HTMLTable toTableResult(final HistogramReportResult reportResult) throws Exception {
    	Histogram h=reportResult.getHistogram();
	    StandardReportTableBuilder wizard = new StandardReportTableBuilder(options.user,h.size());
	    wizard.setBodyRowColoringScheme(0);
	    // col 0
	    StandardReportTableBuilder.StandardTableWizardColumn col=wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.TIME);
	    	col.setColumnHeaderLabelText(options.getMessage(172));
	    // col 1
	    col=wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.VEHCOUNT);
	    	col.setColumnHeaderLabelText(options.getMessage(173));
	    // col 2
	    col=wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.PERCENT);
	    	col.setColumnHeaderLabelText(options.getMessage(941));
	    // col 3
	    if(options.addChartsToTable) {
	    	col=wizard.addStandardColumn(StandardReportTableBuilder.EnumStandardTableColumnType.BARGRAPH);
	    	col.setColumnHeaderLabelText(options.getMessage(175));
	    }
	    // Iterate over histogram and build values
	    double totalVehs=0;
	    double maxFraction=0.0;
	    for(int i=0;i<h.size();i++) {
	    	if(maxFraction<h.getFraction(i)) maxFraction=h.getFraction(i);
	    	totalVehs+=h.getCategory(i).getNumber();
	    }
	    // Scales bars so the largest fraction draws 400 wide, e.g. a peak fraction of 0.08 gives
	    // scale 5000; a histogram whose fractions are all 0 gives scale 0, so every bar is empty.
	    final double scale=maxFraction>0.0 ? 400.0/maxFraction : 0.0;
	    for(int i=0;i<h.size();i++) {
	    	// The value is minutes since midnight, assuming categories divide 24 hours evenly: 24
	    	// categories give 0, 60, 120 and so on; 48 categories give 0, 30, 60 and so on.
	    	wizard.setBodyCellValue(i,0, 24*60*i/h.size());
	    	wizard.setBodyCellValue(i,1, h.getCategory(i).getNumber());
	    	// The percent cell is left unset when the total is zero, which avoids dividing by
	    	// zero.
	    	if(totalVehs>0.0) wizard.setBodyCellValue(i, 2, h.getCategory(i).getNumber()/totalVehs);
	    	if(options.addChartsToTable) wizard.setBodyCellValue(i, 3, h.getFraction(i)*scale); // largest bar = 400
	    }

	    // With a bargraph column the footer carries a null so it keeps the same number of cells as
	    // the body rows.
	    if(options.addChartsToTable) wizard.addFooterRow(new Object[]{options.getMessage(174), totalVehs,null});
	    else wizard.addFooterRow(new Object[]{options.getMessage(174), totalVehs});

	    return wizard.generateHTMLTable();
  }
}
