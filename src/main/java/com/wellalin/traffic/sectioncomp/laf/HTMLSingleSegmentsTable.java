/*
 * Builds HTML tables that show the properties of a road segment's annual statistics. The output is
 * either an editable name/value form for one segment, or a read-only grid of one or more records.
 * getSingleSegmentTable picks the path: the write path fills a NameValueTableEditor, and the read
 * path wraps a single segment in a list and hands it to getSingleSegmentsTable_Read. That method
 * chooses createVertical (one row per record) or createHorizontal (one column per record) from the
 * options flag, then sets alignment and caption. Every builder reads the shared options object
 * made in the constructor, and any property that throws while being read or formatted is skipped,
 * so its cell stays empty.
 */
package com.wellalin.traffic.sectioncomp.laf;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SegmentPropertyEnum;
import com.wellalin.traffic.tagext.laf.NameValueTableEditor;
import com.wellalin.traffic.tagext.laf.StatusIcons;
import com.wellalin.traffic.tagext.laf.ViewStationHTMLAnchor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Table builder whose only state is the public options object; callers set its public flags after
 * construction and before calling any builder, since each builder reads them when it runs.
 */
public class HTMLSingleSegmentsTable extends HTMLSegmentsTableBase{

    //-------------------------------------------------------------------------------------------
    //
    //                                       MEMBERS
    //
    //-------------------------------------------------------------------------------------------

    public final HTMLSingleSegmentsTableOptions options;

    //-------------------------------------------------------------------------------------------
    //
    //                                       CONSTRUCTION
    //
    //-------------------------------------------------------------------------------------------

    public HTMLSingleSegmentsTable(FormatMagic fm) {
        // The options class is a non-static inner class with a private constructor, so it can only
        // be created here and stays bound to this table instance.
        options = new HTMLSingleSegmentsTableOptions(fm);
    }


    //-------------------------------------------------------------------------------------------
    //
    //                                       PUBLIC METHODS
    //
    //-------------------------------------------------------------------------------------------

    /**
     * Summary table for a segment, with a single column showing the various properties.
     * @param edit if true editable, if false read-only. */
    public HTMLTable getSingleSegmentTable(SectionAnnualStats segment, String title, boolean edit) {
        // Editing always shows exactly one segment, so the write path takes the segment directly
        // rather than a collection.
        if (edit) {
            return getSingleSegmentsTable_Write(segment, title);
        } else {
            // A one-element list lets the multi-record read path draw a single record; passing
            // false means no row or column is marked as the current year.
            ArrayList<SectionAnnualStats> oneSeg = new ArrayList<SectionAnnualStats>();
            oneSeg.add(segment);
            return getSingleSegmentsTable_Read(oneSeg, title, false);
        }
    }


    //===========================================================================================
    //
    //                                    SECTION SUMMARIES
    //
    //===========================================================================================

