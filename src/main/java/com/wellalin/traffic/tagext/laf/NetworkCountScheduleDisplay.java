/*
 * Builds HTML report tables for a year's network count schedule, in three forms: survey counts per
 * type, status and month; one row per project with field-status counts and a placed percentage;
 * and one row per primary region with map points. The constructor takes the schedule service once,
 * and every table builder reads from it with the user held in options. The two public builders
 * that take a progress meter create it from the service and mark it completed in a finally block,
 * so a failed build still closes it. The region path runs from fetched surveys through station
 * matches into per-region records, then into rows, a footer and map points.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.TrafficMapExtensions;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.SurveyFieldStatus;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.ps.PsSurveySearchKey;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * look and feel for NetworkCountSchedule
 * 
 */
public class NetworkCountScheduleDisplay {

    /**
     * One-decimal format used for every percentage cell in the job table.
     */
    private DecimalFormat df1 = new DecimalFormat("0.0");
    public final NetworkCountScheduleDisplayOptions options;
    /**
     * Taken from the service in the constructor and shared by all builders, so the instance
     * depends on that service for its whole life.
     */
    private final PsSurveySchedule psSched;
    
    public NetworkCountScheduleDisplay(User user) {
        options = new NetworkCountScheduleDisplayOptions(user);
        psSched = WimnetWebHelper.getWimnetService().getPs().getPsSurveySchedule();
    }

    /**
     * Lays out 16 columns. Column 0 holds the type label, column 1 the checkboxes, column 2 the
     * status icons, columns 3 to 14 the months and column 15 the year total. The header, body and
     * footer code all advance the same col counter to stay in this layout.
     */
    public HTMLTable toSurveyTypeTable(int year) throws Exception {
        TrafficSurveyType[] surveyTypes = psSched.getSurveyTypes(options.user);
        HTMLTable result = new HTMLTable(1, 0, 1, 16);
        result.setStyleClass("tablelist");
        result.getHeaderRow(0).setStyleClass("tdsubtitle");
        int col = 0;
        result.getHeaderRow(0).getCell(col++).setValue(
                options.getMessage(1116));
        // Leaves the header cell of the checkbox column empty.
        col++;
        result.getHeaderRow(0).getCell(col++).setValue(
                options.getMessage(1136));
        // Reads message keys 176 through 187 in order, one for each month column.
        for(int m=0; m<12; m++) {
            result.getHeaderRow(0).getCell(col++).setValue(options.getMessage(176 + m));
        }        
        result.getHeaderRow(0).getCell(col++).setValue(
                options.getMessage(174));
        boolean toggle = true;
        // Slots 0 to 11 hold the months and slot 12 holds the year, summed over every type and
        // status for the footer.
        int[] overallTotalsForMonth = new int[12+1];
        for(int i=0; i<surveyTypes.length; i++) {
            
            // The first index is a status id, the same value later passed to
            // TrafficSurveyStatus.fromId, and the second index is the month from 0 to 11.
            int[][] summary = psSched.countSurveysByMonth(year, surveyTypes[i].getId());
            
            //per type summary line
            int[] totalPerMonth = new int[12+1];
            // Adds one body row per status. Only the first row of a type shows its name and only
            // the second shows the by-region map link, so later status rows leave column 0 empty.
            for(int status=0; status < summary.length; status++) {
                int yearlySummary = 0;
                for (int m=0; m<12; m++) {
                    totalPerMonth[m]+=summary[status][m];
                    overallTotalsForMonth[m]+=summary[status][m];
                    // Slot 12 gathers the whole year for this type alongside the per-month slots.
                    totalPerMonth[12]+=summary[status][m];
                    overallTotalsForMonth[12]+=summary[status][m];
                    yearlySummary+=summary[status][m];
                }
                
                HTMLTableRow tr = result.addBodyRow();
                col = 0;
                tr.setStyleClass(toggle ? "tddataon" : "tddataoff");
                if (status == 0) {
                    tr.getCell(col).setValue(surveyTypes[i].getDescription());
                    tr.getCell(col).getCellStyle().fontStyle.setBold();
                } else if (status == 1) {
                    HTMLAnchor a = ViewStationHTMLAnchor.viewTrafficMap("SurveyProgress", year+","+surveyTypes[i].getId(), null, null);
                    a.setText("By Region");
                    tr.getCell(col).setValue(a);
                    tr.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
                }
                col++;
                // Adds a checkbox only to status rows that have surveys. It is named
                // cb_<typeId>_<status>, so a type id X with status 2 gives cb_X_2.
                if (yearlySummary > 0) 
                    tr.getCell(col).setValue(HTMLInput.newCheckbox("cb_"+surveyTypes[i].getId()+"_"+status, null, false));
                col++;
                tr.getCell(col).setValue(StatusIcons.getSurveyStatusIcon(options.user, TrafficSurveyStatus.fromId(status)));
                tr.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
                col++;
                for(int m=0; m<12; m++) {
                    tr.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
                    // Leaves months with no surveys blank rather than showing 0.
                    if (summary[status][m] > 0) {
                        tr.getCell(col).setValue(summary[status][m]);
                    }
                    col++;
                }
                tr.getCell(col).setStyleClass("tdsubtitle");
                tr.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
                tr.getCell(col).setValue(yearlySummary);
            }
            
            //per type total line
            col = 0;
            // Adds the type's total row. Columns 0 and 1 stay empty and the label goes in column
            // 2. Each nonzero month links to that type's surveys for that month.
            HTMLTableRow tr = result.addBodyRow();
            tr.setStyleClass("tdsubtitle1");
            col++;
            col++;
            tr.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
            tr.getCell(col).setValue(options.getMessage(174));
            col++;            
            for(int m=0; m<12; m++) {
                tr.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
                if (totalPerMonth[m] > 0) {
                    HTMLAnchor a = ViewStationHTMLAnchor.viewSurveysByMonth(year, m, surveyTypes[i].getId());
                    a.setText(totalPerMonth[m]);
                    tr.getCell(col).setValue(a);
                }
                col++;
            }        
            tr.getCell(col).setStyleClass("tdsubtitle");
            tr.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
            tr.getCell(col).setValue(totalPerMonth[12]);
            
            // Flips once per type, not per row, so every status row of one type shares the same
            // shading.
            toggle = !toggle;
        }
        //overall total line
        col = 0;
        // Unlike the body rows, the footer writes zero months as 0 instead of leaving them blank.
        HTMLTableRow tr = result.getFooterRow(0);
        tr.setStyleClass("tdsubtitle1");
        tr.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
        tr.getCell(col).setValue(options.getMessage(174));
        col+=3;  //skip to the first month column
        for(int m=0; m<12; m++) {
            tr.getCell(col).setValue(overallTotalsForMonth[m]);
            tr.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
            col++;
        }        
        tr.getCell(col).setValue(overallTotalsForMonth[12]);
        tr.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
                
        return result;
    }

