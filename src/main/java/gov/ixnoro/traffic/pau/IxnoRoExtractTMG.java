/*
 * Implements the extractdailytmg server command, which exports TMG files for every station for
 * each day of one year. doPerform loads the full station list once, then for each day calls
 * getDailyFile for each station. Station-days with tallies go to produceDailyFilesForStation,
 * which writes a volume file plus class, speed and per-vehicle files as the station's flags allow.
 * Files from all days and stations are collected, zipped into TMG_<year>.zip in one per-user cache
 * directory, and then deleted.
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
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.ixnovia.io.Zipper;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedOutputType;
import solvedex.traffic.formats.operators.usa.TMG2016MotorizedTrafficExport;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * For each day of the given year, exports daily TMG files for every station and zips them.
 */
public class IxnoRoExtractTMG extends WellalinSystemCommand {

    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "extractdailytmg";
        result.summaryInfo = "Extracts data in daily TMG files";
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
        ArrayList<File> files = new ArrayList<>();
        // The year is the only parameter, at position 0.
        int year = command.getParamAsInt(0);
        GregorianCalendar gc = TimeUtils.newCalendar(year, 0, 1);

        long uniqueID = this.getService().uniqueId();
        File outputDir = this.getService().getReporter().getCache().newExportUserDataCacheItem(env.getUser().getName(), uniqueID).getReportDir();
        StationList stations = new StationList();
        // The ALL key with a null value fetches every station rather than one group; the list is
        // read once and reused for each day.
        this.getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, true, true, -1, stations);
        // Days form the outer loop and stations the inner one, so the whole station list is walked
        // once per day until the calendar reaches the next year.
        while (gc.get(Calendar.YEAR) == year) {
            for (TrafficMonitoringStation tms : stations) {
                RawTrafficData dailyFile = getDailyFile(tms.getClientID(), gc, meter);
                // A station with no tallies on that day adds no files.
                if (dailyFile.numberOfTallies() > 0) {
                    DailyTMGFilesOutputs dailyTMGFiles = produceDailyFilesForStation(dailyFile, tms,outputDir);
                    // Only files that exist on disk are collected, so an export that threw or
                    // wrote nothing is left out of both the zip and the delete loop.
                    files.addAll(dailyTMGFiles.getAllExistingFiles());
                }
            }
            // add normalises across month ends, so adding a day to 31 December lands in the next
            // year and ends the loop.
            gc.add(Calendar.DAY_OF_YEAR, 1);
        }
        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);
        Zipper.zip(fileArray, new File(outputDir,"TMG_"+year+".zip"));
        // Only the collected files are deleted, leaving the zip as the result in the output
        // directory.
        for (File f:files){
            f.delete();
        }
        // Counts files, not stations or days, e.g. 10 station-days that each yield a volume and a
        // class file report 20.
        return "Extracted "+files.size()+" files";
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "year");
        out.printHelpParameter("year", ParamRequiredStatus.always, "Year to export");
    }

    /**
     * Fetches one day of metric data for a station, complete hours only, with tagged records kept;
     * the month is Calendar's zero-based value.
     */
    private RawTrafficData getDailyFile(String stationid, GregorianCalendar date, WimnetProgressMeter meter) throws Exception {
        Configuration.IVRIncludedFieldSelection pvrOptions = getService().getConfiguration().getIVRForTMGFormatDownload(Configuration.Pvr_options.all);
        pvrOptions.removeTaggedRecords = false;
        UnitsUsed.SystemOfUnits units = UnitsUsed.SystemOfUnits.metric;
        RawTrafficData data = this.getService().getPs().getGCExport().getDay(stationid, date.get(Calendar.YEAR),
                date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 1, true, Configuration.Tally_options.completehours, pvrOptions, units, null, meter);
        return data;
    }

    /**
     * type selects which TMG record kind is written; the other options are set the same way as the
     * speed export in IxnoRoBiniSincSpeed.
     */
    private File getTMGFile(RawTrafficData data, String stationid, TMG2016MotorizedOutputType type, File outputDir) throws Exception {
        TMG2016MotorizedTrafficExport exporter = new TMG2016MotorizedTrafficExport();
        exporter.options.outputType = type;
        exporter.options.stationID = stationid;
        exporter.options.use2001 = true;
        exporter.options.includeDayInFileName = true;
        exporter.options.setOutputDir(outputDir);
        exporter.operate(data);
        return exporter.getOutputFile();
    }

    /**
     * Each export is tried on its own, and any exception it throws is discarded, leaving that
     * field null; a failure in one type does not stop the others.
     */
    private DailyTMGFilesOutputs produceDailyFilesForStation(RawTrafficData data, TrafficMonitoringStation tms, File outputdir) {
        DailyTMGFilesOutputs outputs = new DailyTMGFilesOutputs();
        try {
            outputs.volumeFile = getTMGFile(data, tms.getClientID(), TMG2016MotorizedOutputType.VOL, outputdir);
        } catch (Exception ex) {
        }
        // Class, speed and per-vehicle files are only tried when the station's matching flag is
        // set, while a volume file is tried for every station.
        if (tms.isClassStation()) {
            try {
                outputs.classFile = getTMGFile(data, tms.getClientID(), TMG2016MotorizedOutputType.CLA, outputdir);
            } catch (Exception ex) {
            }
        }
        if (tms.isSpeedStation()) {
            try {
                outputs.speedFile = getTMGFile(data, tms.getClientID(), TMG2016MotorizedOutputType.SPD, outputdir);
            } catch (Exception ex) {
            }
        }
        if (tms.isVBV()) {
            try {
                outputs.vbvFile = getTMGFile(data, tms.getClientID(), TMG2016MotorizedOutputType.PVF, outputdir);
            } catch (Exception ex) {
            }
        }
        return outputs;
    }

    /**
     * Holds up to four output files for one station-day; null means that type was not tried or its
     * export threw.
     */
    private static class DailyTMGFilesOutputs {

        private File volumeFile = null;
        private File classFile = null;
        private File speedFile = null;
        private File vbvFile = null;

        /**
         * Returns the files in the order volume, class, speed, vehicle; a non-null file is still
         * skipped if it does not exist on disk.
         */
        public List<File> getAllExistingFiles() {
            ArrayList<File> result = new ArrayList<>();
            if (volumeFile != null && volumeFile.exists()) {
                result.add(volumeFile);
            }
            if (classFile != null && classFile.exists()) {
                result.add(classFile);
            }
            if (speedFile != null && speedFile.exists()) {
                result.add(speedFile);
            }
            if (vbvFile != null && vbvFile.exists()) {
                result.add(vbvFile);
            }
            return result;
        }
    }
}
