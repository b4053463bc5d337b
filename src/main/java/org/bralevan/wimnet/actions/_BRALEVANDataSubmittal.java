/*
 * Builds a monthly submittal archive for a station group. For each station, it exports each lane's
 * vehicles and tallies to temporary files and passes them through one shared
 * _HeaderAndTallyCalculator. It then writes header comments and merges everything into one RSA
 * file through BRALEVANWriter, counting the station as a WIM or class site. After all stations, it
 * adds a readme, zips the results, copies the zip with a summary under the template directory, and
 * removes the temporary files.
 */
package org.bralevan.wimnet.actions;

import bias.app.Application;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.DataSubmittal;
import com.wellalin.traffic.actions.MonthlyDataSubmittal;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.dao.DayCommentFile;
import com.wellalin.traffic.dao.DayDBFile;
import com.wellalin.traffic.dao.DayTallyFile;
import com.wellalin.traffic.dao.DayVehicleFile;
import com.wellalin.traffic.dao.IMDTallyConsumer;
import com.wellalin.traffic.dao.IMDVehicleConsumer;
import com.wellalin.traffic.dao.db.DayDBFileMerge;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.templates.TemplateResult;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.io.Zipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bralevan.wimnet.BRALEVANWriter;

public class _BRALEVANDataSubmittal extends MonthlyDataSubmittal {

    private String VERSION = "1.35";

    public void doProcess(Application app, User user, SiteGroup stationGroup, String timefilter_vol, String timefilter_class, String timefilter_wim, 
                          String qafilter, int _year, int _month, Map allParams, WimnetProgressMeter meter) throws Exception {

        List<File> resultFiles = new ArrayList<File>();
        List<File> dbFiles = new ArrayList<File>();
        DataSubmittal.SubmittalSummaryRec summaryRec = new DataSubmittal.SubmittalSummaryRec();
        summaryRec.destination = "BRALEVAN";
        summaryRec.dataFormat = "RSA Format";
        summaryRec.setYearMonth(_year, _month);
        updateSummaryRec(summaryRec, stationGroup, user);

        Properties tallyprops = new Properties();
        tallyprops.setProperty("writer", "com.wellalin.traffic.dao.IMDTallyConsumer");
        StationList lsl = new StationList();
        // Fills lsl with the group's stations; the loop below makes one RSA file per station.
        getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroup.getName(), true, true, -1, lsl);
        summaryRec.wim_sites = 0;
        for (int i = 0; i < lsl.size(); i++) {
            meter.progress(i / lsl.size());
            TrafficMonitoringStation spn = lsl.get(i);
            // Only used to name the RSA file, after stepping back one day.
            long lastDate = summaryRec.getFromTime();
            _HeaderAndTallyCalculator htCalculator = new _HeaderAndTallyCalculator(spn, summaryRec.getYear(), summaryRec.getMonth());
            // Two entries per lane plus one: the vehicle file at lane*2, the tally file at
            // lane*2+1, and the comment file last; 3 lanes give 7 entries, indexes 0 to 5 for the
            // lanes and 6 for the comments.
            DayDBFile[] files = new DayDBFile[1 + 2 * spn.size()];
            boolean isVBV = true;
            for (int lane = 0; lane < spn.size(); lane++) {
                int locid = spn.getPosition(lane).getId();
                meter.action(spn.getClientID(), Integer.toString(lane + 1));

                //veh file
                IMDVehicleConsumer outputveh = new IMDVehicleConsumer();
                File outfilename = new File(getWimnetService().getConfiguration().getTempDir(), locid + ".VEH");
                outputveh.setAddress(outfilename);
                outputveh.init(spn);
                htCalculator.clear();
                // Links the calculator after the vehicle writer so its Vehicle filter can push
                // hour-slot end times from the exported vehicles.
                outputveh.join(htCalculator);
                PsVehicle.PsExportVehicle exportveh = WimnetWebHelper.getWimnetService().getPs().getPsVehicle().getProducer(locid, null);
                try {
                    // A throw on any single lane marks the whole station as a class site, yet that
                    // lane's vehicle file is still closed and merged.
                    exportveh.produceFromLocation(summaryRec.getFromTime(), summaryRec.getToTime(), -1, -1, -1, -1, true, -1, outputveh);
                } catch (Exception ex) {
                    isVBV = false;
                    //no per-vehicle data: the site is counted as a class site
                }
                outputveh.close();
                dbFiles.add(outfilename);
                files[lane * 2] = new DayVehicleFile(outfilename.getAbsolutePath(), spn.getId(), locid, true);

                //tly file
                IMDTallyConsumer outputtly = new IMDTallyConsumer();
                outfilename = new File(getWimnetService().getConfiguration().getTempDir(), locid + ".TLY");
                outputtly.setAddress(outfilename);
                htCalculator.clear();
                // For tallies the chain is reversed: the calculator receives the exported tallies
                // and forwards its derived records to the tally writer.
                htCalculator.join(outputtly);
                outputtly.init(spn);
                PsVehicleTallies.PsExportTallies exporttly = getWimnetService().getPs().getPsVehicleTallies().getProducer(locid, meter);
                try {
                    exporttly.getTallies(summaryRec.getFromTime(), summaryRec.getToTime(), true, null, true, htCalculator);
                } finally {
                    // Closes the calculator even if the tally export throws, but that failure is
                    // not caught and ends the whole run.
                    htCalculator.close();
                }
                dbFiles.add(outfilename);
                files[lane * 2 + 1] = new DayTallyFile(outfilename.getAbsolutePath(), spn.getId(), locid, true);
            }
            File outfilename = new File(getWimnetService().getConfiguration().getTempDir(), spn.getId() + ".EVT");
            dbFiles.add(outfilename);
            DayCommentFile dcf = new DayCommentFile(outfilename.getAbsolutePath(), spn.getId(), 0, false);

            // Runs only after every lane's tallies have passed through the calculator, since the
            // headers come from the hour slots those tallies filled; seek(0) then rewinds the file
            // so the merge reads it from the start.
            htCalculator.writeCommentFile(dcf, spn);
            dcf.seek(0);

            files[files.length - 1] = dcf;

            meter.action(spn.getClientID(), "merging");
            // The merge reads every lane file plus the comment file and feeds their contents to
            // the writer joined below.
            DayDBFileMerge dbmerge = new DayDBFileMerge(files);

            // Named from the station's client ID and the date one day before the period start,
            // using the overload below.
            File rsaFile = new File(getWimnetService().getConfiguration().getTempDir(), createBRALEVANFilename(spn, lastDate - TimeUtils.MSEC_IN_DAY, "RSA"));
            BRALEVANWriter bralevanWriter = new BRALEVANWriter();
            bralevanWriter.setOptions(false, true, false);
            bralevanWriter.updateHeaderFromSite(spn);
            bralevanWriter.setAddress(rsaFile);
            bralevanWriter.init(spn);

            dbmerge.join(bralevanWriter);
            dbmerge.produce();
            dbmerge.close();
            // Inputs are closed after the merge has produced its output and before the writer is
            // closed.
            for (int s = 0; s < files.length; s++) {
                files[s].close();
            }
            bralevanWriter.close();
            resultFiles.add(rsaFile);
            // Exactly one of the two counters grows for each station.
            if (isVBV) {
                summaryRec.wim_sites++;
            } else {
                summaryRec.class_sites++;
            }
        }
        // The VEH, TLY and EVT intermediates go to cleanUp only after every station has been
        // merged.
        cleanUp(dbFiles);

