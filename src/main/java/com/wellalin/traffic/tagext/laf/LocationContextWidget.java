/*
 * Builds the HTML block that shows the current location context at the top of a page: a prompt to
 * pick a site, or the selected site's header table with a change-context button. Every piece is
 * first added to a list of Strings and HTMLObjects, and printList then writes the list to a Writer
 * in order. printContext picks the branch, and both selected branches call printSiteStart and then
 * printSiteEnd, which open and close one table. Whether the user may read stations decides whether
 * the site id becomes a link. The change-context button sends the browser to the IP_JSP page with
 * actionid=changeloc and an optional URL-encoded _sitegroup parameter.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The user given here is used for the station read-access check, for localized labels and for
 * distance units. Subclasses can override getLicense, printSiteStart and printSelect.
 */
public class LocationContextWidget {
	protected final User user;

	public LocationContextWidget(User user) {
		this.user = user;
	}

	/**
	 * Returns direction and lane text, for example "N, 2". The user argument is passed as null
	 * rather than this widget's user.
	 */
	public final String getLocationInfo(LoggingPosition lp) {
		return LocationLabeling.getLaneDirString(lp, getLicense().hasFHWA(),	null);
	}
	
	/**
	 * Fetched from the service on every call rather than cached in a field.
	 */
	protected TrafficServerLicense getLicense() {
		return WimnetWebHelper.getWimnetService().getLicense();
	}

	/**
	 * Renders the given location context to the given Writer, writing out strings and HTMLObjects as HTML.
	 * If nothing is selected and the page descriptor allows it, a button to change the context is shown.
	 */
	public final void printContext(Writer pw, LocationContext lc,PageDescriptor ds) throws Exception {
		// Checked once before any output is built, so the same answer controls the link in
		// whichever branch runs.
		final boolean hasReadAccessToStations = WimnetWebHelper.getWimnetService().getSecurityBroker().hasReadAccess(user, TrafficServerSecuredResource.STATIONS);
		// Output is collected here and only reaches the Writer in printList, so an exception while
		// building writes nothing at all.
		ArrayList<Object> out = new ArrayList<Object>();
		// If nothing is selected and the descriptor refuses context changes, the list stays empty
		// and the writer is only flushed.
		if (!lc.selected()) {
			if (ds.changeContext())
				printSelect(out, lc.getSiteGroup(), ds);
		} else {
			if (lc.singleLocationSelected())
				printLocation(out,lc.getSiteGroup(),lc.getSite(),lc.getLocId(),hasReadAccessToStations,ds);
			else {
				// These defaults remain if the stream lookup throws. If getStreamId succeeds and
				// getStream() then fails, the id is kept and the size stays 0.
				String streamId = null;
				int streamSize = 0;
				try { 
					streamId = lc.getStreamId();
					streamSize = lc.getStream().size();
				} catch (Exception e) {
					// stream details are optional; keep the defaults
				}
					
				printStream(out,lc.getSiteGroup(),lc.getSite(),streamId,
							streamSize,hasReadAccessToStations,ds);
			}
				
		}
		printList(out,pw);
	}
	
	/** Outputs each object of the given list to given Writer */
	private void printList(List<Object> list, Writer pw) throws Exception {
		// Null entries are skipped. This covers escapeHtml(null) and a null return from
		// printField. Non-HTMLObject entries, including the Character added for a space, are
		// written with toString.
		for (Object o: list) {
			if (o!=null) {
				if (o instanceof HTMLObject) 
					HTMLRenderer.render(pw, (HTMLObject)o);
				else
					pw.write(o.toString());
			}
		}
		pw.flush();
	}

