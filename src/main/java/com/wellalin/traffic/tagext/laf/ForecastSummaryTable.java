/*
 * Builds a seven-row table of label, value and unit that summarises a traffic growth forecast. It
 * shows slope, linear rate as a percentage, line equation, R squared, current-year value, and the
 * projected value and growth factor numberOfForecastYears ahead. Values use zero, one or three
 * decimals, and labels come from message ids for the given user. Column 0 gets the "tdsubtitle"
 * style, and column 1 gets numericColumnStyle only when that is set.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.DecimalFormat;

public class ForecastSummaryTable {
	
	public class ForecastSummaryTableOptions {
		public String numericColumnStyle = null ;
		/**
		 * Sets how far ahead the last three rows project: the forecast year label, the projected
		 * value and the growth factor.
		 */
		public int numberOfForecastYears = 20;
	}
	public final ForecastSummaryTableOptions options = new ForecastSummaryTableOptions();
	
	public HTMLTable toTable(User user,TrafficMath.ForecastInfo forecast) {
		DecimalFormat df0 = new DecimalFormat("0");
		DecimalFormat df1 = new DecimalFormat("0.0");
		DecimalFormat df3 = new DecimalFormat("0.000");
		HTMLTable tbForecastSummary = new HTMLTable(0,0,0,3);
		tbForecastSummary.setCaption("Forecast Summaries");
		HTMLTableRow rw = tbForecastSummary.addBodyRow() ;
		rw.setCellValues(LanguageLabel.getMessage(2131, user) , df0.format(forecast.getGradient()),"/year") ; // MSG slope
		// The rate is scaled to percent and shown with three decimals, e.g. 0.05 becomes "5.000"
		// followed by "%".
		rw = tbForecastSummary.addBodyRow() ;rw.setCellValues(LanguageLabel.getMessage(519, user) , df3.format(forecast.getLinearRate()*100),"%") ; // MSG linear rate
		rw = tbForecastSummary.addBodyRow() ;
		// The equation has no unit, so it spans columns 1 to 2.
		rw.getCell(0).setValue("Equation");rw.setColSpan(1,2, forecast.getLineEquation(df1)) ;
		rw = tbForecastSummary.addBodyRow() ;rw.setCellValues(LanguageLabel.getMessage(2129, user) , df3.format(forecast.getRsq()),null) ; // MSG Rsqd
		// The current year itself is the label cell, with the current value formatted with no
		// decimals.
		rw = tbForecastSummary.addBodyRow() ;rw.setCellValues(forecast.currentYear , df0.format(forecast.valueCurrent()),null) ; // MSG current year
		rw = tbForecastSummary.addBodyRow() ;rw.setCellValues(forecast.getForecastYear(options.numberOfForecastYears),df0.format(forecast.valueLinearProjected(options.numberOfForecastYears)),null) ; // MSG forecast year
		rw = tbForecastSummary.addBodyRow() ;rw.setCellValues(options.numberOfForecastYears+" year factor",df3.format(forecast.futureYearGrowthFactor(options.numberOfForecastYears)),null) ; // MSG forecast year factor
		
		tbForecastSummary.columnOperations(0).setBodyStyleClass("tdsubtitle") ;
		if (options.numericColumnStyle != null) 
			tbForecastSummary.columnOperations(1).setBodyStyleClass(options.numericColumnStyle);
		return tbForecastSummary ;
	}	
}
