/*
 * Lists template definitions in two groups, system ones first and user-defined after, either as
 * option groups in a select or as rows of a results table. Both paths go through toLists, which
 * drops entries with neither description nor definition and splits the rest on the "templatetype"
 * key part. Each table row shows the description and definition, the version, a link to the
 * results when their count is positive and, when hasAdmin is set, a delete button for user-defined
 * templates.
 */
package com.wellalin.traffic.tagext.laf;

import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;
import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class ReportTemplateResultSummaryDisplay
{
  public class ReportTemplateResultSummaryDisplayOptions extends WidgetOptions
  {

    /**
     * Must be set before print: it adds the fourth column and decides whether rows get a delete
     * button.
     */
    public boolean hasAdmin;

    public ReportTemplateResultSummaryDisplayOptions(User user)
    {
      super(user);
    }
  }
  public final ReportTemplateResultSummaryDisplayOptions options;

  public ReportTemplateResultSummaryDisplay(User user)
  {
    this.options = new ReportTemplateResultSummaryDisplayOptions(user);
  }

  public void toSelect(WebContentList templateDefs, HTMLSelect templateid)
  {
    List<WebContent> system = new ArrayList<>();
    List<WebContent> userDefined = new ArrayList<>();

    toLists(templateDefs, system, userDefined);

    if (system.size() > 0)
    {
      HTMLSelect.HTMLOptGroup systemOG = templateid.addOptGroup("System");
      for(WebContent wc : system)
      {
        String templateidValue = wc.getHeading();
        // Example: description "Daily" and version "3" give "Daily (V3)"; the definition becomes
        // the option's tooltip.
        String optionLabel = wc.getDescription() + " (V" + wc.getKey().getPart("version") + ")";
        systemOG.addItem(templateidValue, optionLabel, false).setTitle(wc.getKey().getPart("definition"));
      }
    }
    if (userDefined.size() > 0)
    {
      HTMLSelect.HTMLOptGroup userDefinedOG = templateid.addOptGroup("User Defined");
      for(WebContent wc : userDefined)
      {
        String templateidValue = wc.getHeading();
        // User-defined entries lead with the definition instead, for example "Mine (Daily V3)".
        String optionLabel = wc.getKey().getPart("definition") + " (" + wc.getDescription() +
          " V" + wc.getKey().getPart("version") + ")";
        userDefinedOG.addItem(templateidValue, optionLabel, false);
      }
    }
  }

  /**
   * Appends to the caller's lists in source order without clearing them first, so reused lists
   * accumulate entries.
   */
  public void toLists(WebContentList templateDefs, List<WebContent> system, List<WebContent> userDefined)
  {
    for(int i=0; i<templateDefs.size(); i++)
    {
      WebContent wc = templateDefs.getContent(i);
      if (isActuallyThere(wc))
      {
        if (isSystem(wc))
          system.add(wc);
        else
          userDefined.add(wc);
      }
    }
  }

  public HTMLTable print(WebContentList templateDefs, Writer out)
    throws Exception
  {
    // Three fixed columns (description, version, result count) plus one when hasAdmin is set.
    HTMLTable tbResults = new HTMLTable(1,0,0,3 + (options.hasAdmin ? 1 : 0));
    tbResults.setStyleClass("tablelist");
    tbResults.getTableStyle().boxStyle.setWidthPx(600);
    tbResults.setCaption("Results").setStyleClass("tdtitle");

    tbResults.getHeaderRow(0).setStyleClass("tdsubtitle");
    int cell = 0;
    tbResults.getHeaderRow(0).getCell(cell++).setValue(options.getMessage(2088));
    tbResults.getHeaderRow(0).getCell(cell++).setValue(options.getMessage(10));
    tbResults.getHeaderRow(0).getCell(cell++).setValue(options.getMessage(1631));

    List<WebContent> system = new ArrayList<>();
    List<WebContent> userDefined = new ArrayList<>();

    toLists(templateDefs,system,userDefined);

    for(WebContent wc : system) toRow(tbResults, true, wc);
    for(WebContent wc : userDefined) toRow(tbResults, false, wc);
    HTMLRenderer.render(out, tbResults);
    return tbResults;
  }

  /**
   * Counts as system only when the key part equals "system"; a missing part or any exception
   * during the lookup makes it user-defined.
   */
  private boolean isSystem(WebContent wc)
  {
    boolean result = false;
    try
    {
      String templatetype = wc.getKey().getPart("templatetype");
      result = templatetype.equals("system");
    }
    catch (Exception x) { /* ignore */ }
    return result;
  }

  private void toRow(HTMLTable tbResults, boolean isSystem, WebContent wc)
  {
    int cell = 0;
    HTMLObjectList desc = new HTMLObjectList();
    String description = wc.getDescription();
    if (description != null) desc.addText(description, true,  false);
    String definition = wc.getKey().getPart("definition");
    if (definition != null)
    {
      desc.addBR();
      desc.addText(definition);
    }

    HTMLTableRow row = tbResults.addBodyRow();
    row.setStyleClass(isSystem ? "tddataon" : "tddataoff");
    row.getCell(cell).setValue(desc);
    row.getCell(cell).setStyleClass("tddesc");

    cell++;
    row.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    row.getCell(cell++).setValue(wc.getKey().getPart("version"));

    // A missing or non-numeric count is treated as zero, which leaves the cell empty.
    int numResults = 0;
    try
    {
      numResults = Integer.parseInt(wc.getKey().getPart("numresults"));
    }
    catch (Exception x) { /* ignore */ }
    if (numResults > 0)
    {
      HTMLAnchor a = new HTMLAnchor("?actionid=templateresults&_id=" + wc.getHeading(),numResults);
      row.getCell(cell).setValue(a);
      row.getCell(cell).setStyleClass("tdbtn");
    }
    // Advanced even when the cell stays empty so the admin column stays aligned.
    cell++;

    if (options.hasAdmin)
    {
      if (!isSystem)
      {
        HTMLInput bnDel = HTMLInput.newButton("Delete","deleteTemplate('" + wc.getHeading() + "')");
        row.getCell(cell).setValue(bnDel);
        row.getCell(cell).setStyleClass("tdbtn");
      }
      cell++;
    }
  }

  private boolean isActuallyThere(WebContent wc)
  {
    // Hides an entry only when both its description and its definition are null.
    if ((wc.getDescription() == null) && (wc.getKey().getPart("definition") == null)) return false;
    return true;
  }
}
