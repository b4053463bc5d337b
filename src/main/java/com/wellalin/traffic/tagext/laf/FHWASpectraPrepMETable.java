/*
 * Renders an HTML availability table for traffic stations, with seven station and lane columns
 * followed by one column per year starting at startYear. StationResult holds one LaneResult per
 * station position, and each LaneResult holds one LaneAnnualResultItem per year, which
 * addStationData walks to fill rows. Each year cell is either a check mark with a JavaScript click
 * handler built from options.onClickCell, or an error "X". getTable applies the final styles when
 * the table is fetched. createCombinedDataTable builds a separate three-column table for
 * CombinedResult rows, whose clicks first call clickedComb with the lane/year keys.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.mepdg.FileDataIndex;

import java.util.ArrayList;
import java.util.List;

// creates table showing available data at/near a site to be used by
// FHWASpectraPrepME widget

public class FHWASpectraPrepMETable {
    /**
     * Shared by both tables; callers may change onClickCell, firstYearStyleClass or styleClass
     * after construction, because styles are applied in getTable and createCombinedDataTable.
     */
    public final FHWASpectraPrepMETableOptions options;
    private HTMLTable table;

    public static class FHWASpectraPrepMETableOptions extends WidgetOptions {
        private int startYear;
        private int countYears;
        /**
         * Private, so only FHWASpectraPrepMETable creates options; defaults the table style class
         * to "tablelist".
         */
        private FHWASpectraPrepMETableOptions(bias.security.User u) {
            super(u);
            styleClass = "tablelist";
        }

        /**
         * Count of leading station/lane columns (cells 0 to 6 in setStationDataInRow); year
         * columns start at this index.
         */
        private int stationFields = 7;
        /**
         * Maps a calendar year to its column, e.g. startYear 2015 and year 2018 give 7 + 3 = 10;
         * years outside the range are not checked here.
         */
        private int getYearColumn(int year) {
            return stationFields + (year - startYear);
        }

        /**
         * Name of the client-side function called by each ok year cell; null disables click
         * handlers and the pointer cursor.
         */
        public String onClickCell = "showPrepME";

        /// The style to use for background color for first year (to make this
        // stand out from the rest. If null then no styleClass, regardless of what
        // the regular background is.
        public String firstYearStyleClass = null;

        public String tableStyleClass() {
            return styleClass;
        }
    }

    /**
     * Creates two header rows and stationFields + countYears columns, e.g. countYears 5 gives 12
     * columns.
     */
    public FHWASpectraPrepMETable(bias.security.User user, int startYear, int countYears) {
        this.options = new FHWASpectraPrepMETableOptions(user);
        options.startYear = startYear;
        options.countYears = countYears;
        table = new HTMLTable(2, 0, 0, options.stationFields + countYears);
        table.setId(options.domID);
        table.setCaption("Available Data");
        table.getHeaderRow(0).setStyleClass("tdsubtitle");
        table.getHeaderRow(1).setStyleClass("tdsubtitle");
        table.getHeaderRow(0).setColSpan(0, options.stationFields, "Station Data");
        // The "Years" span starts right after the station columns and covers the remaining
        // countYears columns.
        table.getHeaderRow(0).setColSpan(options.stationFields, table.numberOfColumns() - options.stationFields, "Years");

        // Header order must match the cell indices written by setStationDataInRow.
        int field = 0;
        table.getHeaderRow(1).getCell(field++).setValue("Station ID");
        table.getHeaderRow(1).getCell(field++).setValue("Primary Region");
        table.getHeaderRow(1).getCell(field++).setValue("City");
        table.getHeaderRow(1).getCell(field++).setValue("Route");
        table.getHeaderRow(1).getCell(field++).setValue("FC");
        table.getHeaderRow(1).getCell(field++).setValue("Direction");
        table.getHeaderRow(1).getCell(field++).setValue("Lane");
        for (int yearID = 0; yearID < countYears; yearID++) {
            table.getHeaderRow(1).getCell(field++).setValue(startYear + yearID);
        }
    }

    /**
     * Styles are set here rather than in the constructor, so option changes made after
     * construction still apply; the first year column gets its own style only when
     * firstYearStyleClass is set.
     */
    public HTMLTable getTable() {
        table.setStyleClass(options.tableStyleClass() + " tbmepdgsingle");
        table.columnOperations(0).setBodyStyleClass("tdsubtitle");
        if (options.firstYearStyleClass != null) {
            table.columnOperations(options.stationFields).setBodyStyleClass(options.firstYearStyleClass);
        }
        return table;
    }

    /**
     * One station with a LaneResult per logging position, each covering numberOfYears years from
     * startYear.
     */
    public static class StationResult implements Comparable<StationResult> {
        protected final int startYear;
        public final int numberOfYears;
        public final TrafficMonitoringStation station;
        public final LaneResult[] laneData;

        public StationResult(TrafficMonitoringStation station, int startYear, int numberOfYears) {
            this.startYear = startYear;
            this.numberOfYears = numberOfYears;
            this.station = station;
            laneData = new LaneResult[station.size()];
            for (int i = 0; i < station.size(); i++)
                laneData[i] = new LaneResult(this, station.getPosition(i));
        }

        public int getSiteID() { return station.getId(); }

        /**
         * Finds the lane whose location ID equals locID and returns its item for that year;
         * returns null if no lane matches or the year is outside the range.
         */
        public LaneAnnualResultItem getLaneResult(int locID, int year) {
            for (LaneResult lr : laneData)
                if (lr.location.getId() == locID)
                    return lr.getYear(year); // assume not more than one location with same ID
            return null;
        }

        /**
         * Sums truck counts over all lanes and years.
         */
        public int getNumberOfTrucks() {
            int result = 0;
            for (FHWASpectraPrepMETable.LaneResult lr : laneData)
                result += lr.getNumberOfTrucks();
            return result;
        }

        /**
         * Orders stations by client ID string.
         */
        @Override public int compareTo(StationResult sr) { return station.getClientID().compareTo(sr.station.getClientID()); }
    }

    /**
     * Per-lane container of one LaneAnnualResultItem per year, indexed by year minus the parent's
     * startYear.
     */
    public static class LaneResult {
        private StationResult parent;
        public final LoggingPosition location;
        private final LaneAnnualResultItem[] years;
        public LaneResult(StationResult parent, LoggingPosition loc){
            this.parent = parent;
            this.location = loc;
            this.years = new LaneAnnualResultItem[parent.numberOfYears];
            for (int i = 0; i < years.length; i++)
                years[i] = new LaneAnnualResultItem(this, parent.startYear + i);
        }

        /**
         * E.g. startYear 2015 with 3 years: 2017 gives index 2, while 2018 or 2014 give null.
         */
        public LaneAnnualResultItem getYear(int year) {
            int yearIndex = year - parent.startYear;
            if (yearIndex >= 0 && yearIndex < years.length)
                return years[yearIndex];
            return null;
        }

        /**
         * Lists the years whose item reports data, in ascending order because items are created in
         * year order.
         */
        public List<Integer> getYearsWithData() {
            ArrayList<Integer> result = new ArrayList<>();
            for (LaneAnnualResultItem liri : years)
                if (liri != null && liri.hasData())
                    result.add(liri.year);
            return result;
        }

        public int getNumberOfTrucks() {
            int result = 0;
            for (FHWASpectraPrepMETable.LaneAnnualResultItem liri : years)
                if (liri != null)
                    result += liri.numberOfTrucks;
            return result;
        }

    }

    /**
     * Year entry for one lane; its year is set from the constructor argument.
     */
    public static  class LaneAnnualResultItem extends FileDataIndex {
        private LaneResult parent;
        public Exception error;

        public LaneAnnualResultItem(LaneResult lr, int yr) {
            this.parent = lr;
            this.year = yr;
        }

        /**
         * Reads the ID through the parent lane, so a later change to the lane's location ID (as in
         * setLaneHasData) is seen here.
         */
        @Override
        public int getLocID() { return parent.location.getId(); }

        public LoggingPosition getLocation() { return parent.location; }
    }

    /**
     * Cell state; color is the background applied to the cell, and null means none is set.
     */
    public enum CellDataStatus {
        noresult(null),
        error("#FFFF99"),
        ok("#E0FFE0");

        public final String color;

        CellDataStatus(String c){ color = c; }
    }

    /**
     * Station-like result for a combination of source lanes; its truck count and hours are stored
     * directly instead of summed from lanes.
     */
    public static class CombinedResult extends StationResult {
        public int numberOfTrucks;
        public int hoursOfData;

        public CombinedResult(int ID, String desc, int startYear, int numberOfYears, int numberOfSourceLanes) {

            super(new TrafficMonitoringStation( numberOfSourceLanes), startYear, numberOfYears);
            station.setId(ID);
            station.setDescription(desc);
        }

        public int getId() { return station.getId(); }
        public String getDescription() { return station.getDescription(); }
        public int getHoursOfData() { return hoursOfData; }

        /**
         * Returns the stored field instead of the per-lane sum in StationResult.
         */
        public int getNumberOfTrucks() { return numberOfTrucks; }

        /**
         * Assigns locID to position index and, for each listed year in range, sets numberOfHours
         * to 1 on that lane's item.
         */
        public void setLaneHasData(int index, int locID, List<Integer> years) {
            // Must run before the lookups below, since getLaneResult matches lanes by location ID.
            this.station.getPosition(index).setId(locID);
            for (int year : years) {
                FHWASpectraPrepMETable.LaneAnnualResultItem lr = super.getLaneResult(locID, year);
                if (lr != null) lr.numberOfHours = 1; // mark that there is data
            }
        }

        /**
         * Orders combinations by numeric ID, unlike StationResult, which uses the client ID.
         */
        @Override public int compareTo(FHWASpectraPrepMETable.StationResult sr) { return station.getId() - sr.station.getId(); }
    }

    /**
     * Alternates the row shading between consecutive stations, starting with the given toggle
     * value.
     */
    public void addStationData(List<FHWASpectraPrepMETable.StationResult> rows, boolean toggle) {
        for (FHWASpectraPrepMETable.StationResult sr : rows) {
            this.addStationData(sr, toggle);
            toggle = !toggle;
        }
    }

    /**
     * Adds one row per lane, with all of a station's rows sharing the same shading; returns the
     * first row.
     */
    public HTMLTableRow addStationData(FHWASpectraPrepMETable.StationResult sr, boolean toggle) {
        HTMLTableRow stationRow = table.addBodyRow();
        setStationDataInRow(stationRow, sr.station, null, toggle);
        HTMLTableRow locRow = null;

        // The first lane reuses the station row, so its direction and lane fill cells 5 and 6
        // beside the station fields; later lanes get new rows holding only lane fields.
        for (FHWASpectraPrepMETable.LaneResult laneResult : sr.laneData) {
            if (locRow == null)
                locRow = stationRow;
            else
                locRow = table.addBodyRow();
            for (int i = 0; i < sr.numberOfYears; i++) {
                FHWASpectraPrepMETable.LaneAnnualResultItem item = laneResult.getYear(sr.startYear + i);
                // Items outside the year range come back null and leave their cell empty.
                if (item == null) continue;
                setStationDataInRow(locRow, null, item.getLocation(), toggle);
                // A lane/year without data still gets a visible error cell, so gaps stand out from
                // years beyond the range.
                if (item.hasData())
                    addYearCell(locRow.getCell(options.getYearColumn(item.year)), item.year, sr.getSiteID(),
                            sr.station.getClientID(), sr.station.getLatLng(), item.getLocID(),
                            LocationLabeling.getLaneDirString(item.getLocation(), true, this.options.user), true,
                            CellDataStatus.ok, item.numberOfHours, item.numberOfTrucks);
                else
                    setYearCellError(locRow, item.year);
            }
        }
        return stationRow;
    }

    /**
     * Each row shows the combination ID, its description and one result cell whose click first
     * reports the combination's lane/year keys.
     */
    public HTMLTable createCombinedDataTable(List<FHWASpectraPrepMETable.CombinedResult> rows) {
        HTMLTable result = new HTMLTable(2, 0, 0, 3);
        result.setId(options.domID);
        result.setStyleClass(options.tableStyleClass() + " tbmepdgcombined");
        HTMLTableRow header = result.getHeaderRow(0);
        header.setStyleClass("tdsubtitle");
        header.setColSpan("Combinations");
        header = result.getHeaderRow(1);
        header.setStyleClass("tdsubtitle");
        header.getCell(0).setValue("ID");
        header.getCell(1).setValue("Description");
        header.getCell(2).setValue("Result");
        boolean toggle = true;
        for (FHWASpectraPrepMETable.CombinedResult cr : rows) {
            HTMLTableRow row = result.addBodyRow();
            row.setStyleClass(toggle ? "tddataon" : "tddataoff");
            row.getCell(0).setValue(cr.getId());
            row.getCell(1).setValue(cr.getDescription());
            // Year 0 and locID 0 mean the cell gets no DOM id, and false marks the ID as a
            // combination ID.
            addYearCell(row.getCell(2), 0, cr.getId(),
                    Integer.toString(cr.getId()), null, 0, cr.getDescription(), false, CellDataStatus.ok, cr.getHoursOfData(), cr.getNumberOfTrucks());
            // string representation of cr
            StringBuilder laneDataStrings = new StringBuilder();
            for (FHWASpectraPrepMETable.LaneResult lr : cr.laneData) {
                List<Integer> yearsWithData = lr.getYearsWithData();
                for (Integer year: yearsWithData) {
                    laneDataStrings.append(lr.location.getId());
                    laneDataStrings.append('_');
                    laneDataStrings.append(year);
                    laneDataStrings.append(' ');
                }
            }
            // Prepends the clickedComb call to the handler addYearCell just set, so it runs first.
            String currentOnClick = row.getCell(2).getActions().getOnClick();
            row.getCell(2).getActions().setOnClick(toJavascriptClick(cr) + "; " + currentOnClick);
            toggle = !toggle;
        }
        return result;
    }

    /**
     * E.g. lane 12 with data in 2016 and 2017 and lane 15 in 2016 gives clickedComb(['12_2016',
     * '12_2017', '15_2016']).
     */
    private String toJavascriptClick(FHWASpectraPrepMETable.CombinedResult cr) {
        int index = 0;
        StringBuilder laneDataStrings = new StringBuilder();
        laneDataStrings.append("clickedComb([");
        for (FHWASpectraPrepMETable.LaneResult lr : cr.laneData) {
            List<Integer> yearsWithData = lr.getYearsWithData();
            for (Integer year: yearsWithData) {
                // index counts keys already written across all lanes, so commas separate keys from
                // different lanes too.
                if (index > 0) laneDataStrings.append(", ");
                laneDataStrings.append("'");
                laneDataStrings.append(lr.location.getId());
                laneDataStrings.append('_');
                laneDataStrings.append(year);
                laneDataStrings.append("'");
                index++;
            }
        }
        laneDataStrings.append("])");
        return laneDataStrings.toString();
    }

    /**
     * Sets the row shading, then fills station cells 0 to 4 when station is given and lane cells 5
     * and 6 when lp is given; either may be null.
     */
    private void setStationDataInRow(HTMLTableRow row, TrafficMonitoringStation station, LoggingPosition lp, boolean toggle) {
        row.setStyleClass(toggle ? "tddataon" : "tddataoff");
        if (station != null) {
            row.getCell(0).setValue(station.getClientID());
            row.getCell(0).setTitle("Site ID = " + Integer.toString(station.getId()));
            row.getCell(1).setValue(station.getPrimaryRegionName());
            row.getCell(2).setValue(station.getCity());
            row.getCell(3).setValue(station.getPostedRouteNumber());
            row.getCell(4).setValue(station.getRoadClass());
        }
        if (lp != null) {
            row.getCell(5).setValue(lp.getDirectionTo(true));
            row.getCell(6).setValue(lp.getLane(true));
            row.getCell(6).setTitle("Loc ID = " + Integer.toString(lp.getId()));
        }
    }

    /**
     * Error cells carry no IDs, label or counts, and get no click handler because their status is
     * not ok.
     */
    private void setYearCellError(HTMLTableRow row, int year) {
        addYearCell(row.getCell(options.getYearColumn(year)), year,
                0, null, null, 0, null, true, CellDataStatus.error, 0, 0);
    }

    /**
     * Fills one year cell's mark, color, tooltip and, for ok cells, the onclick call.
     */
    private void addYearCell(HTMLTableCell cell,
            int year, int siteID_or_combID, String stationID, double[] latLng, int locID, String laneLabel, boolean isSiteIDOrCombID,
            CellDataStatus status, int hoursOfData, int trucks) {
        // A missing position is passed to the script as 0.0, 0.0.
        if (latLng == null) latLng = new double[2];
        // Gives lane cells an id such as "12_2018"; combination cells pass locID 0 and get none.
        if (locID > 0)
            cell.setId(locID + "_" + year); // id of lane/year cell
        if (status.color != null)
            cell.getCellStyle().backgroundStyle.setBackgroundColor(status.color);
        if (status == CellDataStatus.ok) {
            cell.setValue("&#10004;");
            if (trucks > 0)
                cell.setTitle(year + " trucks: " + Integer.toString(trucks));
        }
        else {
            cell.setValue("X");
            cell.setTitle("No data");
        }
        cell.getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
        // Builds a call such as showPrepME(2018, 345, "ABC", 12, "label", true, 0.0, 0.0, 24,
        // 310); with arguments in the order of this method's parameters.
        if (options.onClickCell != null && status == CellDataStatus.ok) {
            StringBuilder jscript = new StringBuilder(options.onClickCell);
            jscript.append('(');
            jscript.append(year);
            jscript.append(", ");
            jscript.append(siteID_or_combID);
            jscript.append(", \"");
            // escape for use inside a JavaScript string literal
            jscript.append(String.valueOf(stationID).replace("\\", "\\\\").replace("\"", "\\\""));
            jscript.append("\", ");
            jscript.append(locID);
            jscript.append(", \"");
            jscript.append(String.valueOf(laneLabel).replace("\\", "\\\\").replace("\"", "\\\""));
            jscript.append("\", ");
            jscript.append(isSiteIDOrCombID);
            jscript.append(", ");
            jscript.append(latLng[0]);
            jscript.append(", ");
            jscript.append(latLng[1]);
            jscript.append(", ");
            jscript.append(hoursOfData);
            jscript.append(", ");
            jscript.append(trucks);
            jscript.append(");");
            cell.getActions().setOnClick(jscript.toString());
            cell.getCellStyle().generalStyle.setCursor("pointer");
        }
    }
}