    @Override
    public String toString() {
        return "NetworkCountScheduleDisplay";
    }

    /**
     * Wraps the private overload with a progress meter. The meter is completed whether the build
     * returns or throws.
     */
    public NetworkRegionHTMLTable toRegionTable(int year, String...surveyTypes) throws Exception {
        WimnetProgressMeter meter = WimnetWebHelper.getWimnetService().newProgressMeter(this, options.user);
        try {
            return toRegionTable(meter, year, surveyTypes);
        } finally {
            meter.completed();
        }
    }

    /**
     * Columns 0 to 4 describe the project. Status counts start at column 5, one for each
     * SurveyFieldStatus ordinal, and the last column holds the placed percentage. Active projects
     * come first, then closed ones.
     */
    public HTMLTable toJobTable(int year) throws Exception {
        WimnetProgressMeter meter = WimnetWebHelper.getWimnetService().newProgressMeter(this, options.user);
        try {
            
            HTMLTableRow summarySurveys = null, summaryCounters = null;
            HTMLTable result = new HTMLTable("Project ID", "Client", "Description", "Due By", "Time Frame", "Scheduled", "Counting", "Due", "Retrieved", "Invalid", "% Placed");
            List<TrafficSurveyProject> jobs = psSched.getProjects(options.user, year);
            
            // Sums the status counts of active projects only, for the two summary rows.
            ProjectResourcePerformanceSummary summaryLine = new ProjectResourcePerformanceSummary();
            {
                List<TrafficSurveyProject> active = selectByActive(jobs, true);
                if (active.size()>0) {
                    HTMLTableRow activeRow = result.addBodyRow();
                    // Adds a heading row that spans the table, separating the active section.
                    activeRow.setColSpan("Active Projects");
                    for (TrafficSurveyProject project : active) {
    
                        TrafficSurveyList surveys = new TrafficSurveyList();
                        // Loads the project's surveys into the list; addRow then turns them into
                        // per-status counts.
                        psSched.getSurveys(PsSurveySearchKey.BY_PROJECTID, project.getSurveyProjectId(), surveys);
                        ProjectResourcePerformanceSummary projSummaries = addRow(project, surveys, result.addBodyRow());
                        summaryLine.addAll(projSummaries);
                    }
                    //build summary line
                    final int DESCRIPTION_COLS = 5;
                    // Summary rows are added only when there are at least two active projects.
                    // With one project its own row already shows the same totals.
                    if (active.size()>1) {
                        summarySurveys = result.addBodyRow();
                        summaryCounters = result.addBodyRow();
                        // The label spans the five descriptive cells, and status i lands at column
                        // 5 + i.
                        summarySurveys.setColSpan(0, DESCRIPTION_COLS,  "Surveys");
                        summarySurveys.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
                        summaryCounters.setColSpan(0, DESCRIPTION_COLS, "Counters");
                        summaryCounters.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
                        for (int i=0; i<summaryLine.surveys.length; i++) {
                            summarySurveys.getCell(DESCRIPTION_COLS+i).setValue(summaryLine.surveys[i]);
                            summaryCounters.getCell(DESCRIPTION_COLS+i).setValue(summaryLine.counters[i]);
                        }
                        // The placed percentage goes only on the surveys row; the counters row has
                        // no percentage.
                        summarySurveys.getCell(summarySurveys.numberOfColumns()-1).setValue(df1.format(100.0*summaryLine.fractionSurveysPlaced())+"%");
                    }
                }
            }
            
            {
                List<TrafficSurveyProject> closed = selectByActive(jobs, false);
                if (closed.size()>0) {
                    HTMLTableRow closedRow = result.addBodyRow();
                    closedRow.setColSpan("Closed Projects");
                    for (TrafficSurveyProject project : closed) {    
                        // Passing null surveys fills only the descriptive cells, leaving counts
                        // and percentage empty. The returned summary is discarded.
                        addRow(project, null, result.addBodyRow());
                    }
                }
            }
            
            //styling
            StatusIcons.applyTableStyling(result, true);
            result.columnOperations(0).setBodyStyleClass("tdsubtitle");
            // Columns 5 through 10 hold numbers, so they are right-aligned.
            result.columnOperations(5).setTextAlign(CSS_Constants.right);
            result.columnOperations(6).setTextAlign(CSS_Constants.right);
            result.columnOperations(7).setTextAlign(CSS_Constants.right);      
            result.columnOperations(8).setTextAlign(CSS_Constants.right);      
            result.columnOperations(9).setTextAlign(CSS_Constants.right);      
            result.columnOperations(10).setTextAlign(CSS_Constants.right);      
            result.columnOperations(10).setBodyStyleClass("tdsubtitle1");
            // Styles the summary rows only when they were built, that is, when there were at least
            // two active projects.
            if (summarySurveys != null) {
                summarySurveys.getCell(0).setStyleClass("tdsubtitle1");
                summarySurveys.setStyleClass("tdsubtitle1");
            }
            if (summaryCounters != null) {
                summaryCounters.getCell(0).setStyleClass("tdsubtitle1");
                summaryCounters.setStyleClass("tdsubtitle1");
            }
            
            return result;
        } finally {
            meter.completed();
        }
    }

