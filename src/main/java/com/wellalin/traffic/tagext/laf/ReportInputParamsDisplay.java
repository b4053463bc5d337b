/*
 * Renders a ReportInputParams as two-column table rows appended to the caller's list. An optional
 * title row spanning both cells comes first. Then each visible parameter gets one row, with its
 * right-aligned label on the left and its select or edit field on the right, followed by units
 * text or a related object when present.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputType;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTableRow;

import java.util.Iterator;
import java.util.List;

/** Class for displaying report input parameters according to the current design standards.
 * 
 */
public class ReportInputParamsDisplay {

    public ReportInputParamsDisplay() {}

    /** Creates a list of HTMLTableRows so that the report params can be visualised in a table.
     */
    public void toRows(ReportInputParams params, List<HTMLTableRow> result) {

        // 1st row (report parameters title)
        if (params.hasParamTitle()) {
            HTMLTableRow row = new HTMLTableRow(2);
            // A single row spanning both cells, styled as a subtitle.
            row.setStyleClass("tdsubtitle");
            row.setColSpan(params.getParamTitle());
            result.add(row);
        }

        // Next rows are for input parameters
        Iterator<ReportInputParams.VisibleReportInputParam> visibleParams = params.getVisible();
        while(visibleParams.hasNext()) {
            ReportInputParams.VisibleReportInputParam vp = visibleParams.next();
            HTMLTableRow row = new HTMLTableRow(2);
            row.getCell(0).setValue(vp.label);
            row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);

            HTMLObject valueObj = null;
            if (vp.hasSelect()) {
                valueObj = vp.toSelect();
            } else {
                HTMLInput input = HTMLInput.newEdit(vp.name, vp.defaultValue != null ? vp.defaultValue.toString() : null, vp.size, -1);
                // A Number default switches the edit to a right-aligned number input. A null or
                // non-number default keeps a plain text edit.
                if (vp.defaultValue != null && (vp.defaultValue instanceof Number)) {
                    input.setType(HTMLInputType.NUMBER);
                    input.getTextStyle().setTextAlign(CSS_Constants.right);
                }
                valueObj = input;
            }

            // Units from the enum are translated and take precedence over the free-text unitsStr.
            // With neither set, units stays null and no units text is shown.
            String units = vp.units != null ? params.getUnitsLabel(vp) : vp.unitsStr;
            HTMLObjectList list = null;
            if (units != null) {
                if (list == null) {
                    list = new HTMLObjectList();
                }
                list.addHTML(valueObj);
                list.addSpacer();
                list.addText(units);
                // The units also become the input's tooltip.
                valueObj.setTitle(units);
            }
            // When units are present the list already holds valueObj, so only the related object
            // follows it.
            if (vp.relatedObject != null) {
                if (list == null) {
                    list = new HTMLObjectList();
                    list.addHTML(valueObj);
                }
                list.addSpacer();
                list.addHTML(vp.relatedObject);
            }

            // With neither units nor a related object, the bare input goes into the cell without a
            // wrapping list.
            if (list != null) {
                row.getCell(1).setValue(list);
            } else {
                row.getCell(1).setValue(valueObj);
            }
            result.add(row);
        }
    }
}
