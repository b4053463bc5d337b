/*
 * Builds an Excel workbook of traffic volumes for a chosen group of stations, so that counts can
 * be checked against the right station records. doPerform reads the group, report kind, year,
 * month and optional day from the command. It gathers the stations through a GroupToCheck
 * constant, sorts them and attaches their primary regions, then hands them to addDailyVolumes or
 * addHourlyVolumes. The daily path writes one sheet per station plus a summary sheet, and the
 * hourly path writes one sheet with a row per monitored position. The workbook is saved under the
 * dataloader root and its absolute path is returned.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.report.impl._VolumeDailyReport;
import com.wellalin.traffic.report.util.VolumeDailyReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.HTMLTableInfo;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;
import com.wellalin.traffic.tagext.laf.report.VolumeSplitDaily;
import com.wellalin.traffic.thirdparty.ms.ExcelPOIWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PATRAudit   extends WellalinSystemCommand {

    @Override
    public void initInfo(WellalinSystemCommandInfo result) {

        result.command 	= "auditpatr";
        result.visibility = CommandVisibility.needsupport;

        result.summaryInfo = "Verify traffic counts for all PATRs";

        result.contextInfo = "Exports the volume split report which can be used to "
                                + "verify PATR data is loading against the correct station records";

        result.shouldLog 	= true;
        // doPerform returns the absolute path of the saved workbook, which this label introduces.
        result.returnValue 	= "Saved to";
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
        result.since = 72;
    }

    @Override
    public void printHelpUsage(User user,MonitorDisplay out) {
        // Parameters are comma separated and read by position in doPerform: 0 group, 1 report, 2
        // year, 3 month (1 to 12), 4 day.
        out.printCommandSyntax(getCommand(), "groupid,reportid,year,month,day");
        out.printHelpParameter("groupid", ParamRequiredStatus.always, "The group to audit", null,GroupToCheck.values());
        out.printHelpParameter("reportid", ParamRequiredStatus.always, "The report to use",null, ReportToCheck.values()) ;
        out.printHelpParameter("year", ParamRequiredStatus.always, "The year to audit");
        out.printHelpParameter("month", ParamRequiredStatus.always, "The month to audit");
        // doPerform falls back to 1 when the day is missing or not a number, and the daily report
        // also starts from whatever day is set.
        out.printHelpParameter("day", ParamRequiredStatus.depends, "The day to audit (if " +
            ReportToCheck.hourly.getId() + " is selected). Defaults to 1");
        // With this example doPerform resolves group patr, the daily report, year 2012 and
        // zero-based month 1, and saves daily_PATR_2012_2.xlsx.
        out.printExample(getCommand(), GroupToCheck.patr.getId() + "," +
                ReportToCheck.daily.getId() + ",2012,2","Audits the February 2012 results",null);

    }

    /**
     * Each constant fills the caller's StationList with the stations of one station group.
     * doPerform matches the first parameter against these lowercase names with valueOf, which is
     * case sensitive, and uses other for anything else.
     */
    enum GroupToCheck implements NameDescriptionInterface {
        patr {
            public void getStations(Configuration_ProgramOptions options,PsSite ps,PsSiteGroup psg,String parameter,StationList result) throws Exception {
                // The group name comes from the default report data in the program options rather
                // than from the command, so parameter is ignored here.
                String gn = options.getDefaultReportData().getStationGroup_Permanent();
                ps.getStations(PsSiteSearchKey.BY_STATIONGROUP, gn, true, true,-1, result);
            }
        },
        wim {
            public void getStations(Configuration_ProgramOptions options,PsSite ps,PsSiteGroup psg,String parameter,StationList result) throws Exception {
                String gn = options.getDefaultReportData().getStationGroup_WIM();
                ps.getStations(PsSiteSearchKey.BY_STATIONGROUP, gn, true, true,-1, result);
            }
        },
        both {
            public void getStations(Configuration_ProgramOptions options,PsSite ps,PsSiteGroup psg,String parameter,StationList result) throws Exception {
                // Both calls add into the same result list, patr stations first and then wim;
                // parameter is passed as null because neither constant reads it.
                GroupToCheck.patr.getStations(options,ps,psg,null,result);
                GroupToCheck.wim.getStations(options,ps,psg,null,result);
            }
        },
        other {
            public void getStations(Configuration_ProgramOptions options,PsSite ps,PsSiteGroup psg,String parameter,StationList result) throws Exception {
                // parameter holds the raw first command parameter, treated as a site group
                // description; the group found is then searched by its name.
                SiteGroup sg = psg.getSiteGroupByDescription(parameter);
                ps.getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), true, true,-1, result);

            }
            // Overrides the upper-case default so that the help listing tells the user to enter a
            // description instead.
            public String getDescription() {
                return "Other station group - enter the group description";
            }
        };

        public String getId() {
            return name();
        }
        public String getDescription() {
            return name().toUpperCase();
        }
        /**
         * Implementations append to result rather than replace it, which is what lets both reuse
         * patr and wim.
         */
        public abstract void getStations(Configuration_ProgramOptions options,PsSite ps,PsSiteGroup psg,String parameter,StationList result) throws Exception;
    }


    /**
     * Unlike GroupToCheck there is no fallback: doPerform's valueOf throws on any id other than
     * daily or hourly.
     */
    enum ReportToCheck implements NameDescriptionInterface {
        daily("Daily report"),
        hourly("Hourly report");

        private String description;
        private ReportToCheck(String d) {
            description = d;
        }
        public String getId() {
            return name();
        }
        public String getDescription() {
            return description;
        }
    }





    /**
     * The workbook is saved only after every station has been processed, so an exception part way
     * through leaves no file.
     */
    @Override
    protected String doPerform(PAUCommandStructure command,ScriptExecutionEnvironment env,MonitorDisplay consoleOut,WimnetProgressMeter meter) throws Exception {
        
        TimeUtils.DateTimeElements from = new TimeUtils.DateTimeElements();
        String param1 = command.getParam(0);
        GroupToCheck groupToCheck = GroupToCheck.other;
        // A null or unknown name makes valueOf throw; the exception is swallowed and groupToCheck
        // stays other, which treats param1 as a description.
        try {
            groupToCheck = GroupToCheck.valueOf(param1);
        } catch (Exception ex) {
            // else it's a group description - GroupToCheck.other looks the group up by it

        }
        ReportToCheck report = ReportToCheck.valueOf(command.getParam(1));
        from.year = command.getParamAsInt(2);
        // The command takes months as 1 to 12 while DateTimeElements holds them zero-based, so 2
        // (February) becomes 1; the file name and label lookups rely on this.
        from.month = command.getParamAsInt(3) - 1;
        // getParam(int,int) returns 1 when the fifth parameter is missing or not an integer.
        from.day = command.getParam(4, 1);
        // Called after all fields are set and before getTimeInMillis is read below and in the
        // report methods.
        from.reCompute();

        StationList PATRs = new StationList();
        groupToCheck.getStations(super.getService().getConfiguration().getProgramOptions(),
                super.getService().getPs().getPsSite(),
                super.getService().getPs().getPsSitegroup(),
                param1,
                PATRs);
        // Sorting by client id fixes the sheet order in the daily workbook and the row order in
        // the hourly sheet.
        PATRs.sortByClientId();
        // Primary regions are attached here so that addHourlyVolumes can print
        // getPrimaryRegionName for each station.
        super.getService().getPs().getPsSitegroup().attachPrimaryRegions(PATRs);
        // Both report paths advance progress once per station, so the target is the station count.
        meter.setProgressTarget(PATRs.size());
        meter.setAddProgressUpdatesToHistory(false);

        ExcelPOIWriter writer = null;

        // writer is only set inside these cases, so each ReportToCheck constant needs its own case
        // before save is reached below.
        switch(report) {
            case daily: {
                // The nextMSec value computed from the start time is passed as the report's end
                // bound.
                TimeUtils.LastMonthThisMonthNextMonth next = new TimeUtils.LastMonthThisMonthNextMonth(from.getTimeInMillis());
                writer = addDailyVolumes(from, next.nextMSec, PATRs, env.getUser(), meter);
                break;
            }
            case hourly: {
                writer = addHourlyVolumes(from, PATRs, env.getUser(), meter);
                break;
            }
        }

        // The name joins the report id, the upper-case group id, the year and the month converted
        // back to 1 to 12, for example hourly_WIM_2012_2.xlsx. The day is not included, and a
        // description lookup puts OTHER in the group part.
        String fileName = report.getId() + "_" + groupToCheck.getId().toUpperCase() + "_" + from.year + "_" + Integer.toString(from.month+1) + ".xlsx";
        File saveToXLS = new File(super.getService().getConfiguration().getProgramOptions().getDataloaderRoot(), fileName);
        writer.save(saveToXLS);
        return saveToXLS.getAbsolutePath();
    }



    /**
     * Runs the volume-only daily report for each station from the start time to to, renders it
     * with VolumeSplitDaily and adds it as a sheet titled with the station's client id, then adds
     * a summary sheet.
     */
    private ExcelPOIWriter addDailyVolumes(TimeUtils.DateTimeElements from, long to,
             StationList PATRs, User user, WimnetProgressMeter meter) throws Exception  {
        // The argument is the station count plus one, matching one sheet per station and the
        // closing summary sheet.
        ExcelPOIWriter writer = new ExcelPOIWriter(PATRs.size()+1);
        VolumeSplitDaily renderer = new VolumeSplitDaily();
        StandardReportTableFactory.ReportTableFormatOptions options = StandardReportTableFactory.createOptions(user);
        options.showPeakValues = false;
        renderer.init(options);
        _VolumeDailyReport vdr = new _VolumeDailyReport();
        int i = 0;
        ArrayList<StationDailySummaryData> summaries = new ArrayList<StationDailySummaryData>();
        for (TrafficMonitoringStation station : PATRs) {
            // Each station's report covers only that station's own monitored positions.
            VolumeDailyReportResult r = vdr.doReportVolumesOnly(from.getTimeInMillis(), to, station.getMonitoredPositions());        
            StationDailySummaryData summary = new StationDailySummaryData(station);
            summaries.add(summary);
            summary.totals = r.getTotalLine();
            HTMLTableInfo tableInfo = new HTMLTableInfo();
            tableInfo.table = renderer.toTableResult(r, station.getMonitoredPositions().asArray());
            tableInfo.title = station.getClientID();
            // The message id is 176 plus the zero-based month, so February 2012 requests message
            // 177 followed by ", 2012".
            tableInfo.directionInfo = LanguageLabel.getMessage(176+from.month, user) + ", " + from.year;
            writer.addSheet(null, tableInfo);
            // progress receives the count before it is incremented, so the first station reports 0
            // and the last reports size minus 1.
            meter.progress(i++);
        }
        // Added last, so the summary follows every station sheet.
        writer.addSheet(null, createSuperSummaryTable(summaries));
        return writer;
    }

    /**
     * Pairs a station with its report totals for the summary sheet; numberOfLanes counts monitored
     * positions.
     */
    private class StationDailySummaryData {
        private final TrafficMonitoringStation station;
        public VolumeDailyReportResult.TotalLine totals;
        public StationDailySummaryData(TrafficMonitoringStation s) {
            this.station = s;
        }
        public String getClientID() {
            return station.getClientID();
        }
        public int numberOfLanes() {
            return station.getMonitoredPositions().size();
        }
    }

    /**
     * Builds the last sheet of the daily workbook, with one row per station in list order: a
     * 1-based index, the client id and the number of monitored positions. The direction text
     * carries the station count, e.g. "All stations 42".
     */
    private HTMLTableInfo createSuperSummaryTable(List<StationDailySummaryData> summaries) {
        HTMLTableInfo tableInfo = new HTMLTableInfo();
        tableInfo.title = "Summary";
        tableInfo.directionInfo = "All stations " + summaries.size();
        int i = 1;
        HTMLTable table = new HTMLTable(new String[]{"Idx", "Station", "Lanes"});
        for (StationDailySummaryData data : summaries) {            
            HTMLTableRow row = table.addBodyRow();
            row.getCell(0).setValue(i++);
            row.getCell(1).setValue(data.getClientID());
            row.getCell(2).setValue(data.numberOfLanes());
        }
        tableInfo.table = table;
        return tableInfo;
    }

    /**
     * Writes one sheet for the chosen day with a row per monitored position of each station, the
     * hourly volumes in columns 5 to 28 and their sum in column 29.
     */
    private ExcelPOIWriter addHourlyVolumes(TimeUtils.DateTimeElements from,
             StationList PATRs, User user, WimnetProgressMeter meter) throws Exception {
        // One sheet is enough because every station shares the single table.
        ExcelPOIWriter writer = new ExcelPOIWriter(1);
        HTMLTable table = new HTMLTable("Primary Region",
                "Station", "Dir", "Lane", "Ch",
                "00:00",
                "01:00",
                "02:00",
                "03:00",
                "04:00",
                "05:00",
                "06:00",
                "07:00",
                "08:00",
                "09:00",
                "10:00",
                "11:00",
                "12:00",
                "13:00",
                "14:00",
                "15:00",
                "16:00",
                "17:00",
                "18:00",
                "19:00",
                "20:00",
                "21:00",
                "22:00",
                "23:00",
                "Total");
        int s = 0;
        for (TrafficMonitoringStation station : PATRs) {
            int[] locids = station.getMonitoredPositions().toArray();
            for (int i = 0; i < locids.length; i++) {
                int locID = locids[i];
                // Tallies are fetched one position at a time for the chosen year, zero-based month
                // and day; each entry is one hour, and Integer.MIN_VALUE marks an hour with no
                // value.
                int[] tallies = super.getService().getPs().getPsVehicleTallies().getVolumesByDate(new int[] {locID},
                        from.year,
                        from.month,
                        from.day);
                HTMLTableRow row = table.addBodyRow();
                LoggingPosition lp = station.getPositionById(locID);
                // The region is written only on a station's first row, so later rows of the same
                // station leave column 0 blank.
                if (i == 0) {
                    row.getCell(0).setValue(station.getPrimaryRegionName());
                }
                row.getCell(1).setValue(station.getClientID());
                // If getDirection throws, the row falls back to getDirectionTo for that position.
                try {
                    row.getCell(2).setValue(lp.getDirection());
                } catch (Exception ex) {
                    row.getCell(2).setValue(lp.getDirectionTo());
                }
                row.getCell(3).setValue(lp.getLane());
                row.getCell(4).setValue(lp.getChannel());
                int dailyTotal = 0;
                for (int t = 0; t < tallies.length; t++) {
                    // Missing hours leave the cell blank and add nothing to the total; hour t
                    // lands in column t+5, so 00:00 is column 5 and 23:00 is column 28.
                    if (tallies[t] != Integer.MIN_VALUE) {
                        row.getCell(t+5).setValue(tallies[t]);
                        dailyTotal += tallies[t];
                    }
                }
                // A total of zero is left blank; hours of 3, missing and 4 give a Total of 7 with
                // the middle cell blank.
                if (dailyTotal > 0)  {
                    row.getCell(29).setValue(dailyTotal);
                }
            }
            // Progress advances once per station, not per position, matching the target set from
            // the station count.
            meter.progress(s++);
        }
        HTMLTableInfo tableInfo = new HTMLTableInfo();
        tableInfo.table = table;
        tableInfo.title = "All stations";
        // Uses the same month label as the daily sheets with the day added, e.g. message 177 then
        // " 5, 2012" for 5 February 2012.
        tableInfo.directionInfo = LanguageLabel.getMessage(176+from.month, user) + " " +
                from.day + ", " + from.year;
        writer.addSheet(null, tableInfo);
        return writer;
    }

}