    /**
     * Fills one project row left to right, with i advancing past each cell even when a value is
     * absent, so later columns stay aligned. Returns the per-status counts, which are empty when
     * surveys is null.
     */
    private ProjectResourcePerformanceSummary addRow(TrafficSurveyProject project, TrafficSurveyList surveys, HTMLTableRow row) {
        int i = 0;
        
        {   //project id
            // The first cell holds the project id followed by three links: its surveys, its
            // details and a map of its station group by name.
            HTMLObjectList projField = new HTMLObjectList();
            projField.addText(project.getSurveyProjectId());
            projField.addBR();
            HTMLAnchor a = ViewStationHTMLAnchor.viewSurveysForProject(project.getSurveyProjectId(), null);
            a.setText("Surveys");
            projField.addHTML(a);
            projField.addSpacer();
            projField.addHTML(ViewStationHTMLAnchor.viewSurveyProject(project.getSurveyProjectId(), null, "Details"));
            projField.addSpacer();
            projField.addHTML(ViewStationHTMLAnchor.stationList(project.getStationGroup().getName(), "Map"));
            row.getCell(i).setValue(projField);
            row.getCell(i).getCellStyle().textStyle.noWrap();
            i++;
        }
        {   //client code
            row.getCell(i++).setValue(project.getStationGroup().getSurveyClientID());
        }
        {   //description
            StringBuilder desc = new StringBuilder();
            // The description is bold. The purpose is appended after a line break only when a
            // description came first. With a null description and purpose P, the cell is just P.
            if (project.getDescription() != null)
                desc.append("<b>"+project.getDescription()+"</b>");
            if (project.getStationGroup().getPurpose() != null)
                desc.append((desc.length() > 0) ? "<br />" : "").append(project.getStationGroup().getPurpose());
            row.getCell(i).setValue(desc.toString());
            row.getCell(i).getCellStyle().boxStyle.setWidthPx(350);
            i++;
        }
        // Formats dates as abbreviated month and two-digit day, for example Mar 05.
        SimpleDateFormat sdfDay = TimeUtils.simpleDateFormat("MMM dd");
        {   //due by
            // Dates are millisecond values, and zero or less means unset, which leaves the cell
            // blank.
            if (project.getStationGroup().getSurveyResultsDueBy() > 0) {
                row.getCell(i).setValue(sdfDay.format(project.getStationGroup().getSurveyResultsDueBy()));
            }
            i++;
        }
        {   //timeframe
            StringBuilder timeFrame = new StringBuilder();
            if (project.getStationGroup().getSurveyStartAfter() > 0) {
                timeFrame.append("Start: ").append(sdfDay.format(project.getStationGroup().getSurveyStartAfter())).append("<br />");
            }
            if (project.getStationGroup().getSurveyFinishBefore() > 0) {
                timeFrame.append("Finish: ").append(sdfDay.format(project.getStationGroup().getSurveyFinishBefore()));
                // Tints the cell once the current time passes seven days before the finish date.
                // With a finish date of Mar 20, any time after Mar 13 is tinted, including dates
                // past the finish.
                if (TimeUtils.now(true) > (project.getStationGroup().getSurveyFinishBefore()-7*TimeUtils.MSEC_IN_DAY)) {
                    row.getCell(i).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
                }
            }
            row.getCell(i).setValue(timeFrame.toString());
            i++;
        }
        ProjectResourcePerformanceSummary result = new ProjectResourcePerformanceSummary();
        if (surveys != null) {
            //survey and counter counts by status
            for (TrafficSurvey srv : surveys) {
                // The field status comes from the project's retrieve computer. The counter figure
                // uses actual counters when positive, otherwise the expected number.
                result.addSurvey(project.getRetrieveComputer().getFieldStatus(srv), srv.expectedNumberOfCounters, srv.field.actualCountersUsed);
            }
            // One cell per field status. Zero counts stay blank, and a nonzero count's tooltip
            // shows its counter total.
            for (int s=0; s<result.surveys.length; s++) {
                if (result.surveys[s] > 0) {
                    row.getCell(i).setValue(result.surveys[s]);
                    row.getCell(i).setTitle(result.counters[s]+" counters");
                }
                i++;
            }
            // Writes the percentage to the last column, whatever position i has reached.
            row.getCell(row.numberOfColumns()-1).setValue(df1.format(100.0*result.fractionSurveysPlaced())+"%");
        }
        return result;
    }