    /** Create a section summary table with all properties in a single column, with a text box for each property.
     * <p> Must handle the case where no prior data exists for the given section.
     * @param segment The currently selected segment, usually the most recent year for write mode. Properties that
     * cannot be read are left empty.
     * @param title The caption at the top of the segments table.
     * @return HTMLTable created. */
    public HTMLTable getSingleSegmentsTable_Write(SectionAnnualStats segment, String title) {

        // The write and read methods each declare identical property lists (14 reference, 15
        // traffic, 8 computation), so a property added to one method must also be added to the
        // other to keep the editor and the read-only view in step.
        final SegmentPropertyEnum[] REF_PROPS = {
                                        SegmentPropertyEnum.lrs_id,
                                        SegmentPropertyEnum.lrs_id2,
                                        SegmentPropertyEnum.s_segmentid,
                                        SegmentPropertyEnum.s_cseg_id,
                                        SegmentPropertyEnum.s_dir,
                                        SegmentPropertyEnum.s_region,
                                        SegmentPropertyEnum.s_hwyid,
                                        SegmentPropertyEnum.s_description,
                                        SegmentPropertyEnum.s_rfc,
                                        SegmentPropertyEnum.s_sys,
                                        SegmentPropertyEnum.s_onsys,
                                        SegmentPropertyEnum.s_dfo_start,
                                        SegmentPropertyEnum.s_dfo_end,
                                        SegmentPropertyEnum.s_length,
                                        };
        // This list includes pctbus, as the read-only table does, so bus percentage is
        // editable here.
        final SegmentPropertyEnum[] TRAFFIC_PROPS = {
                                        SegmentPropertyEnum.aadt,
                                        SegmentPropertyEnum.growth,
                                        SegmentPropertyEnum.aadt_f20,
                                        SegmentPropertyEnum.pctruck,
                                        SegmentPropertyEnum.pcmcycles,
                                        SegmentPropertyEnum.pctbus,
                                        SegmentPropertyEnum.pctruck_single,
                                        SegmentPropertyEnum.pctruck_combo,
                                        SegmentPropertyEnum.aadt_dhv,
                                        SegmentPropertyEnum.kfactor,
                                        SegmentPropertyEnum.dfactor,
                                        SegmentPropertyEnum.pctruck_dhv,
                                        SegmentPropertyEnum.pcmcycles_dhv,
                                        SegmentPropertyEnum.pctruck_single_dhv,
                                        SegmentPropertyEnum.pctruck_combo_dhv
                                        };
        // Computation properties are edited as text, like the reference properties, not as
        // numbers.
        final SegmentPropertyEnum[] COMP_PROPS = {
                                        SegmentPropertyEnum.v_method,
                                        SegmentPropertyEnum.v_sid,
                                        SegmentPropertyEnum.c_method,
                                        SegmentPropertyEnum.c_sid,
                                        SegmentPropertyEnum.w_method,
                                        SegmentPropertyEnum.w_sid,
                                        SegmentPropertyEnum.statuscomment,
                                        SegmentPropertyEnum.status
                                        };

        // Create the table and populate it
        NameValueTableEditor table = new NameValueTableEditor(options.user, title, false, true);

        // Each property becomes one labelled text field keyed by its id; when get throws, for
        // example because no prior data exists, value stays null and the field is still added, so
        // the form always has the same fields.
        for (int i=0; i<REF_PROPS.length; i++) {
            String value = null;
            try {
                value = REF_PROPS[i].get(segment, options.format);
            } catch (Exception e) {}
            table.addText(REF_PROPS[i].getDescription(options.format), REF_PROPS[i].getId(), value, -1, -1);
        }
        // Traffic fields are numeric; a value that cannot be read stays 0.0, so missing data shows
        // as zero in the form rather than as a blank field.
        for (int i=0; i<TRAFFIC_PROPS.length; i++) {
            double value = 0.0;
            try {
                value = TRAFFIC_PROPS[i].asDouble(segment);
            } catch (Exception e) {}
            table.addNumeric(TRAFFIC_PROPS[i].getDescription(options.format), TRAFFIC_PROPS[i].getId(), value, -1, -1);
        }
        // Same pattern as the reference loop: the field is always added, and a failed read leaves
        // it null.
        for (int i=0; i<COMP_PROPS.length; i++) {
            String value = null;
            try {
                value = COMP_PROPS[i].get(segment, options.format);
            } catch (Exception e) {}
            table.addText(COMP_PROPS[i].getDescription(options.format), COMP_PROPS[i].getId(), value, -1, -1);
        }

        // The button row gets options.onClickSubmit, which is null unless the caller set it before
        // building the table.
        table.addButtonRow(405, 130, options.onClickSubmit);

        // The editor is converted to a plain HTMLTable so both the write and read paths return the
        // same type.
        return table.toTable();
    }