	/**
	 * Leaves the bottom-row cell open, so the caller must follow this with printSiteEnd. The
	 * station colour from StatusIcons is used both for the table's left border and for the
	 * background of the top-line link.
	 */
	protected void printSiteStart(List<Object> pw, SiteGroup stationGroup, TrafficMonitoringStation site, boolean linkToSite, boolean addInlineStyling, PageDescriptor descriptor) throws Exception {
        String stationColor = StatusIcons.getCellColorForStation(site);
		if (addInlineStyling) {
            pw.add("<style type=\"text/css\">");
            pw.add(".locContextTable {");
            pw.add("  border-width: 0px;");
            pw.add("  border-collapse: collapse;");
            pw.add("  padding: 0px;");
            pw.add("  border-left: 5px solid " + stationColor + ";");
            pw.add("  margin-bottom: 5px;");
            pw.add("}");
            pw.add(".locContextTopLine {");
            pw.add("  background-color: silver;");
            pw.add("  padding-left: 0px;");
            pw.add("  font-size: 1.8em;");
            pw.add("  text-align: left;");
            pw.add("  white-space: nowrap;");
            pw.add("  border-bottom: 1px solid #505050;");
            pw.add("}");
            pw.add(".locContextTopLine a {");
            pw.add("  text-decoration: none;");
            pw.add("  background-color: " + stationColor + ";");
            pw.add("  padding-left: 6px;");
            pw.add("  padding-right: 8px;");
            // Virtual stations are told apart only by italic link text.
            if (site.isVirtual()) {
                pw.add("  font-style: italic;");
            }
            pw.add("}");
            pw.add(".locContextBottomLine {");
            pw.add("  padding-left: 3px;");
            pw.add("  text-align: left;");
            pw.add("  white-space: nowrap;");
            pw.add("  font-size: 11px;");
            pw.add("  border-bottom: 1px solid #C0C0C0;");
            pw.add("}");
            pw.add("</style>");
		}
        // The id tbLocContext is the one printSite passes to the hoistContent script.
        pw.add("<table class=\"locContextTable\" id=\"tbLocContext\">");
        pw.add("  <tr><td class=\"locContextTopLine\">");
		if (linkToSite) {
			HTMLAnchor a = ViewStationHTMLAnchor.viewStation(site, site.getClientID());
			pw.add(a);
		} else {
			// Not linked
			pw.add(escapeHtml(site.getClientID()));
		}
		// A non-null logger site id is shown in brackets after the client id, for example " [17]".
		if (site.getLoggerSiteId()!=null) pw.add(" [" + escapeHtml(String.valueOf(site.getLoggerSiteId())) + "]");
		pw.add(' ');
		// Prefers a non-empty posted route number. Otherwise it falls back to the road, passed
		// through notNull.
		if (site.getPostedRouteNumber() != null && site.getPostedRouteNumber().length() > 0)
			pw.add(escapeHtml(site.getPostedRouteNumber()));
		else
			pw.add(escapeHtml(LookAndFeelWidget.notNull(site.getRoad())));

		// Unlike printContext, this path accepts a null descriptor and then shows no button.
		if (descriptor != null && descriptor.changeContext())
		{
			pw.add(" &nbsp;&nbsp;");
			HTMLInputButton i = createChangeContextButton(stationGroup, descriptor);
			pw.add(i);
		}
		
		// The GIS control needs both the GIS license and the widget's showSite capability.
		// selectSite writes through a PrintWriter facade that appends to this same list, so its
		// markup stays in sequence.
		if (getLicense().hasGIS())
		{
			GISWidget gis = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getGISWidget();
			if (gis.capabilities().showSite)
			{
				pw.add("&nbsp;&nbsp;");
				gis.selectSite(site, null, null, user, new PrintWriterStringFacade(pw));
			}
		}
		
		pw.add("    </td>");
		pw.add("  </tr>");
        pw.add("  <tr>");
        pw.add("    <td class=\"locContextBottomLine\">");
        // The region label is added as given. Only the value is HTML-escaped.
        String pr = printField(SiteHTMLListWidget.getPrimaryRegionLevelName(user), site.getPrimaryRegionName());
        pw.add(pr);
        printField(pw, 1314, site.getCity());
        printField(pw, 167, site.getDescription());
        // Shown only for positive values. The value is scaled by 1000 before formatting, so 2.5 is
        // passed to the formatter as 2500.
        if (site.getLRSDFO() > 0D) {
            UnitFormatter uf = UnitFormatter.create(user);
            String dist = uf.formatMajorDistance(site.getLRSDFO() * 1000D, 3) + " " + uf.getMajorDistanceUnits();
            printField(pw, 1273, dist);
        }
        pw.add("<br />");
	}
	
	/**
	 * Produces the same output as printLocation. The stream id and size are accepted but do not
	 * change the markup.
	 */
	private void printStream(List<Object> pw, SiteGroup stationGroup, TrafficMonitoringStation site, String streamid, int streamSize, boolean linkToSite, PageDescriptor descriptor) throws Exception {
		printSiteStart(pw, stationGroup, site, linkToSite, true, descriptor);
		printSiteEnd(pw);
	}
	
	public final void printLocation(List<Object> pw, SiteGroup stationGroup, TrafficMonitoringStation site, int locid, boolean linkToSite, PageDescriptor descriptor) throws Exception {
		printSiteStart(pw, stationGroup, site, linkToSite, true, descriptor);
		printSiteEnd(pw);
	}
	
	private void printField(List<Object> pw, int messid, String value) throws Exception {
		pw.add(printField(LanguageLabel.getMessage(messid, user), value));
	}
	