    /**
     * Both arrays are indexed by SurveyFieldStatus ordinal. Instances are summed with addAll to
     * build the totals across projects.
     */
    static class ProjectResourcePerformanceSummary {
        public final int[] surveys = new int[SurveyFieldStatus.values().length];
        public final int[] counters = new int[SurveyFieldStatus.values().length];
        public void addSurvey(SurveyFieldStatus status, int countersPlanned, int countersUsed) {
            surveys[status.ordinal()]++;
            // With 3 planned and 0 used it adds 3; with 3 planned and 2 used it adds 2.
            counters[status.ordinal()] += countersUsed > 0 ? countersUsed : countersPlanned;
        }
        public void addAll(ProjectResourcePerformanceSummary projSummaries) {
            for (int i=0; i<surveys.length; i++) {
                surveys[i] += projSummaries.surveys[i];
                counters[i] += projSummaries.counters[i];
            }
        }
        public int totalSurveys() {
            int result = 0;
            for (int i : surveys) result+=i;
            return result;
        }
        /**
         * Counts PLACED, TIME_TO_GET, SURVEY_COMPLETE and INVALID as placed; other statuses count
         * only toward the total. With 10 surveys of which 4 are in those statuses it returns 0.4,
         * shown as 40.0%. With no surveys it returns 0.0 instead of dividing by zero.
         */
        public double fractionSurveysPlaced() {
            int total = totalSurveys();
            if (total==0) return 0.0; 
            int placed =
                    surveys[SurveyFieldStatus.PLACED.ordinal()] +
                    surveys[SurveyFieldStatus.TIME_TO_GET.ordinal()] +
                    surveys[SurveyFieldStatus.SURVEY_COMPLETE.ordinal()] +
                    surveys[SurveyFieldStatus.INVALID.ordinal()];
            return ((double)placed)/total;
        }
    }

