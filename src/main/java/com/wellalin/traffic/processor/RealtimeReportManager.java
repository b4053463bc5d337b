package com.wellalin.traffic.processor;

import bias.app.contman.ContentManagementService;
import bias.app.contman.WebContent;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.hurricane.DatasourceSimulator;
import com.wellalin.traffic.hurricane.HurricaneIO;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.Reporter;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.HurricaneEvacuationReportResult;
import com.wellalin.traffic.report.util.HurricaneEvacuationReportResultRecord;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

/**
 * Manages the strategy for performing realtime reporting currently connected to
 * the Hurricane Evacuation method
 * 
 */
public class RealtimeReportManager {
	private RealtimeModeStatus status;
	/**
	 * Initialize this manager with the settings stored in the content management service
	 * and return. Does not switch on yet.
	 */
	public RealtimeReportManager(WimnetServiceImpl service, int internalpropsid, String defaultUser) throws Exception {
		this.service = service;
		this.topicid = internalpropsid;
		this.status = getStatusFromDB(defaultUser);
	}

	private RealtimeModeStatus getStatusFromDB(String defaultUser) throws Exception {
		try {
			// A missing or unreadable "mode_status" entry falls through to the default user with
			// default settings.
			WebContent container = getCMS().search(topicid, "mode_status").getContent(0);
			User user = service.getPs().getRealm().getElementManager().getUser(container.getOwner());
			service.getApplication().getRealm().getElementManager().getUserAttributes(user);
			return new RealtimeModeStatus(service, container, user);
		} catch (Exception ex) {
			User user = service.getPs().getRealm().getElementManager().getUser(defaultUser);
			try {
				// The result is unused; the call only has to not throw for the default user to be
				// accepted.
				service.getPs().getRealm().getElementManager().getUserAttributes(user); // check attributes exist
				return RealtimeModeStatus.defaultMode(service, user);
			} catch (Exception ex2) {
				// The first exception is kept as the cause, so the original lookup failure is not
				// lost.
				throw new Exception("Realtime default user not found: " + defaultUser + ". " + ex2.getMessage(), ex);
			}
		}
	}
	/**
	 * @return the status reference. It is updated frequently by the period call checkRunReport
	 */
	public RealtimeModeStatus getStatus() {
		// lastActionTime stays 0 until a check runs or after setStatus resets it, so status keeps
		// its own last action until then.
		if (lastActionTime > 0) {
			status.setLastAction(lastActionTime, lastActionMsg);
		}
		return status;
	}
	/**
	 * Save the given settings, overwriting existing settings file
	 */
	public void setStatus(RealtimeModeStatus newStatus, User user) throws Exception {
		WebContent wc = newStatus.toWebContent();
		wc.setOwner(user.getName());
		wc.setShouldIndex(false);
		try {
			// The stored id is reused so the existing entry is overwritten; when the search fails
			// the settings are put as a new entry.
			int id = getCMS().search(topicid, "mode_status").getContent(0).getId();
			wc.setId(id);
			getCMS().update(topicid, wc);
		} catch (Exception ex) {
			getCMS().put(topicid, wc);
		}
		status = newStatus;
		// Resetting this makes getStatus report the new status's own last action instead of a
		// stale one.
		lastActionTime = 0;
		// don't clear diagnostic message though
	}
	private void setLastAction(boolean reportWasProduced, String msg) {
		lastActionTime = TimeUtils.now(true);
		if (reportWasProduced) {
			lastReportAt = lastActionTime;
		}
		lastActionMsg = msg;
	}
	private int lastPeriod = -1;
	private long lastActionTime = 0;
	private long lastReportAt = 0;
	private String lastActionMsg = "";
	/**
	 * Checks the time, and runs report if it is time to run report.
	 */
	public void checkRunReport() throws Exception {
		long startReport = TimeUtils.now(true);
		try {
			if (!status.isOn()) {
				return;
			}
			// Recorded before the work, so a caller polling getStatus sees progress while a long
			// report runs.
			setLastAction(false, "Checking for report");
			boolean didReport = doCheckRunReport();
			if (didReport) {
				// Duration is in whole seconds, truncated; for example 2500 ms shows as 2.
				setLastAction(true, "Last report took " + (TimeUtils.now(true) - startReport) / 1000 + " sec");
			} else if (lastReportAt > 0) {
				setLastAction(false, "Last report " + formatDate(lastReportAt));
			} else {
				setLastAction(false, "No report produced.");
			}
		} catch (Exception ex) {
			setLastAction(false, ex.getMessage());
			throw ex;
		}
	}
	private String DATEFORMAT = "MMM dd, yyyy HH:mm";
	private String formatDate(long value) {
		return TimeUtils.simpleDateFormat(DATEFORMAT).format(new Date(value));
	}

	private ArrayList<String> createBodyHTML(String...lines) {
		ArrayList<String> result = new ArrayList<String>();
		for (String line : lines) {
			result.add(line);
		}
		return result;
	}

