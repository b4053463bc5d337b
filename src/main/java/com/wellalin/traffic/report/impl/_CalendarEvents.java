/*
 * Lists, for one station or every station in a group, each day in the requested period that the
 * station's time filter excludes, along with the matching rule's description. The time filter
 * group named in the request is resolved to a station-level filter by group name and station id.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.CalendarEventsResult;
import com.wellalin.traffic.report.util.CalendarEventsResultRecord;

import java.util.GregorianCalendar;

public class _CalendarEvents extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo info = new ReportInfo("calevents", 
				"1", 
				false, false,
				true,
				false, 
				true, true, 
				false, false,
				258,
				259);

		// The default time filter selection for this report is set to the pmi option.
		info.getStandardParameters().timeFilterSelectDefault = Configuration_ProgramOptions.StandardTimeFilterEnum.pmi;

		return info;
	}

	@Override
	protected ReportResult doReportSingle(ReportRequest req, int site) throws Exception {
		TimeFilterGroup tfp = super.getService().getPs().getPsTimeFilters().getGroup(req.getTimeFilter());
		// The station filter is looked up by the group's name and the station id as a string, at
		// station level.
		TimeFilter tf = super.getService().getPs().getPsTimeFilters().getByNameAndObjectId(tfp.getName(), Integer
				.toString(req.getSite().getId()), TimeFilterGroupLevel.STATION);
		CalendarEventsResult result = new CalendarEventsResult();
		CalendarEventsResultRecord rec = result.addRecord(req.getSite());

		this.addExplanationOfDaysFiltered(tf, req.getFromTime(), req.getToTime(), rec);

		return result;
	}

	@Override
	protected ReportResult doReportGroup(ReportRequest req, String groupName) throws Exception {

		StationList stations = super.getStationsInGroup(groupName, true, false);
		// The group is resolved once, outside the loop, and reused for every station.
		TimeFilterGroup tfp = super.getService().getPs().getPsTimeFilters().getGroup(req.getTimeFilter());
		
		CalendarEventsResult result = new CalendarEventsResult();
		for (int i = 0; i < stations.size(); i++) {
			TrafficMonitoringStation site = stations.get(i);
			TimeFilter tf = super.getService().getPs().getPsTimeFilters().getByNameAndObjectId(tfp.getName(), Integer
					.toString(site.getId()), TimeFilterGroupLevel.STATION);
			// A record is added for each station even when it has no filter. Such records stay
			// without dates because the helper returns early.
			CalendarEventsResultRecord rec = result.addRecord(site);
			this.addExplanationOfDaysFiltered(tf, req.getFromTime(), req.getToTime(), rec);
		}

		return result;
	}

	private void addExplanationOfDaysFiltered(TimeFilter tf, long from, long to, CalendarEventsResultRecord result) {
		if (tf == null)
			return;

		if (tf.size() == 0)
			return;

		// Steps one whole day at a time from `from` while the time is before `to`, keeping the
		// start's time of day. For example, a range from January 1 00:00 to January 3 00:00 checks
		// January 1 and January 2.
		GregorianCalendar gc = TimeUtils.newCalendar(from);
		while (gc.getTimeInMillis() < to) {
			TimeFilterRule tfr = tf.insideRule(gc.getTimeInMillis());
			if (tfr != null) {
				result.addErrorDate(gc.getTimeInMillis(), tfr.getDescription());
			}
			gc.add(GregorianCalendar.DATE, 1);
		}
	}

}
