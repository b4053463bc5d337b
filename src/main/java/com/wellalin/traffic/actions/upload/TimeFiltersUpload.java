/*
 * Imports time filters from an uploaded file in one of three formats, chosen by a request
 * parameter, and returns how many entries were imported. XML input is read into TimeFilter
 * objects. Their object IDs are rewritten from client, station or group identifiers to internal
 * IDs, and each filter is then added or updated. CSV and iCalendar input go to
 * PsTimeFilters.importAll through supplier objects. The iCalendar supplier turns each event into a
 * rule in the configured holiday group under a fixed object ID.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeFilterXMLReader;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsTimeFilters;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.ietf.ICalendarReader;
import org.ietf.VCALENDAR;
import org.ietf.VEVENT;

public class TimeFiltersUpload extends UploadableItem {

	/**
	 * Object ID given to every imported holiday rule and used to look up the holiday filter.
	 */
	private String HOLIDAY_OBJECT_ID = "-";
	
	@Override
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request
			, WimnetProgressMeter meter) throws Exception {
		// Only the first uploaded file is read, and the count is returned as text.
		int result = receive(request.getParameter("_format"), files.get(0)
				 , request.getUser()
				 , meter);
		return Integer.toString(result);
	}
	
	
	/**
	 * Receive an uploaded file and import its time filters.
	 * 
	 * @param _format one of wimnetxml, wimnetcsv or ical
	 * @param input the uploaded file
	 * @return number of time filter entries imported
	 * @throws Exception
	 */
	public int receive(String _format, File input, User user, WimnetProgressMeter meter) throws Exception {
		PsTimeFilters psTF = getService().getPs().getPsTimeFilters();
		// Format names match regardless of case; any other value imports nothing and returns 0,
		// and a null format throws NullPointerException.
		if (_format.equalsIgnoreCase("wimnetxml")) {
			return receiveXML(input, user, psTF, meter);
		} else if (_format.equalsIgnoreCase("wimnetcsv")) {
			PsSite psSite = getService().getPs().getPsSite();
			return receiveCSV(input, user, psTF, psSite, meter);
		} else if (_format.equalsIgnoreCase("ical")) {
			return parseICal(input, user, psTF, meter);
		}
		return 0;
	}

	
	private int parseICal(File f, User user, PsTimeFilters ps, WimnetProgressMeter meter) throws Exception {
		//
		// don't offer importing to any chosen time filter group.
		// just go with what's configured in the defaultreportmodel.
		String holidayTF = getService().getConfiguration().getProgramOptions()
				.getDefaultReportData().getTimeFilter_Holidays();
		// The group and the filter are both found by the name of the configured holiday time
		// filter.
		TimeFilterGroup tfg = ps.getGroup(holidayTF);
		TimeFilter hols = ps.getByNameAndObjectId(holidayTF, HOLIDAY_OBJECT_ID, TimeFilterGroupLevel.WORLD);
		Import_ICAL supplier = new Import_ICAL(tfg, hols, f);
		return ps.importAll(user, supplier, meter);
	}
	