    /**
     * Keeps input order and filters on isCurrent. It is called once for true and once for false,
     * so every project lands in exactly one section.
     */
    private List<TrafficSurveyProject> selectByActive(List<TrafficSurveyProject> jobs, boolean activeStatus) {
        ArrayList<TrafficSurveyProject> result = new ArrayList<TrafficSurveyProject>();
        for (TrafficSurveyProject project : jobs) {
            if (project.isCurrent() == activeStatus) result.add(project);
        }
        return result;
    }

    /**
     * Fetches the year's surveys into reportData.surveys, then uses a SurveyScheduleDisplay to
     * pair them with stations. Each resulting match is binned into its region record before rows
     * are built, so the list must be filled before the loop runs.
     */
    private NetworkRegionHTMLTable toRegionTable(WimnetProgressMeter meter, int year, String...surveyTypes) throws Exception {
        
        PsSite psSite = WimnetWebHelper.getWimnetService().getPs().getPsSite();
        PsSiteGroup psGroup = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup();

        SiteGroupList regions = psGroup.getRegionSiteGroups(options.user);
        
        SurveyScheduleByRegionDisplayRecordList reportData = new SurveyScheduleByRegionDisplayRecordList(regions);
        // Passes the year in the first key slot, -1 in the second and nulls in the rest.
        psSched.getSurveys(PsSurveySearchKey.BY_YEARMONTH_ETC, new Object[] {year, -1, null, null, null, null}, reportData.surveys);
        
        //all additional data
        SurveyScheduleDisplay proxy = new SurveyScheduleDisplay(
                options.user);
        
        // These flags are set before getReportRecords is called below, which receives this proxy.
        proxy.options.validateSurveyStationInProjectGroup = false;
        proxy.options.showStationRefCols = true;
        proxy.options.lookupProjectGroups = false;
        
        // The list carries the progress meter and starts with all fetched surveys;
        // getReportRecords then works on it.
        SurveyStationTupleList list = new SurveyStationTupleList(meter);
        list.addAll(reportData.surveys);   
        
        proxy.getReportRecords(reportData.surveys, null, psSite, psGroup, list);
        
        for (StationSurveyMatch surveyMatch : list) {
            reportData.add(surveyMatch);
        }
        
        //build the rows
        return toByRegionTable(list, reportData.getSortedByRegionDesc(), year);
        
    }
    
    /**
     * Adds rows in the given sorted order, then builds styles, map points and the footer in one
     * final call. Every row link uses the volume survey type name.
     */
    private NetworkRegionHTMLTable toByRegionTable(SurveyStationTupleList list, List<SurveyScheduleByRegionDisplayRecord> records, int year) {
        NetworkRegionHTMLTable result = new NetworkRegionHTMLTable();
        for (SurveyScheduleByRegionDisplayRecord rec : records) {
            result.addRow(year, TrafficSurveyType.volume.name(), rec);
        }        
        result.applyStylesAndComputeFooter();
        return result;
    }

