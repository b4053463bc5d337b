/*
 * Renders a report of vehicle patterns as an HTML table: each report key is a pattern string and
 * each value is a space-separated list of counts per vehicle class. toTable reads the sort order
 * and the site, stream and date range from the request. It then parses and sorts the records with
 * convert and filters each record by its total. Each kept record goes to addRow, which fills a
 * body row and also adds its counts into a shared array of per-class summaries. setupSummaryRows
 * then turns that array into footer rows for total vehicles and axles per vehicle.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.VehicleTextGraphics;
import com.wellalin.traffic.report.util.MapReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Very specialised representation of a vehicle pattern by class report
 *
 */
public class VehiclePatternByClassDisplay {

    /**
     * Options
     */
    public final VehiclePatternByClassDisplayOptions options = new VehiclePatternByClassDisplayOptions();
    
    /**
     * Formats the axles-per-vehicle footer values to three decimals, so 2.5 renders as "2.500".
     */
    private DecimalFormat df3 = new DecimalFormat("0.000");
    public VehiclePatternByClassDisplay() {

    }

    /**
     * Print
     * @param out Writer
     * @param user User
     * @param reportresult MapReportResult
     */
    public void print(Writer out, User user, MapReportResult reportresult) {
        HTMLTable table = toTable(user, reportresult);
        HTMLRenderer.render(out, table);

    }

    /**
     * Inner classes to support summarising
     */
    class VehicleClassSummary {

        /**
         * minAxle starts high so the first addType always lowers it, while maxAxle starts at zero
         * and is raised.
         */
        public int minAxle = 999, maxAxle, countAxles, countVehicles;

        public double axlesPerVehicle() {
            // A class that never received vehicles yields 0.0 instead of dividing by zero.
            return countVehicles >0 ? ((double) countAxles / (double) countVehicles) : 0.0;
        }

        public void addType(int axlesInVehicle, int countVehs) {
            // A pattern with 5 axles seen 3 times adds 15 axles and 3 vehicles to this class.
            countAxles += axlesInVehicle * countVehs;
            countVehicles += countVehs;

            if (axlesInVehicle < minAxle) minAxle = axlesInVehicle;
            if (axlesInVehicle > maxAxle) maxAxle = axlesInVehicle;
        }
    }

    /**
     * To table
     * @param reportres MapReportResult
     * @return HTMLTable
     */
    private HTMLTable toTable(User user, MapReportResult reportres) {
        // A missing or unknown "_orderby" makes valueOf throw (null gives NullPointerException,
        // bad names IllegalArgumentException), and the catch falls back to sorting by key.
        SortRecByEnum sortBy = null;
        try {
            String keySort = reportres.getRequest().getParameter("_orderby");
            sortBy = SortRecByEnum.valueOf(keySort);
        } catch (Exception ex) { sortBy = SortRecByEnum.keys; }

        // addRow indexes this array by each count's position in a record, so records must carry no
        // more than MAX_CLASSES counts.
        VehicleClassSummary[] vcSummaries = new VehicleClassSummary[options.MAX_CLASSES];
        for (int i = 0; i < vcSummaries.length; i++) vcSummaries[i] = new VehicleClassSummary();

        // If any request read fails, the later assignments are skipped and their values stay zero.
        // A zero fromDate turns off the download links in addRow.
        long fromDate = 0, toDate = 0;
        int siteId = 0, locId = 0;
        try {
            siteId = reportres.getRequest().getSiteId();
            locId = Integer.parseInt(reportres.getRequest().getStreamId());
            fromDate = reportres.getRequest().getFromTime();
            toDate = reportres.getRequest().getToTime();
        } catch (Exception e) {}

        List<VehiclePatternByClassDisplayRec> l = convert(reportres, sortBy);
        boolean toggle = true;
        // Counts the checkbox, pattern, optional axles and groups, total, and optional class
        // columns. With the default options this is 1+1+0+1+16 = 19.
        int colsToShow = (options.showTagLink?1:0) + 1 + (options.showAxlesAndGroups?2:0) +  1 + (options.showOtherClasses? options.MAX_CLASSES:0);
        // The third argument equals the number of footer rows filled below: two summary rows, plus
        // the button row when showTagLink is set.
        HTMLTable result = new HTMLTable(1,0,2 + (options.showTagLink?1:0), colsToShow);

        result.setStyleClass("tablelist");
        result.getTableStyle().textStyle.setTextAlign( CSS_Constants.right);

        HTMLTableRow row = result.getHeaderRow( 0);
        row.setStyleClass("tdsubtitle");
        row.getRowStyle().textStyle.noWrap();
        int col = 0;
        // Leaves the checkbox column's header blank.
        if (options.showTagLink) col++;
        row.getCell( col++).setValue( LanguageLabel.getMessage( 1029, user));
        if (options.showAxlesAndGroups) {
            row.getCell( col++).setValue( LanguageLabel.getMessage( 1363, user));
            row.getCell( col++).setValue( LanguageLabel.getMessage( 1803, user));
        }
        row.getCell( col++).setValue( LanguageLabel.getMessage( 173, user));
        if (options.showOtherClasses) {
            // One header per class index, from 0 to MAX_CLASSES-1, formatted by message 331.
            for (int c=0;c<options.MAX_CLASSES;c++) row.getCell( col++).setValue( LanguageLabel.getMessage( 331, user, Integer.toString(c)));
        }
        for (int c=0;c<l.size();c++) {
            VehiclePatternByClassDisplayRec rec = l.get(c);
            // Filtering happens before addRow, so rejected records add nothing to the footer
            // summaries.
            if (!options.shouldShowRecord( rec.totalValue)) continue;  /* skip */

            row = result.addBodyRow();
            // The toggle flips only for rows actually added, so shown rows still alternate after
            // skipped ones.
            row.setStyleClass( toggle?"tddataon":"tddataoff");
            toggle = !toggle;
            addRow( row, siteId, locId, fromDate, toDate, rec, vcSummaries);
        }

        // Must run after the body loop, because the summaries are filled as a side effect of
        // addRow.
        setupSummaryRows( result.getFooterRow( 0), result.getFooterRow( 1), vcSummaries);
        if (options.showTagLink) {
            row = result.getFooterRow( 2);
            HTMLInputButton btn = HTMLInput.newButton(LanguageLabel.getMessage( 1802, user), options.onClick );
            btn.setMaxLength( 100);
            row.setColSpan( 0, 3, btn);
        }

        return result;
    }

