/*
 * Builds the site context box as a list of HTML strings and anchor objects for the parent widget
 * to assemble. Both overrides open a table whose rows begin with an orange-dot spacer cell and
 * whose header cell shows message 999 on a gray background. printSiteStart adds the site's id,
 * road and region details and leaves its last cell, row and table open, while printSelect adds a
 * single prompt row and closes its table.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.List;

/**
 * <P>This class contains methods used to generate "chicklet-like"
 * location context.
 */
public class SiteContextWidget extends LocationContextWidget {

  public SiteContextWidget(User user) {
    super(user);
  }

  @Override
  protected void printSiteStart(List<Object> pw, SiteGroup stationGroup, 
      TrafficMonitoringStation site, boolean linkToSite,
        boolean addInlineStyling, PageDescriptor descriptor) throws Exception {

    // Repeated as the first cell of every row.
    String spacer = "<td style=\"background:url('" + WimnetKeys.RES_DIR + "orangedot.gif');\"></td>";

    String title ="<td style=\"background-color:#C0C0C0;\">"
      + "<font size=\"2\"><b>" + LanguageLabel.getMessage(999, user) + "</b></font>";
    // The change-context button joins the title cell only when the descriptor asks for it.
    if (descriptor.changeContext()) {
      title += "&nbsp;&nbsp;" + super.createChangeContextButton(stationGroup, descriptor);
    }
    title += "</td>";

    pw.add("<table style=\"background:url(\'" + WimnetKeys.RES_DIR + "sitecontext-back.png\');\" "
        + "border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
    pw.add("  <tr>");
    pw.add(spacer);
    pw.add(title);
    pw.add("  </tr>");
    pw.add("  <tr>");
    pw.add(spacer);
    pw.add("    <td class=\"locContext\" style=\"white-space: nowrap; " +
        "text-align: left; font-size: 4pt;\">" + "[");
    
    // The client id sits in brackets, as a link to the station view when linkToSite is set,
    // otherwise as plain text.
    if (linkToSite) { 
      HTMLAnchor a = ViewStationHTMLAnchor.viewStation(site, site.getClientID());
      pw.add(a);
    } else {
      pw.add(site.getClientID());
    }
    pw.add("] ");
    
    String r =  site.getRoad(); 
    // Falls back to the posted route number when the road is null.
    if(r == null) {r = site.getPostedRouteNumber();}
    pw.add(LookAndFeelWidget.notNull(r));
    pw.add("    </td>");
    pw.add("  </tr>");
    pw.add("  <tr>");
    pw.add(spacer);
    pw.add("    <td class=\"locContext\" style=\"white-space: nowrap; " +
        "text-align: left; font-size: 1pt;\">");
    pw.add("      <b>" + LanguageLabel.getMessage(166, user) 
      + ":</b> " + LookAndFeelWidget.notNull(site.getPrimaryRegionName()) + " &nbsp;");
    pw.add("      <b>" + LanguageLabel.getMessage(167, user) 
                  + ":</b> " + LookAndFeelWidget.notNull(site.getDescription()) + "&nbsp;");
    // No closing tags follow, so content added later to the list lands inside this cell.
    pw.add("<br />");
  }


  @Override
  protected void printSelect(List<Object> pw, SiteGroup stationGroup,  PageDescriptor descriptor) throws Exception {

    String spacer = "<td style=\"background:url('" + WimnetKeys.RES_DIR + "orangedot.gif');\"></td>";

    String title ="<td style=\"background-color:#C0C0C0;\">"
      + "<font size=\"2\"><b>" + LanguageLabel.getMessage(999, user) + "</b></font>";

    pw.add("<table style=\"background:url(\'" + WimnetKeys.RES_DIR + "sitecontext-back.png\');\" "
        + "border=\"0\" cellspacing=\"0\" cellpadding=\"2\">");
    pw.add("  <tr>");
    pw.add(spacer);
    pw.add(title);
    pw.add("  </tr>");
    pw.add("  <tr>");
    pw.add(spacer);
    pw.add("    <td class=\"locContext\" style=\"font-size: 2pt; font-weight: bold\">");
    // Message 160 is the only body content; unlike printSiteStart, this method closes its table.
    pw.add("      " + LanguageLabel.getMessage(160, user)
        + "&nbsp;");
    pw.add("    </td>");
    pw.add("  </tr>");
    pw.add("</table>");
  }

}
