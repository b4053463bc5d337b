/*
 * Collects decoded event log records into one bucket per day and site, then writes each bucket as
 * a raw traffic data file of monitoring events. test receives each record and always returns true;
 * writeAll writes only what has been collected so far, so it must follow the last record. Detector
 * alarms are kept beside the events so the union of faulty detector numbers can go into each file
 * header.
 */
package com.caldelin.wim.scats;

import com.caldelin.wim.scats.EventLogFileDecoder.IntersectionStatusAlarms;
import com.caldelin.wim.scats.EventLogFileDecoder.TextMessage_10;
import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TimedObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class EVLToMonitoringRecordReceiverImpl implements Predicate<EVLRecordType> {
	public static class DailySiteEvents implements TimedObject {

		/**
		 * firstDate is the day start used in the bucket key, not the time of the first event.
		 */
		private DailySiteEvents(long date_Time, int sID) {
			firstDate = date_Time;
			siteID = sID;
		}

		public void addEvent(EVLRecordType record) {
			// Each record becomes one station-level event at its own time; the event type is the
			// alarm code when a text message was tagged, otherwise the record's type constant
			// name.
			MonitoringEventRec result = MonitoringEventRec.createNoTZ(record.Date_Time);
			String details = record.getDetails();
			if (details != null) {
				result.text = details.trim();
			}
			result.setAsStation();
			if (record instanceof TextMessage_10) {
				TextMessage_10 r = (TextMessage_10) record;
				if (r.alarms != null) {
					result.setEventTypeUserDefined(r.alarms.code.name());
					// Only detector alarms are kept, to feed getFaultyDetectors.
					if (r.alarms.code == EVLSiteAlarmAndStatusEnum.DA) {
						DA.add(r.alarms);
					}

				} else {
					result.setEventTypeUserDefined(record.e.name());
				}
			} else {
				result.setEventTypeUserDefined(record.e.name());
			}
			events.add(result);
		}

		public final int siteID;

		@Override
		public long getTime() {
			return firstDate;
		}

		private final long firstDate;

		public final List<MonitoringEventRec> events = new ArrayList<>();
		public final List<IntersectionStatusAlarms> DA = new ArrayList<>();

		public Collection<Integer> getFaultyDetectors() {
			// A set, so a detector named by several alarms is listed once.
			HashSet<Integer> result = new HashSet<>();
			for (IntersectionStatusAlarms d : DA) {
				if (d.detectors != null) {
					for (int det : d.detectors) {
						result.add(det);
					}
				}
			}
			return result;
		}
	}

	/**
	 * Keyed by day start and site, e.g. day start 1000 for site 7 gives "1000_7".
	 */
	private final HashMap<String, DailySiteEvents> siteevents = new HashMap<>();

	@Override
	public boolean test(EVLRecordType record) {
		// Records with the same trimmed day start and site share one bucket.
		long startTime = RawFmtUtils.trimDay(record.Date_Time).getTimeInMillis();
		String key = toKey(startTime, record.getSite());
		DailySiteEvents m = siteevents.get(key);
		// A bucket is created on the first record for its day and site.
		if (m == null) {
			m = new DailySiteEvents(startTime, record.getSite());
			siteevents.put(key, m);
		}
		m.addEvent(record);
		return true;
	}

	public Iterable<DailySiteEvents> allEvents() {
		return siteevents.values();
	}

	public List<File> writeAll(File dir, String srcFile) throws Exception {
		ArrayList<File> result = new ArrayList<File>();
		String groupID = null;
		// The group ID is the source name before its first underscore; "G12_log.evl" gives "G12",
		// and a name with no underscore gives none.
		int pos = srcFile.indexOf('_');
		if (pos != -1) {
			groupID = srcFile.substring(0, pos);
		}
		Function<DailySiteEvents, File> receiver = new MessageFileWriter_RawTrafficData(dir, srcFile, groupID);
		for (DailySiteEvents m : siteevents.values()) {
			// Buckets that produce no file return null and are left out of the result.
			File f = receiver.apply(m);
			if (f != null) {
				result.add(f);
			}
		}

		return result;
	}

	private String toKey(long startTime, int siteid) {
		return startTime + "_" + siteid;
	}

	private static class MessageFileWriter_RawTrafficData implements Function<DailySiteEvents, File> {

		private File dir;
		private String srcFile;
		private String groupID;

		public MessageFileWriter_RawTrafficData(File dir, String src, String groupID) {
			super();
			this.dir = dir;
			this.srcFile = src;
			this.groupID = groupID;
		}

		public File receiveMessages(long sensorID, long date, Collection<MonitoringEventRec> messages,
										 Collection<Integer> faultyDetectors) throws Exception {

			// Empty buckets and site 0 yield no file; the base getSite returns 0, so records
			// relying on it are never written.
			if (messages.size() == 0) {
				return null;
			}
			if (sensorID == 0) {
				return null;
			}

			GregorianCalendar startDate = RawFmtUtils.trimDay(date);
			RawTrafficDataFilename fn = new RawTrafficDataFilename();
			fn.setStationID(sensorID);
			fn.setStartDate(startDate);
			RawTrafficData rtd = new RawTrafficData();
			// The file date is the time of writing, not of the data.
			rtd.header.F.FD = System.currentTimeMillis();
			rtd.header.F.FV.addSource(srcFile);
			rtd.header.S.SI.set(Long.toString(sensorID));
			if (groupID != null) {
				rtd.header.S.SL.addStationLabel(StationLabelElementField.groupname, groupID);
			}

			// The start time must be read before the add below, which moves startDate forward a
			// day.
			rtd.header.S.SR.setStartTime(startDate.getTimeInMillis());

			startDate.add(Calendar.DATE, 1);
			// The range thus spans from the day start to the same time on the next calendar day.
			rtd.header.S.SR.setEndTime(startDate.getTimeInMillis());
			if (faultyDetectors.size() > 0) {
				String err = "Detector faults " + faultyDetectors.toString();
				rtd.header.F.FE = err;
			}

			for (MonitoringEventRec e : messages) {
				rtd.addMonitoringEvent(e);
			}

			File result = new File(dir, fn.toString());
			RawTrafficDataFileTXTEncoder.writeData(result, rtd);

			return result;
		}

		@Override
		public File apply(DailySiteEvents m) {
			// Checked exceptions are wrapped so the writer fits Function; a failure ends writeAll
			// there, leaving earlier files written.
			try {
				return receiveMessages(m.siteID, m.getTime(), m.events, m.getFaultyDetectors());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}

	}
}