    /**
     * Setup summary rows
     *  NumVehicles and APV
     * @param rowCountVehs HTMLTableRow
     */
    private void setupSummaryRows(HTMLTableRow rowCountVehs, HTMLTableRow rowAPV, VehicleClassSummary[] vcSummaries) {
        // Totals are summed over all class summaries, so only records that passed the display
        // filter are counted.
        int totalVehicles = 0, totalAxles = 0;
        for (VehicleClassSummary vcs:vcSummaries) {
            totalVehicles += vcs.countVehicles;
            totalAxles += vcs.countAxles;
        }

        rowCountVehs.setStyleClass( "tdsubtitle1");
        rowAPV.setStyleClass( "tdsubtitle1");
        int col = 0;
        if (options.showTagLink) col++;
        rowCountVehs.getCell( col).setValue( "Total Vehicles");
        rowAPV.getCell( col).setValue( "Axles Per Vehicle");

        col++;
        // Skips the axles and groups columns so the totals land under the total column.
        if (options.showAxlesAndGroups) col += 1+1;
        rowCountVehs.getCell( col).getCellStyle().textStyle.setTextAlign( CSS_Constants.right);
        rowAPV.getCell( col).getCellStyle().textStyle.setTextAlign( CSS_Constants.right);
        rowCountVehs.getCell( col).setValue( totalVehicles);
        // With 10 vehicles and 43 axles this shows "4.300". With no vehicles the value is null
        // rather than a division by zero.
        rowAPV.getCell( col).setValue( (totalVehicles>0?(df3.format( ( (double) totalAxles / (double) totalVehicles))):null));

        col++;
        if (options.showOtherClasses) {
            for (int cls = 0; cls < vcSummaries.length; cls++) {
                // Classes with no vehicles get no value, but col still advances so later classes
                // stay under their headers.
                if (vcSummaries[cls].countVehicles>0) {
                    rowCountVehs.getCell( col).setValue( vcSummaries[cls].countVehicles);
                    rowAPV.getCell( col).setValue( df3.format( vcSummaries[cls].axlesPerVehicle()));
                }
                col++;
            }
        }
    }