    public static class NetworkCountScheduleDisplayOptions extends WidgetOptions {
        public NetworkCountScheduleDisplayOptions(User u) {
            super(u);
        }
    }

    /**
     * Holds the counts for a single region, as filled by getSummary, and also serves as the
     * running total across regions via addRegion. minSurveys starts at the largest int so the
     * first region always replaces it.
     */
    public static class NetworkRegionHTMLTableSummary {
        public int waiting, failures, successes, totalSurveys;
        public int totalRegions;
        public int minSurveys = Integer.MAX_VALUE;
        public int maxSurveys = 0;
        
        public void addRegion(NetworkRegionHTMLTableSummary regionTotal) {
            totalRegions++;
            totalSurveys += regionTotal.totalSurveys;
            waiting += regionTotal.waiting;
            failures += regionTotal.failures;
            successes += regionTotal.successes;
            if (regionTotal.totalSurveys < minSurveys) minSurveys = regionTotal.totalSurveys;
            if (regionTotal.totalSurveys > maxSurveys) maxSurveys = regionTotal.totalSurveys;
        }
        /**
         * The difference between the busiest and quietest region's survey totals. It drives marker
         * scaling.
         */
        public int spread() {
            return maxSurveys-minSurveys;
        }
        /**
         * Success share of all surveys, or 0.0 when there are none.
         */
        public double getFractionComplete() {
            return (totalSurveys>0) ? ((double)successes)/totalSurveys : 0.0;
        }
    }
    
    /**
     * A six-column region table with an extra list of map points. Call addRow once per region,
     * then applyStylesAndComputeFooter once, because points and the footer are built only from
     * rows added before that call.
     */
    public static class NetworkRegionHTMLTable extends HTMLTable {
        private NetworkRegionHTMLTable() {
            super("Primary Region", "Waiting", "Failed", "Completed", "Total", "%");
            super.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
        }

        /**
         * The running totals across all rows added so far; the marker scaling and the footer read
         * it.
         */
        private final NetworkRegionHTMLTableSummary summaries = new NetworkRegionHTMLTableSummary();
        /**
         * Keeps the records in row order so map points can be built after the totals are known.
         */
        private ArrayList<SurveyScheduleByRegionDisplayRecord> _points = new ArrayList<SurveyScheduleByRegionDisplayRecord>();
        public final ArrayList<TrafficMapExtensions.TrafficMapPoint> points = new ArrayList<TrafficMapExtensions.TrafficMapPoint>(); 
        private DecimalFormat df1 = new DecimalFormat("0.0");

        /**
         * The percentage uses successes. 3 successes out of 8 gives 37.5. Zero successes with
         * surveys gives 0, and no surveys gives an empty cell.
         */
        private void addRow(int year, String dataType, SurveyScheduleByRegionDisplayRecord rec) {
            NetworkRegionHTMLTableSummary recSummary = rec.getSummary();
            summaries.addRegion(recSummary);
            HTMLTableRow row = super.addBodyRow();
            HTMLAnchor a = ViewStationHTMLAnchor.viewSurveysByRegion(year, rec.region.getName(), dataType);
            a.setText(rec.region.getDescription());
            row.getCell(0).setValue(a);
            row.getCell(1).setValue(recSummary.waiting);
            row.getCell(2).setValue(recSummary.failures);
            row.getCell(3).setValue(recSummary.successes);
            row.getCell(4).setValue(recSummary.totalSurveys);
            String pct = "";
            if (recSummary.totalSurveys>0) {
                double frac = recSummary.getFractionComplete();    
                if (frac > 0.0) {
                    pct = df1.format(100.0*frac);
                } else {
                    pct = "0";
                }
            }            
            row.getCell(5).setValue(pct);
            
            // The two tints cannot both apply: the first needs no surveys, the second needs
            // surveys with none waiting.
            if (recSummary.totalSurveys == 0) {
                row.getRowStyle().backgroundStyle.setBackgroundColor("#FFFF99"); //yellow
            }
            if (recSummary.totalSurveys > 0 && recSummary.waiting == 0) {
                row.getRowStyle().backgroundStyle.setBackgroundColor("#E0FFE0"); //green
            }
            _points.add(rec);
        }
        
