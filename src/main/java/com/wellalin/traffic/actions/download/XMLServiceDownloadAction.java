package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.ixnovia.io.StringTool;
import com.wellalin.traffic.ActivityEvent;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * The actions of the XML service ("connapi") that are answered directly, without a report: the
 * caller's <code>actionid</code> is matched, ignoring case, against {@link #getId()}.
 * <p>
 * Each action writes its elements inside the <code>&lt;wellalin&gt;</code> element that
 * {@link XMLServiceDownload} opens, except <code>activitymonitor</code>, which the download
 * answers on its own before any report envelope is written.
 */
public enum XMLServiceDownloadAction {

	/**
	 * The progress of running work. With a <code>_crid</code> parameter only the meter started for
	 * that caller request is given (an empty element when it is not, or no longer, running);
	 * without it every visible meter of the asking user is listed.
	 */
	activitymonitor("activitymonitor") {
		@Override
		public void print(BIASServletRequestWrapper request, User user, XMLServiceDownload.QuickReportResources qr, PrintWriter out,
			WimnetProgressMeter meter) throws Exception {
			WimnetServiceImpl service = qr.service;
			// Without a request (inside report headers) there is no _crid and every visible meter
			// is listed.
			String crid = request != null ? request.getParameter("_crid") : null;

			out.println("<activitymonitor>");
			// An empty _crid is treated as no _crid.
			if (crid != null && crid.length() > 0) {
				// the monitor's own look-up fails on meters started without a caller request id
				Iterator<WimnetProgressMeter> it = service.getMonitor().iterator();
				while (it.hasNext()) {
					WimnetProgressMeter m = it.next();
					// as below, only the asking user's own work (or, for the anonymous caller, the unowned work)
					if (crid.equals(m.getCallerRequestId()) && (user == null ? m.getUser() == null : user.equals(m.getUser()))) {
						printMeter(m, qr, out);
						// At most one meter is printed, the first that matches.
						break;
					}
				}
			} else {
				Iterator<WimnetProgressMeter> it = service.getMonitor().iterator();
				while (it.hasNext()) {
					WimnetProgressMeter m = it.next();
					// Hidden meters are left out only from the list; a meter asked for by _crid is
					// given even if hidden.
					if (!m.visible())
						continue;
					// a user only sees its own work; the anonymous caller sees the unowned work
					if (user == null ? m.getUser() != null : !user.equals(m.getUser()))
						continue;
					printMeter(m, qr, out);
				}
			}
			out.println("</activitymonitor>");
			// Flushed so the answer reaches the caller while the download is still open.
			out.flush();
		}
	},

	/** The name and versions of the server and of this XML service. */
	version("version") {
		@Override
		public void print(BIASServletRequestWrapper request, User user, XMLServiceDownload.QuickReportResources qr, PrintWriter out,
			WimnetProgressMeter meter) throws Exception {
			WimnetServiceImpl service = qr.service;
			out.println("<service>");
			qr.printNameValue(out, "name", "Wellalin Traffic Server");
			qr.printNameValue(out, "version", service.getVersion());
			qr.printNameValue(out, "build", service.getBuild());
			qr.printNameValue(out, "apiversion", XMLServiceDownload.VERSION);
			qr.printNameValue(out, "time", System.currentTimeMillis());
			if (user != null)
				qr.printNameValue(out, "user", escape(user.getName()));
			out.println("</service>");
			out.flush();
		}
	};

	private final String id;

	/**
	 * The id is matched without case against the caller's actionid.
	 */
	private XMLServiceDownloadAction(String id) {
		this.id = id;
	}

	/** The <code>actionid</code> that selects this action. */
	public String getId() {
		return id;
	}

	/**
	 * Writes the answer of this action. The request and the meter may be null (the version is
	 * also written inside report headers, where there is neither).
	 */
	public abstract void print(BIASServletRequestWrapper request, User user, XMLServiceDownload.QuickReportResources qr, PrintWriter out,
		WimnetProgressMeter meter) throws Exception;

	private static void printMeter(WimnetProgressMeter m, XMLServiceDownload.QuickReportResources qr, PrintWriter out) throws Exception {
		out.println("<activity>");
		qr.printNameValue(out, "id", m.getId());
		if (m.getCallerRequestId() != null)
			qr.printNameValue(out, "crid", escape(m.getCallerRequestId()));
		if (m.getUser() != null)
			qr.printNameValue(out, "user", escape(m.getUser().getName()));
		// String.valueOf writes "null" for a meter without an owner.
		qr.printNameValue(out, "owner", escape(String.valueOf(m.getOwner())));
		qr.printNameValue(out, "started", m.getStart());
		qr.printNameValue(out, "duration", m.getDuration());
		qr.printNameValue(out, "percent", m.getPercentComplete());
		qr.printNameValue(out, "progress", m.getProgress());
		qr.printNameValue(out, "target", m.getProgressTarget());
		qr.printNameValue(out, "errors", m.getErrors());
		if (m.getLastAction() != null)
			qr.printNameValue(out, "lastaction", escape(m.getLastAction()));
		Iterator<ActivityEvent> events = m.events();
		while (events.hasNext()) {
			ActivityEvent e = events.next();
			out.println("<event>");
			qr.printNameValue(out, "action", escape(e.action));
			qr.printNameValue(out, "parameter", escape(e.parameter));
			qr.printNameValue(out, "duration", e.getDuration());
			out.println("</event>");
		}
		out.println("</activity>");
	}

	private static String escape(String s) {
		// Null becomes an empty value, so no element is written with a null text.
		return s == null ? "" : StringTool.toXML(s);
	}
}
