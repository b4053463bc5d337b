/*
 * Renders a station's traffic surveys as an HTML table, with one body row for each survey that
 * passes the project and year filters. The header is built from the options flags first. Each row
 * then fills its cells by a running column index in the same order, so any flag that adds a header
 * must also advance the index in every row, even when the cell stays empty. Action cells hold
 * links whose onclick text is an options-supplied prefix followed by the quoted station id, the
 * survey id and the office status id.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A widget that displays a summary of a TrafficSurveyList.
 * It is possible to show a simple list of years and months only,
 * or a more detailed list with status and links.
 */
public class SurveyListSummaryWidget {

    /**
     * Its public fields can be set after construction; toTable reads them on every call, so a
     * change applies to the next table built.
     */
    public final SurveyListSummaryWidgetOptions options;

    /**
     * The options keep the user, and toTable later builds its labels from options.user.
     */
    public SurveyListSummaryWidget(User u) {
        options = new SurveyListSummaryWidgetOptions(u);
    }

    /**
     * Returns a new table on each call. The station supplies the destination directions and the
     * turning-movement flag for every row, while each row's values come from its own survey.
     * hiddenProjects may be null to show all projects, and retrievalComputer is only consulted
     * when field status is shown.
     */
    public HTMLTable toTable(TrafficMonitoringStation station, TrafficSurveyList surveys, final TrafficSurveyFieldRetrieveTimeComputer retrievalComputer,
                             String[] hiddenProjects) {

        SurveyListSummaryWidgetLabels labels = new SurveyListSummaryWidgetLabels(options.user);

        // Header order here must match the cell order in the row loop: year, month, office status,
        // then optional field status, summary, volume, class, speed, turning movement and
        // download.
        ArrayList<String> titles = new ArrayList<String>();
        titles.add(labels.YEAR);
        titles.add(labels.MONTH);
        titles.add(labels.STATUS_O);
        if (options.showFieldStatus)
            titles.add(labels.STATUS_F);
        if (options.showViewLink) {
            titles.add(labels.SUMMARY);
            if (options.onClick_VolumeByHour != null)
               titles.add(labels.VOLUME_BY_HOUR);
            if (options.onClick_ClassByHour != null)
                titles.add(labels.CLASS_BY_HOUR);
            if (options.onClick_SpeedSummary != null)
                titles.add(labels.SPEED);

            if (options.onClick_TurningMovement != null)
                titles.add(labels.TURNING_MVMT);

        }
        // The download column is added with a null title rather than a label.
        if (options.showDownloadLink)
            titles.add(null);
        String[] header = new String[titles.size()];
        titles.toArray(header);
        HTMLTable table = new HTMLTable(header, null);

        // Default styling applies only when no style class was given; a custom class also leaves
        // the header row's own class unset.
        if (options.styleClass != null)
            table.setStyleClass(options.styleClass);
        else {
            table.setStyleClass("tablelist");
            table.getHeaderRow(0).setStyleClass("tdsubtitle");
        }


        for (TrafficSurvey ts : surveys) {

            // Skip surveys belonging to hidden projects
            boolean showProject = true;
            // A survey is hidden when its project id equals any entry of hiddenProjects; the loop
            // keeps scanning after a match, which only repeats the same outcome.
            if (hiddenProjects != null) {
                String projectid = ts.getProjectId();
                for (String id : hiddenProjects) {
                    if (projectid.equals(id))
                        showProject = false;
                }
            }
            if (!showProject)
                continue;

            // Index 0 of the scheduled start array is used as the year and index 1 as the month
            // below; canShow drops rows whose year is blocked.
            int[] survey_scheduled_ymdh = ts.getScheduledStartTime_YMDH();
            // Check if this year's data is permitted (i.e. is not blocked from viewing)
            if (!options.canShow(survey_scheduled_ymdh))
                continue;

            // COL is the next cell to fill and is incremented once per header column, so every
            // value lands under its title.
            int COL = 0;
            HTMLTableRow row = table.addBodyRow();

            row.getCell(COL++).setValue(survey_scheduled_ymdh[0]);
            // The month label is a message found by adding the month value to a fixed base; for
            // example, month value 3 gives message 179.
            row.getCell(COL).setValue(options.getMessage(176 + survey_scheduled_ymdh[1]));
            row.getCell(COL).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
            COL++;
            
            // Office status is always shown, because its header is always present.
            row.getCell(COL++).setValue(ts.getOfficeStatus().getDescription());


            if (options.showFieldStatus) {
                row.getCell(COL).setValue(retrievalComputer.getFieldStatus(ts).getDescription());
                // The visible text is the field status description and the title is the longer
                // text from StatusIcons, both derived through the same retrievalComputer.
                row.getCell(COL).setTitle(StatusIcons.getSurveyFieldStatusText(ts, retrievalComputer, options.uf));
                COL++;
            }

            // The summary cell exists whenever view links are on. It holds an optional Summary
            // link and separator, then either a plain View link or a By Day onclick link.
            if (options.showViewLink) {
                HTMLObjectList summary_list = new HTMLObjectList();

                HTMLAnchor aView1 = null;
                if (options.onClick_Summary != null) {
                    // Builds text such as show('S1', 42, 3) for prefix show, station S1, survey 42
                    // and status id 3; the station id is quoted while the two ids are written as
                    // bare numbers.
                    aView1 = HTMLAnchor.createAsOnclick(labels.SUMMARY, options.onClick_Summary
                            + "('" + ts.getStationId() + "', "
                            + ts.getSurveyId() + ", "
                            + ts.getOfficeStatus().getStatusId() + ")");
                    summary_list.addHTML(aView1);
                    summary_list.addText(" | ");
                }

                HTMLAnchor aByDay = null;

                // With no By Day handler the cell falls back to a station view link for the
                // survey, titled with the client survey id when that id is present.
                if (options.onClick_ByDay == null) {
                    aByDay = ViewStationHTMLAnchor.viewSurvey(ts.getSurveyId(), labels.VIEW);
                    if (ts.getClientSurveyId() != null)
                        aByDay.setTitle(ts.getClientSurveyId());
                } else {
                    aByDay = HTMLAnchor.createAsOnclick(labels.BY_DAY, options.onClick_ByDay
                            + "('" + ts.getStationId() + "', "
                            + ts.getSurveyId() + ", "
                            + ts.getOfficeStatus().getStatusId() + ")");
                }
                summary_list.addHTML(aByDay);

                row.getCell(COL++).setValue(summary_list);

                // Fetched for each survey but always from the same station, so every row lists the
                // same directions.
                int[] dirs = station.getLoggingPositions().destinationDirections();
              
                if (options.onClick_VolumeByHour != null) {
                    HTMLObjectList vol_list = new HTMLObjectList();
                    HTMLObjectList truck_list = new HTMLObjectList();

                    HTMLAnchor vol_a;
                    // The All links pass -1 as the direction; the boolean argument distinguishes
                    // the true and false variants sent to the same handler.
                    vol_a = HTMLAnchor.createAsOnclick(labels.ALL, options.onClick_VolumeByHour
                    + "('" + ts.getStationId() + "', "
                    + ts.getSurveyId() + ", "
                    + ts.getOfficeStatus().getStatusId()
                    + ", true, -1)");
                    vol_list.addHTML(vol_a);

                    HTMLAnchor truck_a;
                    truck_a = HTMLAnchor.createAsOnclick(labels.ALL, options.onClick_VolumeByHour
                            + "('"  + ts.getStationId() + "', "
                            + ts.getSurveyId() + ", "
                            + ts.getOfficeStatus().getStatusId()
                            + ", false, -1)");
                    truck_list.addHTML(truck_a);

                    // Per-direction links are added only when the station logs more than one
                    // destination direction; with a single direction the All link alone covers it.
                    if (dirs.length > 1) {
                        for (int s : dirs) {

                            try {
                                vol_list.addText(" | ");
                                truck_list.addText(" | ");
                                Compass c = Compass.fromCode(s);
                                // The direction label is a message found by adding the compass
                                // code to a fixed base; for example, code 2 gives message 764.
                                String dirLabel = options.getMessage(762 + c.code());

                                // Each direction link repeats the All link's arguments with the
                                // compass code in place of -1.
                                vol_a = HTMLAnchor.createAsOnclick(dirLabel, options.onClick_VolumeByHour
                                        + "('"  + ts.getStationId() + "', "
                                        + ts.getSurveyId() + ", "
                                        + ts.getOfficeStatus().getStatusId()
                                        + ", true, " + c.code() + ")");
                                vol_list.addHTML(vol_a);
                                truck_a = HTMLAnchor.createAsOnclick(dirLabel, options.onClick_VolumeByHour
                                        + "('"  + ts.getStationId() + "', "
                                        + ts.getSurveyId() + ", "
                                        + ts.getOfficeStatus().getStatusId()
                                        + ", false, " + c.code() + ")");
                               
                                truck_list.addHTML(truck_a);
                            } catch (Exception e) {
                                // skip directions that cannot be resolved
                            }
                        }
                    }
                    row.getCell(COL).setValue(vol_list);
                    ++COL;
                }

                if (options.onClick_ClassByHour != null) {
                    // When the survey type has no vehicle class, the cell stays blank but COL
                    // still advances, so later cells stay under their headers.
                    if (hasVehicleClass((ts))) {
                        HTMLObjectList truck_list = new HTMLObjectList();
                        // The first option is whether to use all directions or not
                        HTMLAnchor truck_a;
                        // Class links always pass false as the fourth argument and go to the class
                        // handler; per-direction links replace -1 with the compass code, as in the
                        // volume cell.
                        truck_a = HTMLAnchor.createAsOnclick(labels.ALL, options.onClick_ClassByHour
                                + "('" + ts.getStationId() + "', "
                                + ts.getSurveyId() + ", "
                                + ts.getOfficeStatus().getStatusId()
                                + ", false, -1)");
                        truck_list.addHTML(truck_a);
                        if (dirs.length > 1) {
                            for (int s : dirs) {
                                try {
                                    truck_list.addText(" | ");
                                    Compass c = Compass.fromCode(s);
                                    String dirLabel = options.getMessage(762 + c.code());
                                    truck_a = HTMLAnchor.createAsOnclick(dirLabel, options.onClick_ClassByHour
                                    + "('" + ts.getStationId() + "', "
                                    + ts.getSurveyId() + ", "
                                    + ts.getOfficeStatus().getStatusId()
                                    + ", false, " + c.code() + ")");
                                    truck_list.addHTML(truck_a);
                                } catch (Exception e) {
                                    // skip directions that cannot be resolved
                                }
                            }
                        }
                        row.getCell(COL).setValue(truck_list);
                    }
                    ++COL;
                }

                if (options.onClick_SpeedSummary != null) {
                    // Like the class cell, a survey without speed data leaves the cell blank
                    // and still advances COL.
                    if (hasVehicleSpeed((ts))) {
                        HTMLObjectList speed_list = new HTMLObjectList();
                        // The first option is whether to use all directions or not
                        HTMLAnchor speed_a;
                        // The speed All link passes only the station, survey and status ids, with
                        // no flag and no direction.
                        speed_a = HTMLAnchor.createAsOnclick(labels.ALL, options.onClick_SpeedSummary
                                + "('"  + ts.getStationId() + "', "
                                + ts.getSurveyId() + ", "
                                + ts.getOfficeStatus().getStatusId()
                                + ")");
                        speed_list.addHTML(speed_a);
                        if (dirs.length > 1) {
                            for (int s : dirs) {
                                try {
                                    speed_list.addText(" | ");
                                    Compass c = Compass.fromCode(s);
                                    String dirLabel = options.getMessage(762 + c.code());
                                    // Each per-direction speed link adds the direction code to
                                    // the All link's arguments.
                                    speed_a = HTMLAnchor.createAsOnclick(dirLabel, options.onClick_SpeedSummary
                                            + "('"  + ts.getStationId() + "', "
                                            + ts.getSurveyId() + ", "
                                            + ts.getOfficeStatus().getStatusId()
                                            + ", " + c.code() + ")");
                                   
                                    speed_list.addHTML(speed_a);
                                } catch (Exception e) {
                                    // skip directions that cannot be resolved
                                }
                            }
                        }
                        row.getCell(COL).setValue(speed_list);
                    }
                    ++COL;
                }

                // As with the class and speed cells, COL advances even when the station is not a
                // turning-movement station, leaving the cell blank and keeping the columns
                // aligned.
                if (options.onClick_TurningMovement != null) {
                    // The turning-movement link depends on the station rather than the survey, so
                    // for one station it appears on every row or on none.
                    if (station.isTurningMovement()) {
                       
                       HTMLAnchor tmLink = HTMLAnchor.createAsOnclick(labels.TURNING_MVMT, options.onClick_TurningMovement
                                   + "('"  + ts.getStationId() + "', "
                                   + ts.getSurveyId() + ", "
                                   + ts.getOfficeStatus().getStatusId()
                                   + ")");
                    row.getCell(COL).setValue(tmLink);
                        

                    }
                    ++COL;
                }

            }

            // The download cell shows an image linking to the export page for this survey only
            // when the office status is STATUS_SUCCESS; other rows leave it empty.
            if (options.showDownloadLink) {
                // Download XLS
                if (ts.getOfficeStatus() == TrafficSurveyStatus.STATUS_SUCCESS) {
                    HTMLImage img = StatusIcons.getDownloadImage(labels.DOWNLOAD,
                            WimnetKeys.EXPORT_JSP
                            + "?source=tcdb_surveyxls"
                            + "&surveyid=" + ts.getSurveyId());

                    row.getCell(COL).setValue(img);
                }

                // Advances even for an empty download cell, keeping the rule that each header
                // column consumes one index.
                ++COL;
            }
        }

        return table;
    }