    /** Create a segments table showing the given segments and their properties, laid out vertically or
     * horizontally depending on the options. Can also be used to show a single record.
     * <p> Must handle the case where no prior data exists for the given section.
     * @return HTMLTable created. Caption equals {@code title} */
    public HTMLTable getSingleSegmentsTable_Read(Collection<SectionAnnualStats> segments, String title, boolean firstRecordIsCurrent) {

        // Same three property groups as the write path; createVertical currently leaves out the
        // computation group, while createHorizontal shows all three.
        final SegmentPropertyEnum[] REF_PROPS = {
                                        SegmentPropertyEnum.lrs_id,
                                        SegmentPropertyEnum.lrs_id2,
                                        SegmentPropertyEnum.s_segmentid,
                                        SegmentPropertyEnum.s_cseg_id,
                                        SegmentPropertyEnum.s_dir,
                                        SegmentPropertyEnum.s_region,
                                        SegmentPropertyEnum.s_hwyid,
                                        SegmentPropertyEnum.s_description,
                                        SegmentPropertyEnum.s_rfc,
                                        SegmentPropertyEnum.s_sys,
                                        SegmentPropertyEnum.s_onsys,
                                        SegmentPropertyEnum.s_dfo_start,
                                        SegmentPropertyEnum.s_dfo_end,
                                        SegmentPropertyEnum.s_length,
                                        };
        final SegmentPropertyEnum[] TRAFFIC_PROPS = {
                                        SegmentPropertyEnum.aadt,
                                        SegmentPropertyEnum.growth,
                                        SegmentPropertyEnum.aadt_f20,
                                        SegmentPropertyEnum.pctruck,
                                        SegmentPropertyEnum.pcmcycles,
                                        SegmentPropertyEnum.pctbus,
                                        SegmentPropertyEnum.pctruck_single,
                                        SegmentPropertyEnum.pctruck_combo,
                                        SegmentPropertyEnum.aadt_dhv,
                                        SegmentPropertyEnum.kfactor,
                                        SegmentPropertyEnum.dfactor,
                                        SegmentPropertyEnum.pctruck_dhv,
                                        SegmentPropertyEnum.pcmcycles_dhv,
                                        SegmentPropertyEnum.pctruck_single_dhv,
                                        SegmentPropertyEnum.pctruck_combo_dhv
                                        };
        final SegmentPropertyEnum[] COMP_PROPS = {
                                        SegmentPropertyEnum.v_method,
                                        SegmentPropertyEnum.v_sid,
                                        SegmentPropertyEnum.c_method,
                                        SegmentPropertyEnum.c_sid,
                                        SegmentPropertyEnum.w_method,
                                        SegmentPropertyEnum.w_sid,
                                        SegmentPropertyEnum.statuscomment,
                                        SegmentPropertyEnum.status
                                        };

        HTMLTable result = null;
        // true selects one row per record; the options default is false, which gives the
        // horizontal layout.
        if (options.verticalOrHorizontal)
            result = createVertical(REF_PROPS, TRAFFIC_PROPS, COMP_PROPS, segments, firstRecordIsCurrent);
        else
            result = createHorizontal(REF_PROPS, TRAFFIC_PROPS, COMP_PROPS, segments, firstRecordIsCurrent);
        // Right alignment is set on the whole table after layout, and the title becomes the
        // caption, so both layouts finish the same way.
        result.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
        result.setCaption(title);
        return result;
    }