    /**
     * Add a row
     * @param row HTMLTableRow
     * @param siteId ID of site
     * @param locId of loc ID
     * @param fromDate from date
     * @param toDate to date
     * @param rec VehiclePatternByClassDisplayRec
     */
    private void addRow(HTMLTableRow row, int siteId, int locId, long fromDate, long toDate, VehiclePatternByClassDisplayRec rec, VehicleClassSummary[] vcSummaries) {

        int col = 0;
        if (options.showTagLink) {
            // The checkbox is built from the pattern key, tying each selection to its pattern.
            HTMLInput cb = HTMLInput.newCheckbox(rec.patternKey, null, false);
            row.getCell( col).setStyleClass( "tdsubtitle");
            row.getCell( col++).setValue( cb);
        }
        row.getCell( col).getCellStyle().textStyle.noWrap();
        row.getCell( col).getCellStyle().textStyle.setTextAlign( CSS_Constants.left);
        row.getCell( col).setStyleClass( "tdsubtitle");
        row.getCell( col++).setValue( rec.patternKey);
        if (options.showAxlesAndGroups) {
            row.getCell( col).setStyleClass( "tdsubtitle");
            row.getCell( col++).setValue( rec.axles);
            row.getCell( col).setStyleClass( "tdsubtitle");
            row.getCell( col++).setValue( rec.groups());
        }
        row.getCell( col).getCellStyle().textStyle.setTextAlign( CSS_Constants.right);
        // The total cell only gets a value when the record has at least one vehicle.
        if (rec.totalValue > 0) {
            // A link needs both the option and a positive fromDate, that is, a request whose dates
            // were read.
            if (options.linkToDownloadVehicles & fromDate>0) {
                /* create HTML anchor */
                String url = ViewStationHTMLAnchor.downloadVehiclesHTML( siteId, locId, fromDate, toDate, false, rec.patternKey);
                HTMLAnchor a = new HTMLAnchor( url, Integer.valueOf(rec.totalValue));
                row.getCell( col++).setValue( a);
            } else {
                row.getCell( col).getCellStyle().fontStyle.setBold();
                row.getCell( col++).setValue( rec.totalValue);
            }
        }

        /* update VehicleClassSummaries */
        for (int cls = 0; cls < rec.values.length; cls++) {
            if (rec.values[cls]>0) {
                // Each class counts this pattern's axles times its vehicle count in that class.
                vcSummaries[cls].addType(rec.axles, rec.values[cls]);
            }
        }

        if (options.showOtherClasses) {
            for (int cls = 0; cls < rec.values.length; cls++) {
                if (rec.values[cls]>0) {
                    row.getCell( col).setValue( rec.values[cls]);
                }
                col++;
            }
            for (int cls = rec.values.length; cls < options.MAX_CLASSES; cls++) col++;
        }
    }

    
    /**
     * Builds one record per report key from the value's string form, then orders the list with the
     * comparator chosen by sortBy.
     */
    private List<VehiclePatternByClassDisplayRec> convert(MapReportResult reportresult, SortRecByEnum sortBy) {
        List<VehiclePatternByClassDisplayRec> result = new ArrayList<VehiclePatternByClassDisplayRec>();

        Iterator l = reportresult.getKeys();
        while (l.hasNext()) {
            String key = l.next().toString();
            // A non-numeric token in the value throws NumberFormatException from the record
            // constructor, and toTable does not catch it.
            VehiclePatternByClassDisplayRec rec = new VehiclePatternByClassDisplayRec( key, reportresult.get( key).toString());
            result.add( rec);
        }
        
        /* handle order by */
        Comparator<VehiclePatternByClassDisplayRec> comparator = null;
        // The keys case falls through to the default, which sorts by pattern key.
        switch (sortBy) {
            case vehicles : comparator = new SortByVehicles(); break;
            case numaxles : comparator = new SortByNumAxles(); break;
            case numgroups : comparator = new SortByNumGroups(); break;
            default : comparator = new SortByKey();
        }
        // Collections.sort is stable, so records that compare equal keep their key iteration
        // order.
        Collections.sort(result, comparator);
        
        return result;
    }