    /**
     * Looks up the survey's type from its type id and reports whether that type carries vehicle
     * classes.
     */
    public static boolean hasVehicleClass(TrafficSurvey ts) {
        TrafficSurveyType stype = TrafficSurveyType.volume;
        try {
            // If the id cannot be resolved the type stays volume, so the answer is then the volume
            // type's hasVehicleClass value.
            stype = TrafficSurveyType.fromID(ts.getTypeOfSurvey());
        } catch (Exception e) {
            // default to volume
        }
        return stype.hasVehicleClass();
    }

    /**
     * Speed and class cells are therefore filled or left blank for exactly the same surveys.
     */
    public static boolean hasVehicleSpeed(TrafficSurvey ts) {
        // Uses the vehicle class indicator
        return hasVehicleClass(ts);
    }

    /**
     * The private constructor means only the enclosing widget creates these options, so each
     * widget has its own instance.
     */
    public static class SurveyListSummaryWidgetOptions extends WidgetOptions {

        private SurveyListSummaryWidgetOptions(User u) {
            super(u);
        }

        /**
         * By default view links are on, field status and the download column are off, and every
         * onClick prefix is null.
         */
        public boolean showViewLink = true;
        public boolean showFieldStatus = false;
        /**
         * Each onClick value is a prefix that gets an argument list appended. A null volume,
         * class, speed or turning-movement prefix drops that column, a null Summary prefix drops
         * the Summary link, and a null By Day prefix switches to a plain View link.
         */
        public String onClick_ByDay;
        public String onClick_VolumeByHour;
        public String onClick_Summary;
        public String onClick_ClassByHour;
        public String onClick_TurningMovement;
        public String onClick_SpeedSummary;