        File summaryFile = new File(getWimnetService().getConfiguration().getTempDir(), "readme.txt");
        createReadmeDoc(summaryRec, true, summaryFile);
        resultFiles.add(summaryFile);

        //ok we have a list of resultFiles to zip them up and export them
        String zipFile = getWimnetService().getConfiguration().getTempDir() + createBRALEVANFilename("bralevan", summaryRec.getYear(), summaryRec.getMonth(), 1, "zip");
        File fromFile = new File(zipFile);

        Zipper.zipList(resultFiles, zipFile);
        // With an empty siteId, day 0 and no extension, the folder becomes rep__<year>_MM_00; for
        // example, month index 0 gives _01_00.
        File toFile = new File(getWimnetService().getConfiguration().getTemplateDir() + "sanralsubmittal/" + 
                "rep_" + createBRALEVANFilename("", summaryRec.getYear(), summaryRec.getMonth(), 0, null) + "/result.zip");
        toFile.getParentFile().mkdirs();
        TreeCopy.copyFile(fromFile, toFile);
        TemplateResult.writeSimpleSummary(toFile.getParentFile(), summaryRec.getDescription(user), summaryRec.timeOfGeneration);

        // The copy under the template directory is kept; only the temporary results and the
        // temporary zip are removed.
        cleanUp(resultFiles);
        fromFile.delete();
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Takes the year, zero-based month and day of month from the calendar for lastdate.
     */
    private String createBRALEVANFilename(TrafficMonitoringStation spn, long lastdate, String extension) {
        GregorianCalendar gc = TimeUtils.newCalendar(lastdate);
        return createBRALEVANFilename(spn.getClientID(), gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH), extension);
    }
    
    /**
     * The month is taken zero-based and incremented; the name zero-pads month and day to two
     * digits.
     */
    private String createBRALEVANFilename(String siteId, int year, int javaMonth, int day, String extension) {
        // For example, siteId S1, javaMonth 2, day 5 and extension RSA give S1_<year>_03_05.RSA,
        // and a null extension leaves off the dot.
        javaMonth++;
        StringBuffer sb = new StringBuffer();
        sb.append(siteId).append('_').append(year).append('_');
        if (javaMonth < 10) {
            sb.append('0');
        }
        sb.append(javaMonth).append('_');
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        if (extension != null) {
            sb.append('.').append(extension);
        }
        return sb.toString();
    }

}
