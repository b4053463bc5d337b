/*
 * Renders an HTML table that counts each station group's stations by road classification and by
 * device type, with one body row per group and a final totals row. The public toHTMLTable gets the
 * road classification system and regional hierarchy from the application customization factory,
 * passes them to the private builder, and renders the result to the writer. The builder lays out
 * the leading name columns, one column per road class id, an empty separator column and four
 * device-type columns. It fills the headers through addCategoryToHeader and, for regional groups,
 * the parent names through getStationGroupParent. Nonzero counts become station-finder links and
 * are added to per-column totals as rows are added.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.ps.MagicStationGroupingList;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;

public class CountStationsByRoadClassDeviceType {
    public void toHTMLTable(
        MagicStationGroupingList data,
        StationGroupCategory category,
        User user,
        Writer out)
        throws Exception {
        RoadClassificationSystem rcs =
            WimnetWebHelper
                .getWimnetService()
                .getApplicationCustomizationFactory()
                .getRoadClassificationSystem();
        RegionalHierarchy hier =
            WimnetWebHelper
                .getWimnetService()
                .getApplicationCustomizationFactory()
                .getRegionalHierarchy();
        HTMLTable table = toHTMLTable(data, category, rcs, hier, user);
        HTMLRenderer.render(out, table);
    }

    private HTMLTable toHTMLTable(
        MagicStationGroupingList data,
        StationGroupCategory category,
        RoadClassificationSystem rcs,
        RegionalHierarchy hier,
        User user)
        throws Exception {
        // Regional groups get a second leading column for the parent region, and every other
        // category has only the group name column.
        int startCols = (category == StationGroupCategory.regn ? 2 : 1);
        int endCols = 4;
        // Holds one slot per road class id from 0 to getMaxID(), so an id indexes the array
        // directly. The array also holds the running column totals.
        int[] countRfc = new int[rcs.getMaxID() + 1];
        // Holds the running totals for the four device-type columns, matching endCols.
        int[] countDev = new int[4];
        // Columns are the leading columns, the road class columns, one separator and the device
        // columns; for example, a regional category with maxID 7 gives 2 + 8 + 1 + 4 = 15.
        HTMLTable result =
            new HTMLTable(2, 0, startCols + countRfc.length + 1 + endCols);
        result.setStyleClass("tablelist");
        // title
        result.getHeaderRow(0).setStyleClass("tdtitle");
        // The first header row has a blank span over the leading columns, label 388 over all road
        // class columns, the separator cell, and then label 427 over the device columns.
        result.getHeaderRow(0).setColSpan(0, startCols, null);
        result.getHeaderRow(0).setColSpan(
            startCols,
            countRfc.length,
            LanguageLabel.getMessage(388, user));
        result.getHeaderRow(0).getCell(countRfc.length + startCols).setStyleClass(
            "tdsubtitle");
        result.getHeaderRow(0).setColSpan(
            countRfc.length + startCols + 1,
            4,
            LanguageLabel.getMessage(427, user));
        // sub-header
        String[] headers =
            new String[countRfc.length + (startCols + 1 + endCols)];
        // headers has one entry per table column. Road class ids with no defined classification
        // stay null, and a null road class header later marks an undefined class in the body and
        // totals rows.
        addCategoryToHeader(category, hier, headers);
        for (int idx = 0; idx < countRfc.length; idx++) {
            RoadClassification rc = rcs.getRoadClass(idx);
            if (rc != null) {
                headers[startCols + idx] = rc.getDescription();
            }
        }
        // The device columns, in order, are label 1395 for device type 0 and then the 2001 labels
        // of counting methods 1 to 3 for device types 1 to 3.
        headers[countRfc.length + startCols + 1] =
            LanguageLabel.getMessage(1395, user);
        headers[countRfc.length + startCols + 2] =
            StationRecordFieldEnum.Method_of_Traffic_Volume_Counting.get2001Label(
                1);
        headers[countRfc.length + startCols + 3] =
            StationRecordFieldEnum.Method_of_Traffic_Volume_Counting.get2001Label(
                2);
        headers[countRfc.length + startCols + 4] =
            StationRecordFieldEnum.Method_of_Traffic_Volume_Counting.get2001Label(
                3);
        result.getHeaderRow(1).setCellValues(headers);
        result.getHeaderRow(1).setStyleClass("tdsubtitle");
        result
            .getHeaderRow(1)
            .getRowStyle()
            .textStyle
            .setVerticalAlign(CSS_Constants.bottom);
        // count data
        for (int idx = 0; idx < data.size(); idx++) {
            MagicStationGroupingList.MagicStationGrouping group =
                data.getFromRowIndex(idx);
            HTMLTableRow row = result.addBodyRow();
            // Rows alternate by index, so the first group gets tddataon.
            row.setStyleClass(idx % 2 == 0 ? "tddataon" : "tddataoff");
            row.getRowStyle().textStyle.setTextAlign("right");
            row.getCell(0).setValue(group.stationGroupName);
            row.getCell(0).getCellStyle().textStyle.setTextAlign(
                CSS_Constants.left);
            row.getCell(0).getCellStyle().textStyle.noWrap();
            if (startCols > 1) {
                row.getCell(1).getCellStyle().textStyle.setTextAlign(
                    CSS_Constants.left);
                row.getCell(1).getCellStyle().textStyle.noWrap();
                // For regional groups the second column holds the parent name, or null when the
                // lookup fails.
                String parent = getStationGroupParent(hier, group.stationGroupName);
                row.getCell(1).setValue(parent);
            }
            for (int rfc = 0; rfc < countRfc.length; rfc++) {
                // A positive count becomes a link searching by the group's sgName and the road
                // class id, and is added to the column total. A zero count shows 0 only for
                // defined classes, so undefined classes stay blank.
                if (group.count_of_rfc[rfc] > 0) {
                    HTMLAnchor a = new HTMLAnchor();
                    a.setHref(
                        StationFinderSelectionForm
                            .getSimpleLinkForSearchByRegionAndRFC(
                            group.sgName,
                            rfc));
                    a.setText(group.count_of_rfc[rfc]);
                    row.getCell(startCols + rfc).setValue(a);
                    countRfc[rfc] += group.count_of_rfc[rfc];
                } else if (headers[startCols + rfc] != null) {
                    row.getCell(startCols + rfc).setValue((long) 0);
                }
                // A positive count under an undefined road class (null header) is still shown, but
                // it is highlighted with a pink background.
                if (group.count_of_rfc[rfc] > 0
                    && headers[startCols + rfc] == null) {
                    row
                        .getCell(startCols + rfc)
                        .getCellStyle()
                        .backgroundStyle
                        .setBackgroundColor("#FFE0E0");
                }
            }
            // The separator column between road classes and device types is styled as a subtitle
            // and never gets a value.
            row.getCell(startCols + countRfc.length).setStyleClass(
                "tdsubtitle");
            for (int devType = 0;
                devType < group.count_of_monitype.length;
                devType++) {
                // Device type n lands in the nth column after the separator; for example, device
                // type 2 with startCols 1 and 8 road classes goes in column 1 + 8 + 1 + 2 = 12.
                int col = startCols + countRfc.length + 1 + devType;
                if (group.count_of_monitype[devType] > 0) {
                    HTMLAnchor a = new HTMLAnchor();
                    a.setHref(
                        StationFinderSelectionForm
                            .getSimpleLinkForSearchByRegionAndDeviceType(
                            group.sgName,
                            devType));
                    a.setText(group.count_of_monitype[devType]);
                    row.getCell(col).setValue(a);
                    countDev[devType] += group.count_of_monitype[devType];
                } else {
                    // Unlike the road class columns, every empty device column gets an explicit 0.
                    row.getCell(col).setValue((long) 0);
                }
            }
        }
        // column totals
        HTMLTableRow row = result.addBodyRow();
        row.getRowStyle().textStyle.setTextAlign("right");
        // The totals label goes in the last leading column, which is column 1 for regional groups
        // and column 0 otherwise.
        row.getCell(startCols - 1).setValue(LanguageLabel.getMessage(174, user));
        row.getCell(startCols - 1).getCellStyle().fontStyle.setBold();
        //  for Road classification
        for (int rfc = 0; rfc < countRfc.length; rfc++) {
            // Both branches write the total, so an undefined road class with a zero total is the
            // only cell left blank, the same as in the body rows.
            if (countRfc[rfc] > 0) {
                row.getCell(startCols + rfc).setValue(countRfc[rfc]);
            } else if (headers[startCols + rfc] != null) {
                row.getCell(startCols + rfc).setValue(countRfc[rfc]);
            }
        }
        //  for Device Types
        for (int devType = 0; devType < countDev.length; devType++) {
            // Device totals are written for every column, zeros included.
            row.getCell(startCols + countRfc.length + 1 + devType).setValue(
                countDev[devType]);
        }
        return result;
    }

    /**
     * Sets the first header to the category description. For regional categories it replaces that
     * with the name of the primary regional level, and puts the name of the next level index in
     * the second header. Any exception from the hierarchy is swallowed, which can leave the
     * description in the first header and the second header null.
     */
    private void addCategoryToHeader(
        StationGroupCategory category,
        RegionalHierarchy hier,
        String[] headers) {
        headers[0] = category.getDescription();
        try {
            if (category == StationGroupCategory.regn) {
                headers[0] =
                    hier.getRegionLevelName(hier.getPrimaryRegionalLevel());
                headers[1] =
                    hier.getRegionLevelName(
                        hier.getPrimaryRegionalLevel() + 1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Finds the region definition named sgName at the primary regional level and returns its
     * parent's name. Any exception, including one from a null definition or parent, yields null,
     * so the cell stays empty.
     */
    private String getStationGroupParent(RegionalHierarchy hier, String sgName) {
        try {
            int levelIndex = hier.getPrimaryRegionalLevel();
            RegionalHierarchy.RegionDefinition rd =
                hier.getFromName(levelIndex, sgName);
            return rd.getParent().getName();
        } catch (Exception ex) {
            return null;
        }
    }
}