        /**
         * With no rows it stops after column styling, so no points and no footer are produced.
         */
        private void applyStylesAndComputeFooter() {
            //styling of table
            columnOperations(0).setBodyStyleClass("tdsubtitle");
            columnOperations(numberOfColumns()-2).setTextAlign(CSS_Constants.right);
            columnOperations(numberOfColumns()-1).setTextAlign(CSS_Constants.right);
            columnOperations(numberOfColumns()-2).setBodyStyleClass("tdsubtitle1");
            columnOperations(numberOfColumns()-1).setBodyStyleClass("tdsubtitle1");
            if (_points.size() == 0) return;
            
            points.clear();
            for (SurveyScheduleByRegionDisplayRecord rec : _points) {
                TrafficMapExtensions.TrafficMapPoint pointT = new TrafficMapExtensions.TrafficMapPoint(rec.region.getDescription());
                points.add(pointT); 
                double[] ll = rec.getLatLng();
                pointT.coordinate.setLatLng(ll);
                // Scales marker sizes from 5 for the quietest region to 20 for the busiest. With
                // min 2 and max 12 the step is 1.5, and a region with 7 surveys gets 5 + 5 * 1.5 =
                // 12.5, which rint rounds to 12. With zero spread every marker has size 5.
                double radiusInc = summaries.spread() > 0 ? 15.0 / summaries.spread() : 0;
                NetworkRegionHTMLTableSummary total = rec.getSummary();
                double size = 5 + (total.totalSurveys-summaries.minSurveys)*radiusInc;
                pointT.symbol.setSymbolSize((int)Math.rint(size));
                pointT.symbol.setSymbolColor("green");
                double completed = total.getFractionComplete();
                // Opacity is the completed share as a percentage, so a region with no successes
                // gets a fully transparent green marker.
                pointT.symbol.setSymbolOpacity((int)Math.rint(completed*100.0));
                
                double incompleteFraction = 1.0-completed;
                // Adds a red overlay sized by the incomplete share. Size 12.5 with 0.6 complete
                // gives radius 5. A fully complete region gives 0 and gets no overlay.
                int radius = (int)Math.rint(incompleteFraction*size);
                if (radius>=1) {
                    TrafficMapExtensions.TrafficMapPoint pointW = new TrafficMapExtensions.TrafficMapPoint("");
                    pointW.coordinate.setLatLng(ll);
                    pointW.symbol.setSymbolColor("red");
                    pointW.symbol.setSymbolOpacity(50);
                    pointW.symbol.setSymbolSize(radius);
                    points.add(pointW);
                }
            }

            
            //footer
            HTMLTableRow footer = super.addFooterRow();
            // Cell 0 shows the region count only as a tooltip.
            footer.getCell(0).setTitle(Integer.toString(summaries.totalRegions));
            footer.getCell(1).setValue(summaries.waiting);
            footer.getCell(2).setValue(summaries.failures);
            footer.getCell(3).setValue(summaries.successes);
            footer.getCell(4).setValue(summaries.totalSurveys);
            String pct = "";
            if (summaries.totalSurveys>0) {
                // Unlike the rows, this percentage counts everything not waiting. With 20 total, 5
                // waiting and 10 successes it shows 75.0, while the success share would be 50.
                pct = df1.format(100.0*(1.0-((double)summaries.waiting)/summaries.totalSurveys));
            }            
            footer.getCell(5).setValue(pct);
            
            // Runs after the footer exists, so the footer is included in the styling pass.
            StatusIcons.applyTableStyling(this, true);                
        }
    }

    /**
     * Creates one record per region before any survey is added, so regions without surveys still
     * get a row. Records are keyed by lowercased description, and regions whose descriptions
     * differ only in case share one key, the later one replacing the earlier.
     */
    static class SurveyScheduleByRegionDisplayRecordList {
        public final TrafficSurveyList surveys = new TrafficSurveyList();
        public final HashMap<String, SurveyScheduleByRegionDisplayRecord> rowsByRegionDesc = new HashMap<String, SurveyScheduleByRegionDisplayRecord>();
        
