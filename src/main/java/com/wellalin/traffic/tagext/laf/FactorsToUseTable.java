/*
 * Builds an HTML table of the daily, seasonal and axle correction factors a station's annual
 * statistics use, one row per day, starting at the midnight of a given time. One toTable overload
 * looks the station up by id and passes it to the other. That overload fetches one factor set for
 * the starting year and then steps a calendar forward a day at a time, reading each day's month
 * and weekday to pick the factors.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficFactorsVehClass;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.StationFactorFinder;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.DecimalFormat;
import java.util.GregorianCalendar;

public class FactorsToUseTable {

	private final User user;
	
	public FactorsToUseTable(User u) {
		this.user = u;
	}
	
	/**
	 * Builds the table of applied factors for the station with the given id.
	 * 
	 * @param stationID
	 * @param fromTime
	 * @param days
	 * @throws Exception
	 */
	public HTMLTable toTable(String stationID, long fromTime, int days) throws Exception {
		TrafficMonitoringStation station = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
		return toTable(station, fromTime, days);
	}
	
	/**
	 * Builds the table of daily, seasonal and axle correction factors applied
	 * to each day, starting at the midnight of fromTime.
	 * 
	 * @param station
	 * @param fromTime
	 * @param days
	 * @throws Exception
	 */
	public HTMLTable toTable(TrafficMonitoringStation station, long fromTime, int days) throws Exception {
		GregorianCalendar gc = TimeUtils.newCalendar(fromTime);
		TimeUtils.resetMidnight(gc);
		// The finder is built for the start date's year only, so a range running into the next
		// year still uses that year's factors.
		StationFactorFinder sff = new StationFactorFinder(WimnetWebHelper.getWimnetService().getPs(), gc.get(GregorianCalendar.YEAR));

		HTMLTable result = new HTMLTable(1,0,0,7);
		result.setStyleClass("tablelist tbappliedfactors");
		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		int cell = 0;
		// The Date header spans three columns, which hold year, month name and day of month in
		// each row.
		result.getHeaderRow(0).setColSpan(0, 3, "Date");
		cell=3;
		result.getHeaderRow(0).getCell(cell++).setValue("Day");
		result.getHeaderRow(0).getCell(cell++).setValue("DF");
		result.getHeaderRow(0).getCell(cell++).setValue("SF");
		result.getHeaderRow(0).getCell(cell++).setValue("ACF");

		DecimalFormat df3 = new DecimalFormat("0.000");
		boolean toggle = true;
		// One factor set is fetched before the loop and shared by all rows.
		TrafficFactorSet tfs = sff.getFactorsForAnnualStats(station.getId(), station.getParentStationId());
		// A days value of zero or less gives a table with only the header.
		for(int i=0; i<days; i++) {
			int month = gc.get(GregorianCalendar.MONTH);
			int dow = gc.get(GregorianCalendar.DAY_OF_WEEK);
			TrafficFactorsVehClass tfvc = tfs.getClassFactors(station.getRoadClassAsInt(), month);
			HTMLTableRow row = result.addBodyRow();
			cell = 0;
			row.getCell(cell++).setValue(gc.get(GregorianCalendar.YEAR));
			// Calendar months are zero-based (January is 0), so the month labels use ids 176 to
			// 187 and the seasonal factor index is the same value.
			row.getCell(cell++).setValue(LanguageLabel.getMessage(176 + month, user));
			row.getCell(cell++).setValue(gc.get(GregorianCalendar.DATE));
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; subtracting 1 maps Monday (2) to label
			// 206 and to daily factor index 1.
			row.getCell(cell++).setValue(LanguageLabel.getMessage(205+ dow -1, user));
			row.getCell(cell++).setValue(df3.format(tfs.getDailyFactors().getValue(dow-1)));
			row.getCell(cell++).setValue(df3.format(tfs.getSeasonalFactors().getValue(month)));
			row.getCell(cell++).setValue(df3.format(tfvc.getACF().getDefaultValue()));
			// Rows alternate styles, starting with tddataon.
			row.setStyleClass(toggle ? "tddataon" : "tddataoff");
			toggle = !toggle;
			// Calendar.add carries over month and year ends, so the next row's month and weekday
			// are correct.
			gc.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
		
		return result;
	}
	
	
}