    /* ORDER BY ENUM */
    private enum SortRecByEnum {keys, vehicles, numaxles, numgroups};
    private class SortByKey implements Comparator<VehiclePatternByClassDisplayRec>  {
        @Override
        public int compare( VehiclePatternByClassDisplayRec o1, VehiclePatternByClassDisplayRec o2) {
            // Plain string comparison by character code, so "10" sorts before "9".
            return o1.patternKey.compareTo( o2.patternKey);
        }
    }
    private class SortByVehicles implements Comparator<VehiclePatternByClassDisplayRec> {
        @Override
        public int compare( VehiclePatternByClassDisplayRec o1, VehiclePatternByClassDisplayRec o2) {
            // Larger totals come first, and ties go to the record with fewer groups. Totals of 40
            // and 25 give 25-40 = -15, which puts 40 first.
            int result = o2.totalValue - o1.totalValue;
            if (result == 0) return o1.groups() - o2.groups();
            return result;
        }
    }
    private class SortByNumGroups implements Comparator<VehiclePatternByClassDisplayRec> {
        @Override
        public int compare( VehiclePatternByClassDisplayRec o1, VehiclePatternByClassDisplayRec o2) {
            // Fewer groups first, then fewer axles, then larger total.
            int result = o1.groups() - o2.groups();
            if (result == 0) {
                int ar = o1.axles - o2.axles;
                if (ar == 0) {
                    return o2.totalValue - o1.totalValue;
                } else return ar;
            } else return result;
        }
    }
    private class SortByNumAxles implements Comparator<VehiclePatternByClassDisplayRec> {
        @Override
        public int compare( VehiclePatternByClassDisplayRec o1, VehiclePatternByClassDisplayRec o2) {
            // Fewer axles first, then fewer groups, then larger total.
            int result = o1.axles - o2.axles;
            if (result==0) {
                int ag =  o1.groups() - o2.groups();
                if (ag == 0) {
                    return o2.totalValue - o1.totalValue;
                } else return ag;
            } else return result;
        }
    }

    /**
     * Inner class, represents records in report
     */
    private class VehiclePatternByClassDisplayRec {
        public String patternKey;
        public int[] groupAxles;
        /**
         * Returns 0 when the key could not be parsed into groups.
         */
        public int groups() {return groupAxles!=null?groupAxles.length:0;}
        public int axles = 0;
        public int[] values;
        public int totalValue;

        public VehiclePatternByClassDisplayRec(String key, String data) {
            this.patternKey = key;
            /* convert key to other facets */
            VehicleTextGraphics vtg = new VehicleTextGraphics();
            // If the pattern conversion throws, groupAxles stays null and axles stays 0. The
            // record is still kept and sorts as having no groups.
            try {
                axles = 0;
                // The returned array holds one axle count per group, and the loop sums them into
                // the total axle count.
                groupAxles = vtg.convertGroupPattern( key, "-");
                for (int x:groupAxles) axles += x;
            } catch (Exception e) {}
            /* get number tokens */
            StringTokenizer arrayOfValues = new StringTokenizer(data," ");
            // The number of classes comes from the data itself: "3 0 5" gives [3, 0, 5] with a
            // total of 8.
            values = new int[arrayOfValues.countTokens()];

            int cls=0;
            while (arrayOfValues.hasMoreTokens()) {
                values[cls] = Integer.parseInt( arrayOfValues.nextToken());
                cls++;
            }

            // totalValue drives the display filter, the sort orders and the total column.
            totalValue = sum( values);
        }

        private int sum(int[] data) {

            int result=0;
            for (int i=0;i<data.length;i++) result += data[i];
            return result;
        }
    }

    /**
     * Custom options
     */
    public class VehiclePatternByClassDisplayOptions {
        public boolean showTagLink = true;
        public String onClick = "tagSelectedPatterns()";
        public boolean showAxlesAndGroups = false;
        public boolean showOtherClasses = true;
        public boolean observationThresholdIsMinOrMax = true;
        /**
         * With the default maximum mode, this large value lets practically every record through.
         */
        public int observationThreshold = 999999999;

        /**
         * A value of zero or less clears the limit. In maximum mode it resets to 999999999 and in
         * minimum mode to 0. For example, (false, 10) keeps only records with at least 10
         * vehicles.
         */
        public void setObservationThresholds(boolean minOrMax, int value) {
            observationThresholdIsMinOrMax = minOrMax;
            if (value<=0) observationThreshold = observationThresholdIsMinOrMax?999999999:0;
            else observationThreshold = value;
        }

        /* classes */
        public int MAX_CLASSES = 16;
        
        /**
         * When true and the request dates were read, each total becomes an anchor that downloads
         * that pattern's vehicles.
         */
        public boolean linkToDownloadVehicles = false;

        private boolean shouldShowRecord(int observations) {
            // When the flag is true the threshold is an inclusive maximum; otherwise it is an
            // inclusive minimum.
            return (observationThresholdIsMinOrMax ? (observations <= observationThreshold) : (observations >= observationThreshold));
        }

    }

    
}