    /** One row per segment, properties as columns.
     * @param firstRecordIsCurrent first record is current year, gets {@code id=tr_currentyear} */
    public HTMLTable createVertical(SegmentPropertyEnum[] REF_PROPS, SegmentPropertyEnum[] TRAFFIC_PROPS, SegmentPropertyEnum[] COMP_PROPS, Collection<SectionAnnualStats> segments, boolean firstRecordIsCurrent) {
        // With this flag false, the vertical table holds only the first column plus the reference
        // and traffic columns, and every block guarded by it is skipped.
        boolean addCompFields = false;

        // One extra column for the ID/year cell; with the current lists this is 1 + 14 + 15 = 30
        // columns.
        int numFields = 1 + REF_PROPS.length + TRAFFIC_PROPS.length;
        if (addCompFields) numFields += COMP_PROPS.length;
        String[] headers1 = new String[numFields];
        String[] headers2 = new String[numFields];
        int col = 0;
        // Column 0 header is a message looked up by number, chosen by useSegmentIDorYear; its
        // units cell in headers2 is left null.
        headers1[col++] = (options.useSegmentIDorYear) ? options.getMessage(2152) : options.getMessage(169);
        for (int i=0; i<REF_PROPS.length; i++) {
            headers1[col] = REF_PROPS[i].getDescription(options.format);
            headers2[col] = REF_PROPS[i].units;
            col++;
        }
        for (int i=0; i<TRAFFIC_PROPS.length; i++) {
            headers1[col] = TRAFFIC_PROPS[i].getDescription(options.format);
            headers2[col] = TRAFFIC_PROPS[i].units;
            col++;
        }
        if (addCompFields) {
            for (int i=0; i<COMP_PROPS.length; i++) {
                headers1[col] = COMP_PROPS[i].getDescription(options.format);
                headers2[col] = COMP_PROPS[i].units;
                col++;
            }
        }

        // Create table
        HTMLTable result = new HTMLTable(3,0,0,headers1.length);
        // Header row 0 groups the columns: "Reference" starts at column 1 and spans 14 columns,
        // and "Traffic" starts at column 15 and spans 15, matching the order in which headers1 was
        // filled.
        result.getHeaderRow(0).setColSpan(1, REF_PROPS.length, "Reference");
        result.getHeaderRow(0).setColSpan(1 + REF_PROPS.length, TRAFFIC_PROPS.length, "Traffic");
        if (addCompFields)
            result.getHeaderRow(0).setColSpan(1 + REF_PROPS.length + TRAFFIC_PROPS.length, COMP_PROPS.length, "Computation");
        // Header row 1 holds property descriptions and row 2 their units, one per column, in the
        // same order as the data cells below.
        result.getHeaderRow(1).setCellValues(headers1);
        result.getHeaderRow(2).setCellValues(headers2);

        // Counts records only so the first one can be told apart when firstRecordIsCurrent is set.
        int recCount = 0;
        // One body row per record, in the collection's iteration order.
        for(SectionAnnualStats segment : segments) {
            HTMLTableRow yearValue = result.addBodyRow();

            col = 0;
            // Column 0 first gets the segment ID or year as plain text; that text is read back
            // below to label the editor anchor that then replaces it.
            yearValue.getCell(col++).setValue((options.useSegmentIDorYear) ? Long.toString(segment.getSegmentID()) : Integer.toString(segment.year));
            // col is advanced even when formatting throws, so a failed value leaves an empty cell
            // and later values stay under their own headers.
            for(SegmentPropertyEnum ref : REF_PROPS ) {
                try {
                    yearValue.getCell(col).setValue(options.format.format(segment, ref));
                } catch (Exception e) {}
                col++;
            }
            for(SegmentPropertyEnum ref : TRAFFIC_PROPS ) {
                try {
                    yearValue.getCell(col).setValue(options.format.format(segment, ref));
                } catch (Exception e) {}
                col++;
            }
            if (addCompFields) {
                for(SegmentPropertyEnum ref : COMP_PROPS ) {
                    try {
                        yearValue.getCell(col).setValue(options.format.format(segment, ref));
                    } catch (Exception e) {}
                    col++;
                }
            }

            // Segment year anchor
            HTMLAnchor a = null;
            // Only the first record, and only when flagged, gets the row id tr_currentyear, and
            // its anchor receives 0 in place of the record's year.
            if (firstRecordIsCurrent && recCount==0) {
                yearValue.setId("tr_currentyear");
                a = ViewStationHTMLAnchor.editSegment(segment.getClientSegmentID(), options.linkToSegmentEditor, yearValue.getCell(0).getValueAsString(), 0);
            } else
                a = ViewStationHTMLAnchor.editSegment(segment.getClientSegmentID(), options.linkToSegmentEditor, yearValue.getCell(0).getValueAsString(), segment.year);
            // The anchor replaces the text value, so the first column shows the same label as a
            // link.
            yearValue.getCell(0).setValue(a);

            ++recCount;
        }
        // Shared styling from StatusIcons is applied after all rows exist, so it covers every body
        // row.
        StatusIcons.applyTableStyling(result, true);
        return result;
    }