	/**
	 * Checks the time, and runs report if it is time to run report.
	 * @return true if a report was performed
	 */
	private boolean doCheckRunReport() throws Exception {
		// This one timestamp is both the period test time and the report time passed to doReport.
		long reportFromTime = TimeUtils.now(true);
		GregorianCalendar cal = TimeUtils.newCalendar(reportFromTime);
		int currentPeriod = cal.get(status.getPeriod());
		// report once per new period, after the configured wait time in minutes has passed
		if (currentPeriod != lastPeriod && cal.get(Calendar.MINUTE) > status.getWaitTimeMins()) { 
			// lastPeriod is set before the report runs, so a failed report is not retried within
			// the same period.
			lastPeriod = currentPeriod;
			setLastAction(false, "Reporting for period " + lastPeriod);
			WimnetProgressMeter meter = service.newProgressMeter(this, status.getUser());
			try {
				Properties reportProps = new Properties();
				reportProps.setProperty("method", "0");
				try {
					RealtimeReportExec reportExec = createReportExec(status.getReportName());
					File resultFile = reportExec.doReport(status, reportFromTime, reportProps, meter);
					meter.action("File completed", resultFile.getAbsolutePath());
					// Email to recipients
					if (status.shouldEmailResult()) {
						meter.action("Emailing result", status.getRecipientUser());
						String heading = "Traffic Server real time traffic report at " + formatDate(TimeUtils.now(true));
						List<String> body = createBodyHTML(
							"Period of report: " + lastPeriod,
							"This is an automatically generated message. Please see attached file.",
							"Server: " + WimnetWebHelper.getWimnetService().getConfiguration().getServername(),
							"Client ID: " + WimnetWebHelper.getWimnetService().getLicense().getCompanyId(),
							"Traffic Server Build: " + WimnetWebHelper.getWimnetService().getBuild());
						service.getSendMail().sendEmailWithReportAttachment(status.getRecipientUsers(), heading, body, resultFile);
					}
				} catch (Exception ex) {
					meter.error("execReport", ex);
					throw ex;
				}
			} finally {
				// The meter is completed on both success and failure.
				meter.completed();
			}
			// Returns true once a report is attempted and nothing threw; the email step is
			// optional.
			return true;
		}
		return false;
	}
	private DatasourceSimulator simulator;
	/**
	 * @return simulator datasource. Creates when needed if not already created.
	 */
	public synchronized DatasourceSimulator getSimulator() {
		if (simulator == null) {
			simulator = new DatasourceSimulator(status.getSiteGroup(), service);
		}
		return simulator;
	}
	// ***********************************************  REPORT EXEC ***********************************
	private RealtimeReportExec createReportExec(String reportName) {
		// For now, only hardcoded for Hurricane Evacuation
		return new HurrevacReportExec();
	}
	// ***********************************************  REPORT EXEC ***********************************
	/*
	 * Interface for concrete class to do the reporting, for example output to a Hurricane Evacuation file.
	 */
	public interface RealtimeReportExec {
		File doReport(RealtimeModeStatus status, long fromTime, Properties reportProps, WimnetProgressMeter meter) throws Exception;
	}
	/**
	 * Class implements {@code RealtimeReportExec} to do realtime report and write to Hurricane Evacuation File.
	 */
	public class HurrevacReportExec implements RealtimeReportExec {
		@Override
		public File doReport(RealtimeModeStatus status, long fromTime, Properties reportProps, WimnetProgressMeter meter) throws Exception {
			HurricaneIO hio = new HurricaneIO();
			try {
				Reporter reporter = service.getReporter();
				// fromTime is passed as both start and end of the range.
				ReportRequest repreq = ReportRequest.createSiteGroup(status.getReportName(), status.getUser(), status.getSiteGroup(), fromTime, fromTime, null, 0, reportProps, "\r\n");
				ReportCacheItem cache = reporter.report(repreq, -1, meter);
				// Reporter failures come back inside the cache item and are rethrown here.
				if (cache.getResultInfo().getException() != null) {
					throw cache.getResultInfo().getException();
				}
				ReportResult rr = cache.getResultData(0);
				if (!(rr instanceof HurricaneEvacuationReportResult)) {
					// Only a HurricaneEvacuationReportResult can be written; other result types go
					// to cannotReadResult.
					ThrowWimnetException.cannotReadResult(rr, 101);
				}
				HurricaneEvacuationReportResult result = (HurricaneEvacuationReportResult) rr;
				meter.action("writing output", status.getDestinationStr());
				File resultFile = hio.output(result, status.getDestinationDir(), status.append(), UnitFormatter.create(status.getUser()));
				// Optionally update the station group comments using the result data; failures are ignored
				try {
					if (status.shouldUpdateStationGroupComments()) {
						updateStationGroupComments(status.getSiteGroup(), result, status.getUser());
					}
				} catch (Exception ex) {
				}
				return resultFile;
			} catch (Exception ex) {
				// Errors are also logged into the destination directory before being rethrown.
				hio.log(status.getDestinationDir(), "error", null, 0, ex);			// simple way of logging errors
				throw ex;
			}
		}
		private DecimalFormat df0 = new DecimalFormat("0");
		// update the comments on the group membership with the first two values of each result record
		private void updateStationGroupComments(String stationGroupName, HurricaneEvacuationReportResult result, User user) throws Exception {
			PsSiteGroup psSg = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup();
			for (int i = 0; i < result.size(); i++) {
				HurricaneEvacuationReportResultRecord rec = result.getRecord(i);
				// Joins record values 0 and 1 formatted with no decimals, for example "12, 7".
				String txt = rec.toString(0, df0) + ", " + rec.toString(1, df0);
				psSg.setStationRelationshipComment(user, rec.getSiteID(), stationGroupName, txt);
			}
		}
	}
	// ***********************************************************************************************************
	private WimnetServiceImpl service;
	private int topicid;
	private ContentManagementService getCMS() throws Exception {
		return service.getApplication().getServices().getContentManagementService();
	}
	@Override
	public String toString() {
		return "realtimereporter";
	}
}