	/**
	 * Builds "<b>label:</b> value&nbsp;". For example, label "City" and value "A&B" give
	 * "<b>City:</b> A&amp;B&nbsp;". A null value leaves just the bold label.
	 */
	private String printField(String label, String value) throws Exception {
		StringBuilder result = new StringBuilder("<b>");
		result.append(label); result.append(":</b> ");
		if (value != null)
			result.append(escapeHtml(value));
		result.append("&nbsp;");
		return result.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b". Null
	 * comes back as null.
	 */
	private static String escapeHtml(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public final void printSite(Writer jsp, SiteGroup stationGroup, TrafficMonitoringStation site, boolean linkToSite, boolean addInlineStyling, PageDescriptor descriptor) throws Exception {
		ArrayList<Object> list = new ArrayList<Object>();
		printSite(list, stationGroup, site, linkToSite, addInlineStyling, descriptor);
		printList(list, jsp);
	}

	/**
	 * A null site writes nothing. Otherwise, after the table is closed, a script calls
	 * hoistContent with the table's id.
	 */
	public final void printSite(List<Object> pw, SiteGroup stationGroup, TrafficMonitoringStation site, boolean linkToSite, boolean addInlineStyling, PageDescriptor descriptor) throws Exception {
		if (site == null)
			return;
		printSiteStart(pw, stationGroup, site, linkToSite, addInlineStyling, descriptor);
		printSiteEnd(pw);
        pw.add("<script>hoistContent('tbLocContext');</script>");            
    }

	/**
	 * Closes the cell, row and table that printSiteStart opened.
	 */
	private void printSiteEnd(List<Object> pw) throws Exception {
		pw.add("    </td>");
		pw.add("  </tr>");
		pw.add("</table>");
	}

	protected void printSelect(List<Object> pw, SiteGroup stationGroup, PageDescriptor descriptor) throws Exception {
		pw.add("<table border=\"0\" cellspacing=\"0\" cellpadding=\"2\">");
		pw.add("  <tr>");
		pw.add("    <td style=\"font-size: 12px; font-weight: bold\">");
		pw.add(LanguageLabel.getMessage(160, user ) + "&nbsp;");
		pw.add("      ");
			
		pw.add(createChangeContextButton(stationGroup, descriptor));

		pw.add("    </td>");
		pw.add("  </tr>");
		pw.add("</table>");
	}

	/**
	 * The onclick always carries actionid=changeloc and the page's action id. A given group adds
	 * its own name. With no group, the page's default kind picks a configured group for WIM,
	 * permanent or review. A null or other kind adds no _sitegroup.
	 */
	protected final HTMLInputButton createChangeContextButton(SiteGroup stationGroup,
			PageDescriptor descriptor) {
		PageDescriptor.DefaultStationGroupContext pageGroup = descriptor.getDefaultStationGroupContext();
		StringBuilder href = new StringBuilder(WimnetKeys.IP_JSP);
		href.append("?actionid=changeloc&viewpage="+descriptor.getActionID());
		if (stationGroup == null) {
			// A null page group adds no parameter, and the empty block exists only to avoid
			// switching on null.
			if (pageGroup==null) {}
			else switch (pageGroup) {
			case sg_wim:
				String group = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_WIM();
				addParam(href, "_sitegroup", group);
				break;
			case sg_perm:
				group = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Permanent();
				addParam(href, "_sitegroup", group);
				break;
            case sg_review:
                group = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Review();
                addParam(href, "_sitegroup", group);
                break;
			default:
				break;
			}
		} else {
			// Group names are URL-encoded by addParam, so '&' or '=' in a name stay part of the value.
			addParam(href, "_sitegroup", stationGroup.getName());
		}
				
		// The URL is placed inside single quotes in a JavaScript string; parameter values are
		// URL-encoded, so they contain no quote.
		HTMLInputButton i = HTMLInput.newButton(LanguageLabel.getMessage(465, user), "window.location='"+href.toString()+"'" );
		// Compact styling with zero padding and margin; the tooltip text is localized message 122.
		i.setSimpleStyle("Arial", 9, "#101010", "white");
		i.getButtonStyle().getBoxStyle().setPadding(0);
		i.getButtonStyle().getBoxStyle().setMargin(0);
		i.setTitle(LanguageLabel.getMessage(122, user));
		return i;
	}

	/**
	 * A null value omits the whole parameter. The value is URL-encoded, so "North 1" is appended
	 * as "&_sitegroup=North+1".
	 */
	private void addParam(StringBuilder result, String name, String value) {
		if (value == null)
			return;
		result.append('&');
		result.append(name);
		result.append('=');
		try {
			result.append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported in Java, so this wrapper is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A PrintWriter that sends write(String) calls into the output list. print(String) also lands
	 * there, because PrintWriter.print calls write(String). println() does nothing, so no line
	 * separators are added.
	 */
	static class PrintWriterStringFacade extends PrintWriter  {

		private List<Object> lines;

		public PrintWriterStringFacade(List<Object> lines) {
			// The byte buffer only satisfies the PrintWriter constructor and is never read.
			super(new ByteArrayOutputStream());
			this.lines = lines;
		}

		@Override public void println() {
			
		}
		
		@Override public void write(String data) {
			lines.add(data);
		}

	}

}