/**
 * This reads an iCal file and supplies each event as a one-day
 * rule in the holidays time filter group
 *
 */
	private class Import_ICAL implements PsTimeFilters.ImportTimeFilterGroupData {

		/**
		 * Index of the next event that nextRule hands out.
		 */
		private int cursor = 0;
		private VCALENDAR vc;
		/**
		 * Earliest and latest event start; with no events it stays at Long.MAX_VALUE and 0.
		 */
		private long[] firstLast = new long[2];
		private TimeFilterGroup holsGroup;


		public Import_ICAL(TimeFilterGroup holsGroup, TimeFilter hols, File f) throws Exception {
			super();
			this.holsGroup = holsGroup;
			ICalendarReader reader;
			reader = new ICalendarReader();
			vc = reader.readAll(f);
			firstLast[0] = Long.MAX_VALUE;
			// For starts 300, 100 and 200 the scan leaves firstLast at {100, 300}, and the same
			// array is returned for any group name.
			for (VEVENT event : vc.events) {
				if (event.DTSTART < firstLast[0]) {
					firstLast[0] = event.DTSTART;
				}
				if (event.DTSTART > firstLast[1]) {
					firstLast[1] = event.DTSTART;
				}
			}
		}

		public long[] getRuleStartEndDates(String filterGroupName) {
			return firstLast;
		}

		public int numberOfRules() {
			return vc.events.size();
		}

		public String[] getObjectIds(String filterGroupName) {
			return new String[] {HOLIDAY_OBJECT_ID};
		}

		public TimeFilterGroup[] getTimeFilterGroups() throws Exception {
			return new TimeFilterGroup [] { holsGroup };
		}

		/**
		 * Each call advances the cursor by one; null is returned once every event has been handed
		 * out, which ends the rules.
		 */
		public TimeFilterRule nextRule() throws Exception {
			if (cursor >= vc.events.size()) return null;
			VEVENT event = vc.events.get(cursor++);
			//
			TimeFilterDayRule rule = new TimeFilterDayRule();
			rule.setObjectId(HOLIDAY_OBJECT_ID);
			rule.setFilterGroup(holsGroup.getName(), holsGroup.getLevel());
			//
			rule.setDescription(event.DESCRIPTION != null ? event.DESCRIPTION : event.SUMMARY);
			// The description comes from DESCRIPTION, or from SUMMARY when that is null, and the
			// day is set from DTSTART.
			rule.setDay(event.DTSTART, 1);
			//
			return rule;
		}
	} // end import ICAL

	/**
	 * The CSV supplier is closed in the finally block whether importAll succeeds or throws.
	 */
	public int receiveCSV(File input, User user, PsTimeFilters ps, PsSite psSite, WimnetProgressMeter meter) throws Exception {
		BulkTimeFilterImport supplier = new BulkTimeFilterImport(input, psSite, user);
		try {
			return ps.importAll(user, supplier, meter);
		} finally {
			supplier.doClose();
		}
	}
	
	
	/**
	 * Returns 0 when the reader does not yield a List. A new filter adds its entry count to the
	 * result, while an update adds only 1, so a new filter of 5 entries plus an existing one gives
	 * 6.
	 */
	private int receiveXML(File xmlFile, User user, PsTimeFilters ps, WimnetProgressMeter meter) throws Exception {
		int result = 0;
		TimeFilterXMLReader reader = new TimeFilterXMLReader();
		Object obj = reader.readFromFile(xmlFile.getAbsolutePath());

		
		if (obj instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<TimeFilter> timefilters = (List<TimeFilter>)obj;

			Iterator<TimeFilter> it = timefilters.iterator();
			
	        LoggingPositionClientIdFilter out = new LoggingPositionClientIdFilter(timefilters);

		    // Runs the client ID filter over the logging positions first, so filters named by a
		    // position's client ID already carry that position's ID when the loop below runs.
		    super.getService().getPs().getPsSite().getLoggingPositions(false, out);
			
			while (it.hasNext()) {
				TimeFilter tf = it.next();
				// A station-level filter is resolved by station or logger ID and a group-level one
				// by site group lookup; in both cases the object ID is replaced with the internal
				// ID.
				if (tf.getLevel() == TimeFilterGroupLevel.STATION) {
					TrafficMonitoringStation tms = super.getService().getPs().getPsSite()
								.getStation(
										PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID
										, tf.getObjectId(), false );
					tf.setObjectId(tms.getId());
				} else if (tf.getLevel() == TimeFilterGroupLevel.STATIONGROUP) {
					SiteGroup sg = super.getService().getPs().getPsSitegroup().getSiteGroup(tf.getObjectId());
					tf.setObjectId(sg.getId());
				}
				// The group is found by the description stored in the filter and linked to it
				// before the lookup for an existing filter, which uses the group's name.
				TimeFilterGroup tfg = ps.getGroupByDescription(tf.getFilterGroupName());
				tf.updateFilterGroup(tfg);
				TimeFilter existing = ps.getByNameAndObjectId(tfg.getName(), tf.getObjectId(), tf.getLevel());
				if ( existing == null) {
					ps.add(user, tf);
					result += tf.size();
				} else {
					ps.update(user, tfg.getName(), tf, new Date(tf.getMin()), new Date(tf.getMax()), tf.getObjectId());
					result++;
				}
			}
			
		} 
		return result;
	}
	
	
	/**
	 * Used for its side effect on the filter list it is given.
	 */
	class LoggingPositionClientIdFilter extends VehicleFilter {
				
			private List<TimeFilter> timefilters = null;
			
			public LoggingPositionClientIdFilter(List<TimeFilter> timefilters) {
				super();
				this.timefilters = timefilters;
			}

			@Override
		    public boolean doFilterOther(Object o) {
		        if (!(o instanceof LoggingPosition)) return false;
		        LoggingPosition lp = (LoggingPosition) o;
		        
		        // Every filter is checked with no early exit; the result reports whether any
		        // filter matched this position.
		        boolean found = false;
		        Iterator<TimeFilter> it = timefilters.iterator();
		        while (it.hasNext()) {
		        	TimeFilter tf = it.next();
		        	// Every filter with a matching client ID is rewritten for this
		        	// position.
		        	if (lp.getClientID().equalsIgnoreCase(tf.getObjectId())) {
			        	tf.setObjectId(lp.getId());
			        	found = true;
		        		
		        	}
		        }
		        return found;

		    }
		}	
}
