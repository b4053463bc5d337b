/*
 * Renders the results of one report template as an HTML table, with one body row per result and
 * columns switched on or off by a shared options object. print first collects a script block and a
 * commented heading. It then fills header and body rows while stepping a running column index
 * through the same option checks. Finally it writes the script, hidden fields, table and hidden
 * forms to the writer. Buttons in the table call the emitted JavaScript functions, which fill and
 * submit the hidden forms written after the table. Options are meant to be set through getOptions
 * before print runs.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.templates.Template;
import com.wellalin.traffic.templates.TemplateResult;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ReportTemplateResultDisplay
{
  /**
   * Template whose results are listed; its key, report id, heading, version and definition feed
   * the page and its forms.
   */
  private final Template def;
  /**
   * Used to build the show-details action id; falls back to the template's report id when the
   * screens lookup returns null.
   */
  private String pageName;

  /**
   * Each action string, when non-null, both enables its column and is posted as the action id of
   * the matching hidden form.
   */
  public static class ReportTemplateResultDisplayOptions extends WidgetOptions
  {
    public String titleBar;
    public String previewAction;
    public String publishAction;
    public String deleteAction;
    public String packageAction;
    /**
     * Unlike the other actions this is private, but print reads it directly; its value is used as
     * the JavaScript function name the Log button calls with the result id.
     */
    private String logFileAction;
    public String nextUrlAfterDeleteOrPackage;

    public boolean canPreview()
    {
      return previewAction != null;
    }

    public boolean canPublish()
    {
      return publishAction != null;
    }

    public boolean canDelete()
    {
      return deleteAction != null;
    }

    public boolean canPackage()
    {
      return packageAction != null;
    }

    public boolean canDownloadLogFile()
    {
      return logFileAction != null;
    }

    public boolean showDescription = true;
    public boolean showSize = true;
    public boolean showErrors = true;
    public boolean canDownload = false;
    public boolean showCommencement = false;
    public boolean showDuration = false;
    public boolean showDisplay = false;
    public boolean showStatus = true;

    /**
     * Captured once at construction; setDisplay ignores its display argument unless this is true,
     * so showDisplay then keeps its default of false.
     */
    private final boolean licensedForTemplateReporting;

    public ReportTemplateResultDisplayOptions(User user, boolean hasTemplateReporting)
    {
      super(user);
      licensedForTemplateReporting = hasTemplateReporting;
    }

    /**
     * The title bar comes from a message id rather than literal text; every other argument maps
     * straight onto one flag.
     */
    public void setDisplay(int titleBarId,
      boolean description,
      boolean numResults,
      boolean numErrors,
      boolean commencement,
      boolean duration,
      boolean download,
      boolean display,
      boolean status)
    {
      this.titleBar = LanguageLabel.getMessage(titleBarId, null);
      this.showDescription = description;
      this.showSize = numResults;
      this.showErrors = numErrors;
      this.showCommencement = commencement;
      this.showDuration = duration;
      this.canDownload = download;
      if (licensedForTemplateReporting) this.showDisplay = display;
      this.showStatus = status;
    }

    public void setLinkInfo(String previewAction,
      String publishAction,
      String deleteAction,
      String nextUrlAfterDeleteOrPackage,
      String packageAction,
      String logFileAction)
    {
      this.previewAction = previewAction;
      this.publishAction = publishAction;
      this.deleteAction = deleteAction;
      this.nextUrlAfterDeleteOrPackage = nextUrlAfterDeleteOrPackage;
      this.packageAction = packageAction;
      this.logFileAction = logFileAction;
    }

    /**
     * Counts the enabled columns to size the table, so it must test the same flags as print's
     * header and row code. Example: the defaults alone (description, size, errors, status) with no
     * actions set give 4.
     */
    public int numberOfFields()
    {
      int result = 0;
      if (canPackage()) result++;
      if (showDescription) result++;
      if (showSize) result++;
      if (showErrors) result++;
      if (showCommencement) result++;
      if (showStatus) result++;
      if (showDuration) result++;
      if (canDownload) result++;
      if (canPreview()) result++;
      if (canDelete()) result++;
      if (canPublish()) result++;
      if (canDownloadLogFile()) result++;
      if (showDisplay) result++;
      return result;
    }

  }

  /**
   * Created in the constructor and changed by callers through getOptions before print.
   */
  private final ReportTemplateResultDisplayOptions options;

  /**
   * def must be non-null; the service supplies the license check and the page registered for the
   * template's report id.
   */
  public ReportTemplateResultDisplay(User user, Template def)
  {
    this.def = def;
    WimnetServiceImpl svc = WimnetWebHelper.getWimnetService();
    this.options = new ReportTemplateResultDisplayOptions(user,svc.getLicense().hasTemplateReports());
    this.pageName = svc.getScreens().getPageToDisplayReportTemplate(def.getReportId());
    if (this.pageName == null) this.pageName = def.getReportId();
  }

  public ReportTemplateResultDisplayOptions getOptions() { return options; }

  /**
   * Builds the table and returns it whether or not it is written; with a null writer nothing is
   * output, including the script, hidden fields and forms.
   */
  public HTMLTable print(Writer out) throws Exception
  {
    // Hidden inputs named by result id and holding the site-group description; packageAll looks
    // these up by name to find each checkbox's site group.
    List<HTMLInput> hiddenFields = new ArrayList<>();
    List<String> topLines = new ArrayList<>();
    printPublishJavascript(topLines);

    // Heading, version and definition are escaped and wrapped in an HTML comment. A null
    // definition adds a null entry, which printLines skips.
    topLines.add("<!-- ");
      topLines.add(escapeHtml(def.getHeading() + " (" + def.getVersion() + ")"));
      topLines.add(def.getDefinition() != null ? escapeHtml(def.getDefinition()) : null);
    topLines.add(" -->");

    HTMLTable table = new HTMLTable(1,0,0,options.numberOfFields());
      if (options.titleBar != null)
        table.setCaption(options.titleBar);

      HTMLTableRow row = table.getHeaderRow(0);

      // col is the next cell index. Each flag that owns a column advances it in the same order as
      // numberOfFields, so headers and values stay in line; the package, preview, delete, publish
      // and log columns get no header text but still take their slot.
      int col = 0;
      if (options.canPackage()) col++;
      if (options.showDescription) printCell(row.getCell(col++), options.getMessage(217));
      if (options.showSize) printCell(row.getCell(col++), options.getMessage(495));
      if (options.showErrors) printCell(row.getCell(col++), options.getMessage(496));
      if (options.showCommencement) printCell(row.getCell(col++), options.getMessage(1079));
      if (options.showStatus) printCell(row.getCell(col++), options.getMessage(228));
      if (options.showDuration) printCell(row.getCell(col++), options.getMessage(1078));
      if (options.canDownload) printCell(row.getCell(col++), options.getMessage(762));
      if (options.canPreview()) col++;
      if (options.canDelete()) col++;
      if (options.canPublish()) col++;
      if (options.canDownloadLogFile()) col++;
      if (options.showDisplay) printCell(row.getCell(col++), options.getMessage(497));

      // Ids are copied into a list and sorted as plain strings, so "10" comes before "9".
      Iterator<String> results = sort(def.getResultIds());
      while (results.hasNext())
      {
        TemplateResult tr = def.getResult(results.next());
        col = 0;
        row = table.addBodyRow();
        // Completed results get every enabled cell; the others show only the status and, when not
        // yet started, a delete button.
        if (tr.hasCompleted())
        {
          if (options.canPackage())
          {
            hiddenFields.add(printHiddenField(tr.getId(),tr.getSiteGroup().getDescription()));
            printCheckBox(row.getCell(col++), "topackage", tr.getId());
          }
          if (options.showDescription)
          {
            String desc = tr.getDescription();
            // Example: year 2021, dateDesc "Q1" and description "Sales" give "Q1 2021 Sales"; a
            // year of 0 and a null dateDesc leave the description as it is.
            if (tr.year != 0) desc = tr.year + " " + desc;
            if (tr.dateDesc != null) desc = tr.dateDesc + " " + desc;
            printCell(row.getCell(col++), desc);
          }
          if (options.showSize) printCell(row.getCell(col++), tr.size());
          if (options.showErrors) printCell(row.getCell(col++), tr.numberOfErrors());
          if (options.showCommencement) printCell(row.getCell(col++), TimeUtils.formatDateTime(tr.timeStarted()));
          if (options.showStatus) printCell(row.getCell(col++), getStatusLabel(tr.hasCompleted()));
          // Milliseconds are turned into whole minutes by truncation, so 150000 becomes 2.
          if (options.showDuration) printCell(row.getCell(col++), (int)(tr.timeToExecute() / 60000.0));
          if (options.canDownload) {
              HTMLTableCell cell = row.getCell(col++);
              cell.getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
              printCell(cell, getDownloadLink(def.getKey(), tr.getId()));
          }
          if (options.canPreview()) {

              printCell(row.getCell(col++), getPreviewLink(tr.getId(), options.getMessage(497)));
          }
          if (options.canDelete()) {
              // The result id is placed inside a JavaScript call to deleteResult, which the script
              // block defines only when canDelete is true.
              printCell(row.getCell(col++), HTMLInput.newButton(options.getMessage(282), "deleteResult('" + tr.getId() + "')"));
          }
          if (options.canPublish()) {
              printCell(row.getCell(col++), HTMLInput.newButton(options.getMessage(1077), "publishResult('" + tr.getId() + "')"));
          }
          if (options.canDownloadLogFile()) {
              // The label is fixed text rather than a message, and the onclick is the
              // logFileAction value applied to the id.
              printCell(row.getCell(col++), HTMLInput.newButton("Log", options.logFileAction + "('" + tr.getId() + "')"));
          }

          if (options.showDisplay)
            printCell(row.getCell(col++),printShowDetails(tr));
        }
        else
        {
          // Unused columns are skipped by advancing col without content, so the status lands in
          // the same column as in completed rows.
          if (options.showDescription) col++;
          if (options.showSize) col++;
          if (options.showErrors) col++;
          if (options.showCommencement) col++;
          if (options.showStatus) printCell(row.getCell(col++), getStatusLabel(tr.hasCompleted()));
          if (options.showDuration) col++;
          if (options.canDownload) col++;
          if (options.canPreview()) col++;
          if (options.canDelete())
          {
            // Delete is offered only for results that have not started; col advances outside the
            // check so later cells keep their positions.
            if (!tr.hasStarted())
              printCell(row.getCell(col), HTMLInput.newButton(options.getMessage(282),"deleteResult('" + tr.getId() + "')"));
            col++;
          }
          if (options.canPublish()) col++;
          if (options.showDisplay) col++;
        }
      }
      if (options.canPackage())
      {
        row = table.addFooterRow();
        // The footer holds one spanning button that triggers packageAll for the checked boxes.
        row.setColSpan(HTMLInput.newButton("package", "packageAll(document.all.topackage)"));
      }
    StatusIcons.applyTableStyling(table,true);

    // Output order is the script and comment, the hidden site-group fields, the table, then the
    // forms.
    if (out != null)
    {
      printLines(topLines,out);
      HTMLRenderer.render(out,hiddenFields);
      HTMLRenderer.render(out, table);
      List<String> bottomLines = new ArrayList<>();
      // Passing true sets the publish form's overwrite field to "true".
      printHiddenForms(bottomLines, true);
      printLines(bottomLines, out);
    }
    return table;
  }

  private void printLines(List<String> lines, Writer out) throws Exception
  {
    // Wraps the writer only when it is not already a PrintWriter; null entries in the list are
    // skipped.
    PrintWriter pw = out instanceof PrintWriter ? (PrintWriter)out : new PrintWriter(out);
    for (String s : lines)
    {
      if (s != null) pw.println(s);
    }
  }
  private HTMLInput printHiddenField(String name, String value) throws Exception
  {
    return HTMLInput.newHidden(name, value);
  }
  /**
   * Builds the markup by hand; a null value gives an empty value attribute, anything else goes
   * through String.valueOf and escapeHtml, so a Boolean true becomes "true".
   */
  private String printHiddenInput(String name, Object value)
  {
    return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + (value != null ? escapeHtml(String.valueOf(value)) : "") + "\" />";
  }
  /**
   * Replaces the five markup-significant characters with entities; s must not be null. Example:
   * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml(String s)
  {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  private void printCheckBox(HTMLTableCell out, String checkboxgroup, String id)
    throws Exception
  {
    HTMLInput cb = HTMLInput.newCheckbox(checkboxgroup, id, false);
    out.setValue(cb);
  }

  private void printCell(HTMLTableCell out, Object value)
    throws Exception
  {
    out.setValue(value);
  }

  /**
   * publishResult and showDetails are always emitted; packageAll and deleteResult only when their
   * actions are set. The function and form names must match those in printHiddenForms.
   */
  private void printPublishJavascript(List<String> out)
      throws Exception
    {
      out.add("<script type=\"text/javascript\">");
      out.add("  function publishResult(id) {");
      out.add("    if (!confirm(\"" + options.getMessage(265) + "?\"))");
      out.add("      return;");
      out.add("    document.fmPublishTemplate.templateresult.value = id;");
      out.add("    document.fmPublishTemplate.submit();");
      out.add("  }");

      if (options.canPackage())
      {
        out.add("");
        out.add("  function packageAll(field) {");
        out.add("    var results = \"\";");
        out.add("    var boxes = document.all.topackage;");
        out.add("    var sgname;");
        out.add("    var nameSet = false;");
        // An undefined length means the page has a single checkbox rather than a collection,
        // handled in the else branch.
        out.add("    if (boxes.length != undefined) {");
        out.add("      for (i = 0; i < boxes.length; i++) {");
        out.add("        var tempsg = document.getElementsByName(boxes[i].value)[0].value;");
        out.add("        if (i == 0) {sgname = tempsg;}");
        out.add("        else {");
        // Site groups are compared across all boxes, checked or not; the first mismatch prompts
        // once for a package name, which then replaces the site-group value sent.
        out.add("          if (tempsg != sgname && !nameSet) { //Adding multiple station groups? Then create a new package!");
        out.add("            sgname = prompt(\"Enter a name for this package.\", \"\");");
        out.add("            nameSet = true;");
        out.add("          }");
        out.add("        }");
        out.add("        if (boxes[i].checked == true) {");
        // Ids are joined with a trailing comma, for example "a,b,".
        out.add("          results += boxes[i].value + \",\";");
        out.add("        }");
        out.add("      }");
        out.add("    } else if(boxes.checked) {");
        out.add("      results += boxes.value + \",\";");
        out.add("      sgname = document.getElementsByName(boxes.value)[0].value;");
        out.add("    }");
        out.add("    document.fmPackageResult._sitegroup.value = sgname;");
        out.add("    document.fmPackageResult.reportids.value = results;");
        out.add("    document.fmPackageResult.submit();");
        out.add("  }");
      }

      if (options.canDelete())
      {
        out.add("");
        out.add("  function deleteResult(id) {");
        out.add("    if (!confirm(\"" + options.getMessage(296) + "?\"))");
        out.add("      return;");
        out.add("    document.fmDeleteResult.resultid.value = id;");
        out.add("    document.fmDeleteResult.submit();");
        out.add("  }");
      }
      // Reads the select whose id is siteid_ plus the result id, as built by printShowDetails, and
      // splits its "siteid|itemid" value into the two form fields.
      out.add("  function showDetails(templateresultid) {");
      out.add("    let siteid_templateresultitemid = document.getElementById('siteid_' + templateresultid).value.split('|');");
      out.add("    document.fmShowResult.templateresult.value = templateresultid;");
      out.add("    document.fmShowResult._siteid.value = siteid_templateresultitemid[0];");
      out.add("    document.fmShowResult.templateresultitem.value = siteid_templateresultitemid[1];");
      out.add("    document.fmShowResult.submit();");
      out.add("  }");
      out.add("</script>");
  }

  /**
   * Four forms that the script functions fill and submit; each field left null here is set
   * client-side before submit.
   */
  private void printHiddenForms(List<String> out, boolean overwritePubs)
    throws Exception
  {
    out.add("<form name=\"fmPublishTemplate\" action=\"" + WimnetKeys.OPERATION_JSP + "\" method=\"post\">");
    out.add(printHiddenInput("actionid", options.publishAction));
    out.add(printHiddenInput("templateresult", null));
    out.add(printHiddenInput("overwrite", overwritePubs));
    out.add("</form>");

    out.add("<form name=\"fmDeleteResult\" action=\"" + WimnetKeys.OPERATION_JSP + "\" enctype=\"multipart/form-data\" method=\"post\">");
    out.add(printHiddenInput("actionid", options.deleteAction));
    out.add(printHiddenInput("macroid", def.getKey()));
    out.add(printHiddenInput("resultid", null));
    if (options.nextUrlAfterDeleteOrPackage != null)
      out.add(printHiddenInput("nexturl", options.nextUrlAfterDeleteOrPackage));
    out.add("</form>");

    out.add("<form name=\"fmPackageResult\" action=\"" + WimnetKeys.OPERATION_JSP + "\" method=\"post\">");
    out.add(printHiddenInput("actionid", options.packageAction));
    out.add(printHiddenInput("macroid", def.getKey()));
    out.add(printHiddenInput("reportids", null));
    if (options.nextUrlAfterDeleteOrPackage != null)
      out.add(printHiddenInput("nexturl", options.nextUrlAfterDeleteOrPackage));
    out.add(printHiddenInput("_sitegroup", null));
    out.add("</form>");

    out.add("<form name=\"fmShowResult\" action=\"" + WimnetKeys.IP_JSP + "\" method=\"get\">");
    // Example: page name "traffic" gives the action id "report_traffic_out".
    out.add(printHiddenInput("actionid", "report_" + pageName + "_out"));
    out.add(printHiddenInput("source", "template"));
    out.add(printHiddenInput("templatekey", def.getKey()));
    out.add(printHiddenInput("templateresult",null));
    out.add(printHiddenInput("templateresultitem", null));
    out.add(printHiddenInput("_siteid",null));
    out.add(printHiddenInput("_updatecontext", "true"));
    out.add("</form>");
  }

  private HTMLAnchor getDownloadLink(String key, String id)
  {
    return new HTMLAnchor(
      ViewStationHTMLAnchor.downloadTemplateResult(key, id),
      StatusIcons.getDownloadIcon(this.options.user,-1));
  }

  private HTMLAnchor getPreviewLink(String resultId, String label)
  {
    return new HTMLAnchor("?actionid=" + options.previewAction + "&result=" + resultId, label);
  }

  private String getStatusLabel(boolean completed)
  {
    return (completed ? options.getMessage(506) : options.getMessage(1075));
  }


  /**
   * Builds a station select and a button for one result. Option values are "siteid|itemid" with
   * the station id as label, then sorted. Any item whose request lookup throws is left out without
   * notice.
   */
  private HTMLObjectList printShowDetails(TemplateResult result) throws Exception
  {
    HTMLObjectList list = new HTMLObjectList();
    HTMLSelect templateresultitem = new HTMLSelect();
    templateresultitem.setId("siteid_" + result.getId());
    templateresultitem.setTitle("Choose a Station ID");

    Iterator<String> it = result.getItemIds();
    while(it.hasNext())
    {
      String resultitemid = it.next();
      ReportCacheItem item = result.getItem(resultitemid);
      try {
        String stationID = item.getRequest().getStationId();
        int siteid = item.getRequest().getSiteId();
        // Example: site 12 and item "r7" give the value "12|r7", which showDetails splits back
        // apart.
        templateresultitem.addItem(siteid + "|" + resultitemid, stationID, false);
      }
      catch(Exception e) {

      }
    }
    templateresultitem.sort();
    list.addHTML(templateresultitem);
    HTMLInputButton btn = HTMLInput.newButton(options.getMessage(497), "showDetails('" + result.getId() + "')");
    list.addHTML(btn);
    return list;
  }

  private Iterator<String> sort(Iterator<String> ids)
  {
    ArrayList<String> idsList = new ArrayList<>();
    while(ids.hasNext())
      idsList.add(ids.next());
    Collections.sort(idsList);
    return idsList.iterator();
  }


}
