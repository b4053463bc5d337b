/*
 * Writes an HTML annual-statistics table. The header is "Year" plus one column per requested
 * statistic, followed by one row per record that has station statistics. An empty record list
 * writes nothing at all, not even the table tags.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.traffic.common.PublishedTrafficStatistic;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.io.Writer;
import java.util.List;

public class StationPublicationsTableWidget {
	
	public void print(List<PublishedAnnualRecord> annualStats, PublishedTrafficStatistic[] fields, Writer out) {
		if (annualStats.size()==0) return;
		// One extra slot holds "Year", so fields aadt and wgtfrt give [Year, aadt, wgtfrt].
		final String[] titles = new String[1+fields.length];
		titles[0] = "Year";
		for (int i=0; i<fields.length; i++) {		
			titles[1+i] = fields[i].name();
		}
		final YetAnotherHTMLTablePrinter table = new YetAnotherHTMLTablePrinter(out);
		table.options.className = "tbGeoTypeProperties";
		table.options.caption="Annual Statistics";
		table.openTable();
		table.openHead();
		table.printTRTH(titles);
		table.closeHead();
		table.openBody();
		for (PublishedAnnualRecord par: annualStats) {
			if (par.numberOfStationStatistics() > 0) {
				printTR(par, fields, table);
			}
		}
		table.closeBody();
		table.closeTable();	
	}

	private void printTR(PublishedAnnualRecord par, PublishedTrafficStatistic[] fields, YetAnotherHTMLTablePrinter table) {
		table.openTR();
		table.printTH(par.getYear());
		for (PublishedTrafficStatistic field: fields) {
			Double value = null;
			// A lookup failure is treated like a missing value and leaves an empty cell.
			try {
				value = par.getAnnualResult(field.name());
			} catch (Exception ignored) {}
			if (value!=null) {
				// Values are truncated by intValue, so 1234.9 prints as 1234.
				table.printTD(value.intValue(), "tdnumeric");
			} else {
				table.printTD(null);
			}
		}
		table.closeTR();
	}
}