        /**
         * Stores the given list itself, so later changes to that list change which years are
         * shown; null shows all years.
         */
        public void setBlockedYears(List<Integer> value) {
            blockedYears = value;
        }
        public boolean showDownloadLink = false;

        private List<Integer> blockedYears;

        /**
         * Returns false when the survey's year, at index 0 of the array, equals any blocked year;
         * each Integer element is unboxed for the comparison.
         */
        protected boolean canShow(int[] survey_scheduled_ymdh) {
            if (blockedYears == null)
                return true;

            for (Integer by : blockedYears) {
                if (by == survey_scheduled_ymdh[0])
                    return false;
            }

            return true;
        }
    }

    /**
     * This is an inner class, so it needs a widget instance, and toTable builds a fresh one per
     * call from options.user. Some labels come from LanguageLabel for that user, and the rest are
     * fixed English text.
     */
    public class SurveyListSummaryWidgetLabels {

        public SurveyListSummaryWidgetLabels(final User user) {
            VOLUME_BY_HOUR = LanguageLabel.getMessage(1329, user);
            TRUCKS_BY_HOUR = LanguageLabel.getMessage(2041, user);
            CLASS_BY_HOUR = LanguageLabel.getMessage(2086, user);
            SPEED = "Speed";
            TURNING_MVMT = "Turning Movements";
            DOWNLOAD = "Download";
        }
        public final String SUMMARY = "Summary";
        public final String ALL = "All";
        public final String VIEW = "View";
        public final String YEAR = "Year";
        public final String MONTH = "Month";
        public final String STATUS_O = "Office Status";
        public final String STATUS_F = "Field Status";
        public final String BY_DAY = "By Day";

        public final String VOLUME_BY_HOUR;
        public final String CLASS_BY_HOUR;
        public final String SPEED;
        public final String TRUCKS_BY_HOUR;
        public final String TURNING_MVMT;
        public final String DOWNLOAD;
    }
}
