/*
 * Handles a form login and picks the page to go to next. execLogin reads the username, password
 * and next-action parameters from the wrapped request and logs in through the service's security
 * broker with the client IP and session. It then builds a redirect query from the user's
 * landing-screen preference. printDebug writes every request parameter and header as escaped HTML.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.tagext.ConvertWriter;

import solvedex.servlet.HttpRequestUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;

/**
 * Utility class holding common logic for application login.
 * Mainly useful for simplifying redirection.
 */
public class LoginActionLogic
{
	/**
	 * Supplies the security broker and the configuration that holds the default station groups.
	 */
	final WimnetServiceImpl service;
	public final HttpServletRequest request;
	public final BIASServletRequestWrapper biasReq;

	public LoginActionLogic(WimnetServiceImpl wimnetService, HttpServletRequest request)
	throws Exception
	{
		this.service = wimnetService;
		this.request = request;
		// The wrapper is fetched once here and supplies the login form parameters.
		biasReq = WimnetWebHelper.getRequest(request);
	}

	/**
	 * Runs login task, returns the next page that should be shown.
	 * @return URL string of the user's landing screen if login succesful, otherwise
	 * the URL built from the requested next action.
	 * @throws Exception
	 */
	public String execLogin() throws Exception
	{
		String _username = biasReq.getParameter("_username");
		String _password = biasReq.getParameter("_password");
		// Built before the login so it is the result when login fails. If "_nexturl" is absent,
		// string concatenation yields "?actionid=null".
		String nextUrl = "?actionid=" + biasReq.getParameter("_nexturl");
		User user = service.getSecurityBroker().login(_username, _password, HttpRequestUtils.getIPAddress(request), request.getSession());

		// A null user leaves nextUrl as the requested action.
		if (user != null)
		{
			UserPreferences prefs = WimnetWebHelper.getUserPrefs(user);
			UserPreferences.LandingScreen s = prefs.getLandingScreenEnum();
			switch (s)
			{
				case wim:
				{
					String wimGroup = service.getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_WIM();
					// In each case below, if no group is configured the requested next action is
					// kept.
					if (wimGroup != null)
						nextUrl = ViewStationHTMLAnchor.stationList(wimGroup, null).getHref();
					break;
				}

				case sites2:
				{
					String permGroup = service.getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Permanent();
					if (permGroup != null)
						nextUrl = ViewStationHTMLAnchor.stationList(permGroup, null).getHref();
					break;
				}

				case datacoverage:
				{
					String permGroup = service.getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Permanent();
					String timeFilter = service.getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_VOL();
					if (permGroup != null)
						nextUrl = ViewStationHTMLAnchor.viewDataCoverageReport(permGroup, timeFilter, TimeUtils.currentYear(), TimeUtils.currentMonth(), -1, 0, null).getHref();
					break;
				}
				
				default:
					// Other landing screens go to their action id, or keep the requested action
					// when that id is null.
					if (s.getActionId() != null)
						nextUrl = "?actionid=" + s.getActionId();
					break;
			}
		}
		
		return nextUrl;
	}

	public static void printDebug(Writer writer, HttpServletRequest req) throws Exception
	{
		PrintWriter out = ConvertWriter.toPW(writer);
		out.println("<h1>Request Contents</h1>");
		out.println("<h2>URL Post &amp; Get Parameters</h2>");

		Enumeration<String> paramNames = req.getParameterNames();
		while (paramNames.hasMoreElements())
		{
			String name = paramNames.nextElement();
			String value = req.getParameter(name);
			// getParameter returns only the first value of a repeated parameter.
			out.println(escapeHtml(name) + " = " + escapeHtml(value) + "<br />");
		}

		out.println("<h2>HTTP Headers</h2>");
		paramNames = req.getHeaderNames();
		while (paramNames.hasMoreElements())
		{
			String headerName = paramNames.nextElement();
			// Headers can repeat, so every value of each header is printed on its own line.
			Enumeration<String> headerValues = req.getHeaders(headerName);
			while (headerValues.hasMoreElements())
			{
				String value = headerValues.nextElement();
				out.println(escapeHtml(headerName) + " = " + escapeHtml(value) + "<br />");
			}
		}
	}

	/**
	 * Escapes request text before it is written into the page.
	 */
	private static String escapeHtml(String text)
	{
		// A null value passes through and prints as "null" once it is concatenated.
		if (text == null)
			return null;
		// "&" is replaced first so that the entities added next are not escaped again. For
		// example, "<a&b>" becomes "&lt;a&amp;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
