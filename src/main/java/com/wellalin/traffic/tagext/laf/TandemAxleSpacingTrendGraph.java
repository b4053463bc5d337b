/*
 * Renders a table of histogram columns for a site, one row per period, each showing its total, its
 * average spacing and a coloured bar sized from that average. The header shows the site's target
 * average spacing from the quality benchmark. A tolerance check picks each bar's colour. Distance
 * units and formatting come from the options' unit formatter, and the metric flag is set from the
 * license when the graph is created.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;
import com.wellalin.traffic.report.util.HistogramListReportResult;
import com.wellalin.traffic.report.util.QualityOverviewReportResult;
import com.ixnovia.math.Histogram;

public class TandemAxleSpacingTrendGraph {

	public final TandemAxleSpacingTrendGraphOptions options ;
	
	/**
	 * Bar thickness and length scale can be changed before rendering; the length scale multiplies
	 * the raw average to get pixel width.
	 */
	public class TandemAxleSpacingTrendGraphOptions extends WidgetOptions {
		public boolean useMetric ;
		private TandemAxleSpacingTrendGraphOptions(User u) { super(u) ; }
		
		public int barThicknessPx = 10 ;
		public double barLengthScale = 120 ;
	}
	
	public TandemAxleSpacingTrendGraph(User user) {
		options = new TandemAxleSpacingTrendGraphOptions(user) ;
		// Metric units are used unless the license reports the FHWA feature.
		options.useMetric = !WimnetWebHelper.getWimnetService().getLicense().hasFHWA() ;
	}
	
	public HTMLTable toTable(HistogramListReportResult rres) throws Exception {
		TrafficMonitoringStation site = rres.getRequest().getSite() ;
		return toTable(rres, site) ;
		}

	/**
	 * The caller's site overrides the one stored in the report request, and it drives both the
	 * target and the tolerance check.
	 */
	public HTMLTable toTable(HistogramListReportResult rres, TrafficMonitoringStation site) throws Exception {
		
		HTMLTable table = new HTMLTable(1, 0, 0, 4) ;
		
		table.getHeaderRow(0).getCell(0).setValue(options.getMessage(732)) ;
		table.getHeaderRow(0).getCell(1).setValue("Number") ;
		table.getHeaderRow(0).getCell(2).setValue("Avg (" + options.uf.getDistanceUnits() + ")") ;
		
		String target = options.uf.formatDistance(QCBenchmarkParamEnum.avgbcspace.getValue(site, options.useMetric), 2) + " " + options.uf.getDistanceUnits() ;
		table.getHeaderRow(0).getCell(3).setValue("Graph (Target: " + target + ")") ;
		
		// Rows (the last column is skipped)

		for(int i = 0 ; i < rres.numberOfColumns() - 1 ; i ++) {
			
			Histogram hist = rres.getCol(i) ;
			String graphgif = "green" ;
			
			// The tolerance check returns 1 for red and -1 for blue; any other result, including a
			// missing histogram, stays green.
			int check = hist != null ? QualityOverviewReportResult.checkBCTolerance(site, hist.getAverage()) : 0 ;
			if(check == 1) graphgif = "red" ;
			else if(check == -1) graphgif = "blue" ;
			
			// Null columns produce no row, so the table can have fewer rows than columns.
			if(hist != null) {
				
				HTMLTableRow row = table.addBodyRow() ;
				
				row.getCell(0).setValue(options.uf.formatDate(hist.getPeriodFrom())) ;
				row.getCell(1).setValue(hist.getTotal()) ;
				row.getCell(2).setValue(options.uf.formatDistance(hist.getAverage(), 3)) ;
				
				HTMLImage img = new HTMLImage(WimnetKeys.RES_DIR + graphgif + "dot.gif") ;
				// An average of 1.3 with the default scale of 120 gives a bar 156 px wide and 10
				// px high.
				img.setHeight(options.barThicknessPx) ; img.setWidth((int) Math.rint(hist.getAverage() * options.barLengthScale)) ;
				img.getImgStyle().noBorder() ;
				row.getCell(3).setValue(img) ;
				row.getCell(3).getCellStyle().textStyle.setVerticalAlign(CSS_Constants.top) ;
			}
		
		}
		
		StatusIcons.applyTableStyling(table, true) ;
		
		table.columnOperations(0).setBodyStyleClass("tdsubtitle") ;
		table.columnOperations(1).setTextAlign(CSS_Constants.right) ;
		table.columnOperations(2).setTextAlign(CSS_Constants.right) ;

		return table ;
	}
	
	
}