        public SurveyScheduleByRegionDisplayRecordList(SiteGroupList regions) {
            for (SiteGroup rg : regions) {
                rowsByRegionDesc.put(rg.getDescription().toLowerCase(), new SurveyScheduleByRegionDisplayRecord(rg));
            }
        }
        /**
         * Copies the map values and orders them with compareTo, by region description.
         */
        public List<SurveyScheduleByRegionDisplayRecord> getSortedByRegionDesc() {
            ArrayList<SurveyScheduleByRegionDisplayRecord> result = new ArrayList<SurveyScheduleByRegionDisplayRecord>();
            for (SurveyScheduleByRegionDisplayRecord rec : rowsByRegionDesc.values())
                result.add(rec);
            Collections.sort(result);
            return result;
        }
        /**
         * The primary region name is used as the key unchanged, so it must already equal a
         * lowercased description. Matches with no such key are dropped.
         */
        public void add(StationSurveyMatch surveyMatch) {
            String regionDesc = surveyMatch.getPrimaryRegionName();
            SurveyScheduleByRegionDisplayRecord rec = rowsByRegionDesc.get(regionDesc);
            if (rec != null)
                rec.add(surveyMatch);
        }
    }
    
    /**
     * Accumulates survey counts by month and status, plus a running sum of station coordinates
     * used as the region's marker position.
     */
    static class SurveyScheduleByRegionDisplayRecord implements Comparable<SurveyScheduleByRegionDisplayRecord> {
        public final SiteGroup region;
        
        private double[] sumLatLng = new double[2];
        
        private int countLatLng;
        /**
         * Averages the summed station coordinates. With no counted stations it returns 0, 0.
         */
        public double[] getLatLng() {
            double[] result = new double[2];
            if (countLatLng > 0) {
                result[0] = sumLatLng[0]/countLatLng;
                result[1] = sumLatLng[1]/countLatLng;
            }
            return result;
        }
        
        /**
         * index = month-Calendar.JANUARY
         */
        public final MonthValue[] countByMonth = new MonthValue[12];
        private SurveyScheduleByRegionDisplayRecord(SiteGroup rg) {
            region = rg;
            for (int m=0; m<12; m++) {
                countByMonth[m] = new MonthValue();
            }
        }
        /**
         * Counts each survey in the month slot given by element 1 of its start time. The
         * coordinates are added once per match, not once per survey, and only when the latitude is
         * nonzero.
         */
        public void add(StationSurveyMatch surveyMatch) {
            for (TrafficSurvey sv : surveyMatch.surveys) {
                int[] ymdh = sv.getScheduledStartTime_YMDH();
                countByMonth[ymdh[1]].add(sv.getOfficeStatus());
            }
            double[] ll = surveyMatch.station.getLatLng();
            if (ll[0] != 0.0) {
                sumLatLng[0] += ll[0];
                sumLatLng[1] += ll[1];
                countLatLng++;
            }
        }
        /**
         * Sums one status across all twelve months.
         */
        private int _getTotal(TrafficSurveyStatus status) {
            int result = 0;
            for (MonthValue mValue : countByMonth)
                result += mValue.get(status);
            return result;            
        }
        private int _getTotal() {
            int result = 0;
            for (MonthValue mValue : countByMonth)
                result += mValue.total;
            return result;            
        }
        /**
         * Rebuilt from the monthly counts on every call; it is called during addRow and again when
         * building map points.
         */
        public NetworkRegionHTMLTableSummary getSummary() {
            NetworkRegionHTMLTableSummary result = new NetworkRegionHTMLTableSummary();
            result.waiting = _getTotal(TrafficSurveyStatus.STATUS_WAITING);
            result.failures = _getTotal(TrafficSurveyStatus.STATUS_FAILURE);
            result.successes = _getTotal(TrafficSurveyStatus.STATUS_SUCCESS);
            result.totalSurveys = _getTotal();
            return result;
        }
        @Override public int 
        compareTo(SurveyScheduleByRegionDisplayRecord o) {
            return region.compareDesc(o.region);
        }
    }

    /**
     * The status array is indexed by TrafficSurveyStatus ordinal, with one slot more than there
     * are values. total rises on every add.
     */
    static class MonthValue {
        public final int[] status = new int[TrafficSurveyStatus.values().length + 1];
        public int total;
        public void add(TrafficSurveyStatus sts) {
            status[sts.ordinal()]++;
            total++;
        }
        public int get(TrafficSurveyStatus sts) {
            return status[sts.ordinal()];
        }
    }
    
}
