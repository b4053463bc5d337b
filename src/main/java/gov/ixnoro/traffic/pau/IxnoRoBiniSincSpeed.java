/*
 * Implements the extractirdspeedtmg server command. For each station in the named station group it
 * walks every day of one year, fetches that day's vehicle records, rebuilds the speed bins with
 * the chosen first-bin width, and writes one TMG speed file for each day that has observations.
 * doPerform collects each station's file list from doOneStation, which calls getTMGFile for each
 * exported day. All files go into one per-user cache directory, are zipped there into
 * IRDSpeed_<year>.zip, and are then deleted, so only the zip remains. The FirstBIN enum maps the
 * optional third parameter to the upper edge of the first bin.
 */
package gov.ixnoro.traffic.pau;

import bias.security.User;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.ixnovia.io.Zipper;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.operators.RebuildSpeedBinsFromVehicles;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedOutputType;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedTrafficExport;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Rebuilds speed bins from the individual vehicle records and exports daily TMG speed files
 * for every station in a station group, zipped per year.
 */
public class IxnoRoBiniSincSpeed extends WellalinSystemCommand {

    /**
     * Choices for the optional binning parameter; name() is both the id and the text a user types,
     * e.g. mph10.
     */
    private enum FirstBIN implements NameDescriptionInterface {
        mph10(10), mph15(15), mph20(20);

        private final int mph;

        FirstBIN(int mph) {
            this.mph = mph;
        }

        /**
         * Converts the bin edge to km/h for setFrom, e.g. mph20 gives 20 × 1.60934 = 32.1868 and
         * mph10 gives 16.0934.
         */
        public double getKPH() {
            return mph * 1.60934;
        }

        @Override
        public String getId() {
            return name();
        }

        @Override
        public String getDescription() {
            return "First bin 0 to " + mph;
        }

    }

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "extractirdspeedtmg";
        result.summaryInfo = "Uses the indicidual vehicle records to create TMG Speed files.  When complete, a zip file will apear in the Data Archive screen.";
        // The string returned by doPerform is what is printed when the command completes.
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        ArrayList<File> files = new ArrayList<>();
        // Parameters are positional: the group description, then the year, then the optional
        // binning name.
        String sgDesc = command.getParam(0);
        int year = command.getParamAsInt(1);
        // An omitted binning falls back to mph20; a name that matches no constant makes
        // Enum.valueOf throw IllegalArgumentException before any data is read.
        FirstBIN binningScheme = FirstBIN.valueOf(command.getParam(2, FirstBIN.mph20.name()));
        //get list of stations
        SiteGroup sg = this.getService().getPs().getPsSitegroup().getSiteGroupByDescription(sgDesc);
        StationList sl = new StationList();
        // The group is looked up by its description, and its name is then used as the search key
        // to fill sl with that group's stations.
        this.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), true, true, -1, sl);
        long uniqueID = this.getService().uniqueId();
        // The output directory is a new cache item keyed by the user's name and a fresh unique id,
        // and every daily file and the zip are written there.
        File outputDir = this.getService().getReporter().getCache().newExportUserDataCacheItem(env.getUser().getName(), uniqueID).getReportDir();
        for (TrafficMonitoringStation tms : sl) {
            ArrayList<File> stationFiles = doOneStation(tms, year, outputDir, binningScheme, meter);
            files.addAll(stationFiles);
        }
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        // The zip is written into the same directory as the daily files it packs.
        Zipper.zip(fileArray, new File(outputDir, "IRDSpeed_" + year + ".zip"));
        // After zipping, the daily files are removed and only the archive stays; the boolean
        // result of delete is not checked.
        for (File f : files) {
            f.delete();
        }
        // The count is of daily files, not stations, e.g. two stations with 300 data days each
        // report 600.
        return "Exported " + files.size() + " files";
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "sgdesc,year,binning");
        out.printHelpParameter("sgdesc", ParamRequiredStatus.always, "The Station Group containing the iSINC stations");
        out.printHelpParameter("year", ParamRequiredStatus.always, "Year to export");
        out.printHelpParameter("binning", ParamRequiredStatus.notrequired, "A flag that indicates the first bin step.", "Default is 20MPH.", FirstBIN.values());
        out.printExample(getCommand(), "WIM,2022,mph10", "Exports data for all sites in teh WIM station group in 2022.  THe first step is 0-10 MPH ", null);
        out.printExample(getCommand(), "WIM,2022", "Exports data for all sites in teh WIM station group in 2022.  THe first step is the default 0-20 MPH ", null);
    }

    private ArrayList<File> doOneStation(TrafficMonitoringStation tms, int year, File outputDir, FirstBIN binningScheme, WimnetProgressMeter meter) throws Exception {
        ArrayList<File> files = new ArrayList<>();
        // The loop runs until adding a day moves the calendar into the next year; when it starts
        // on the year's first day, that is 365 passes, or 366 in a leap year.
        GregorianCalendar gc = TimeUtils.newCalendar(year, 0, 1);
        UnitsUsed.SystemOfUnits units = UnitsUsed.SystemOfUnits.metric;
        while ((gc.get(Calendar.YEAR) == year)) {
            // A field selection is fetched for each day and set to keep tagged records before it
            // is passed to getDay.
            Configuration.IVRIncludedFieldSelection pvrOptions = this.getService().getConfiguration().getIVRForTMGFormatDownload(Configuration.Pvr_options.all);
            pvrOptions.removeTaggedRecords = false;
            // Requests one day in metric units with complete hours only; Calendar.MONTH is
            // zero-based, so January is passed as 0.
            RawTrafficData data = this.getService().getPs().getGCExport().getDay(tms.getClientID(),
                    gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH), 1, true, Configuration.Tally_options.completehours, pvrOptions, units, null, meter);
            // Days without observations produce no file, so the returned list can be shorter than
            // the number of days, or empty.
            if (data.observations().size() > 0) {
                RebuildSpeedBinsFromVehicles operator = new RebuildSpeedBinsFromVehicles();
                // The header's speed-bin layout is set before the rebuild operator runs on the
                // same data; only the last argument, the first bin's edge in km/h, changes with
                // the scheme.
                data.header.T.TS.setFrom("TMG", 22, 8.0467, binningScheme.getKPH());
                operator.operate(data);
                File f = getTMGFile(data, tms.getClientID(), outputDir);
                files.add(f);
            }
            gc.add(Calendar.DAY_OF_MONTH, 1);
        }
        return files;
    }

    /**
     * Writes one SPD-type TMG export of the day's data into outputDir, with the day included in
     * the file name, and returns the file that the exporter reports.
     */
    private File getTMGFile(RawTrafficData data, String stationid, File outputDir) throws Exception {
        TMG2016MotorizedTrafficExport exporter = new TMG2016MotorizedTrafficExport();
        exporter.options.outputType = TMG2016MotorizedOutputType.SPD;
        exporter.options.stationID = stationid;
        exporter.options.use2001 = true;
        exporter.options.includeDayInFileName = true;
        exporter.options.setOutputDir(outputDir);
        exporter.operate(data);
        return exporter.getOutputFile();
    }
}