    /** First year to last year left to right. */
    public HTMLTable createHorizontal(SegmentPropertyEnum[] REF_PROPS, SegmentPropertyEnum[] TRAFFIC_PROPS, SegmentPropertyEnum[] COMP_PROPS, Collection<SectionAnnualStats> segments, boolean firstRecordIsCurrent) {
        // Two label columns plus one per record; three records give 5 columns: Property, Unit and
        // three record headers.
        String[] headers = new String[2 + segments.size()];
        headers[0] = "Property";
        headers[1] = "Unit";
        int i = 2;
        for (SectionAnnualStats segment : segments)
            headers[i++] = (options.useSegmentIDorYear) ? Long.toString(segment.getSegmentID()) : Integer.toString(segment.year);

        // Create table
        HTMLTable result = new HTMLTable(1,REF_PROPS.length+1 + TRAFFIC_PROPS.length+1 + COMP_PROPS.length ,0,headers.length);
        // The single header row holds the column labels; the body has 14 + 1 + 15 + 1 + 8 = 39
        // rows, with the Traffic sub-header at row 14 and the Computation sub-header at row 30.
        result.getHeaderRow(0).setCellValues(headers);

        // Reference properties
        int row = 0;
        // The description and units columns are filled once for all records, before any data
        // column is written.
        for(SegmentPropertyEnum ref : REF_PROPS ) {
            result.setBodyCell(row, 0, ref.getDescription(options.format));
            result.setBodyCell(row, 1, ref.getUnits(options.format));
            row++;
        }
        // Traffic subheader
        addSubHeader(result.getBodyRow(row++), "Traffic");
        // Traffic rows start after the sub-header row, at row 15 with the current lists.
        for(SegmentPropertyEnum ref : TRAFFIC_PROPS ) {
            result.setBodyCell(row, 0, ref.getDescription(options.format));
            result.setBodyCell(row, 1, ref.getUnits(options.format));
            row++;
        }
        // Computation subheader
        addSubHeader(result.getBodyRow(row++), "Computation");
        // Computation rows start after the second sub-header, at row 31.
        for(SegmentPropertyEnum ref : COMP_PROPS ) {
            result.setBodyCell(row, 0, ref.getDescription(options.format));
            result.setBodyCell(row, 1, ref.getUnits(options.format));
            row++;
        }

        // Traffic data for each year
        int column = 2;
        // Each record fills one column, starting at column 2 and moving right, so column order
        // follows the collection's order.
        for (SectionAnnualStats segment : segments) {

            // Reference parameters
            row = 0;
            // row restarts at 0 for every record so each column lines up with the shared label
            // rows.
            for(SegmentPropertyEnum ref : REF_PROPS ) {
                try {
                    result.setBodyCell(row, column, options.format.format(segment, ref));
                } catch (Exception e) {}
                row++;
            }
            // Skips the Traffic sub-header row; without this step every traffic value would land
            // one row above its label.
            row++;
            // Traffic parameters
            for(SegmentPropertyEnum ref : TRAFFIC_PROPS ) {
                try {
                    result.setBodyCell(row, column, options.format.format(segment, ref));
                } catch (Exception e) {}
                row++;
            }
            // Skips the Computation sub-header row for the same reason.
            row++;
            // Comp parameters
            for(SegmentPropertyEnum ref : COMP_PROPS ) {
                try {
                    // The three source-id properties are drawn from the segment's computation
                    // lists as plain text or station links rather than formatted text; a null
                    // computation throws, the catch swallows it, and the cell stays empty.
                    if (ref==SegmentPropertyEnum.v_sid)
                        convertSourceID(segment.computation.v_sids, segment.year, result.getBodyRow(row).getCell(column));
                    else if (ref==SegmentPropertyEnum.c_sid)
                        convertSourceID(segment.computation.c_sids, segment.year, result.getBodyRow(row).getCell(column));
                    else if (ref==SegmentPropertyEnum.w_sid)
                        convertSourceID(segment.computation.w_sids, segment.year, result.getBodyRow(row).getCell(column));
                    else
                        result.setBodyCell(row, column, options.format.format(segment, ref));
                } catch (Exception e) {}
                row++;
            }

            // Moves to the next record's column only after all three groups are written.
            column++;

        }

        // Styling - flip flop coloring
        boolean toggle = false;
        // Data columns alternate styles starting from column 2: 2 gets tddataoff, 3 tddataon, 4
        // tddataoff, and so on.
        for (int c=2; c<result.numberOfColumns(); c++) {
            result.columnOperations(c).setBodyStyleClass(toggle ? "tddataon" : "tddataoff");
            toggle = !toggle;
        }

        // Highlight columns
        if (firstRecordIsCurrent && segments.size()>0) {
            // The first data column's alternating class is replaced by tdsubtitle1, and each body
            // cell of the last column is right-aligned; with a single record these are the same
            // column 2.
            result.columnOperations(2).setBodyStyleClass("tdsubtitle1");
            for (int r=0; r<result.numberOfBodyRows(); r++)
                result.getBodyRow(r).getCell(result.numberOfColumns()-1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
        }

        // Label columns are styled after the data columns, and column 0 is left-aligned so
        // property names read normally.
        result.columnOperations(0).setBodyStyleClass("tdsubtitle");
        result.columnOperations(0).setTextAlign(CSS_Constants.left);
        result.columnOperations(1).setBodyStyleClass("tdsubtitle");

        return result;
    }


    //-------------------------------------------------------------------------------------------
    //
    //                                      HELPER METHODS
    //
    //-------------------------------------------------------------------------------------------

    /** Add list of sampling IDs.
     * @param sids (may be empty) */
    private void convertSourceID(List<String> sids, int year, HTMLTableCell cell) {
        // An empty list leaves the cell untouched; a null list throws, and the calling catch block
        // leaves the cell empty.
        if (sids.size()==0)
            return;
        // A single id is shown as plain text without a link.
        if (sids.size()==1) {
            cell.setValue(sids.get(0));
            return;
        }
        // Two or more ids become station-view links, each opening a new window, separated by line
        // breaks; three ids give link, break, link, break, link.
        HTMLObjectList list = new HTMLObjectList();
        for (int i=0; i<sids.size(); i++) {
            if (i>0) list.addBR();
            HTMLAnchor a = ViewStationHTMLAnchor.viewStation(sids.get(i));
            a.setToOpenNewWindow();
            list.addHTML(a);
        }
        cell.setValue(list);
    }


    /**
     * Turns a whole body row into a section label via the row's single-argument setColSpan, styled
     * with the same tdsubtitle class as the label columns.
     */
    private void addSubHeader(HTMLTableRow row, String value) {
        row.setColSpan(value);
        row.setStyleClass("tdsubtitle");
    }


    //--------------------------------------------------------------------------------------
    //
    //                                       INNER CLASSES
    //
    //--------------------------------------------------------------------------------------

    public class HTMLSingleSegmentsTableOptions extends HTMLSegmentsTableBase.SegmentsTableOptions {

        /**
         * Private, so options exist only as the field created by the outer table's constructor;
         * FormatMagic is passed to the base options.
         */
        private HTMLSingleSegmentsTableOptions(FormatMagic fm) {
            super(fm);
        }

        /** Segment IDs or year for first column. Default false (year). */
        public boolean useSegmentIDorYear;

        /** Determines whether segments are displayed in a vertical or horizontal table. Default horizontal. */
        public boolean verticalOrHorizontal = false;

        /** Passed on to the segment anchor in the first column of the vertical table. */
        public boolean linkToSegmentEditor = false;

        /**
         * Click handler passed to the editor's button row in the write path; stays null unless the
         * caller sets it.
         */
        public String onClickSubmit = null;

    }


}// end class
