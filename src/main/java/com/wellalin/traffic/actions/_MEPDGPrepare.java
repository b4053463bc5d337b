/*
 * Starts MEPDG result builds and stores uploaded load spectra files as saved report results.
 * doProcess passes a site group, a start year, an optional description, a time filter and the
 * progress meter to the MEPDG service. doSave creates a new folder under the template directory
 * and writes the data file plus three property files, so the folder reads as a finished
 * fhwaspectra report.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportRequestIO;
import com.wellalin.traffic.report.util.FHWA2002dgLoadSpectraResult;
import com.ixnovia.apputils.TreeCopy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class _MEPDGPrepare extends WIMNetAction {

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
        // _sitegroup and _yearfrom are required and fail the request when absent, while
        // description and time filter may be null. The meter is passed through so the build can
        // report its progress.
        super.getWimnetService().getMEPDG().buildNewStationGroupResult(
                request.assertString("_sitegroup"),
                request.assertInt("_yearfrom"),
                request.getParameter("_description"),
                request.getParameter("_timefilter"),
                request.getUser(),
                meter);
        return "ok";
    }

    /** Stores an FHWA 2002dg load spectra file as a report result in the template directory. */
    public static void doSave(User user, File filename_in, String description) throws Exception {
        // Each save gets its own folder, named rep_ plus the current time in milliseconds, under
        // fhwaspectra in the template directory.
        File dir_out = new File(new File(WimnetWebHelper.getWimnetService().getConfiguration().getTemplateDir(), "fhwaspectra"),
                "rep_" + System.currentTimeMillis());
        dir_out.mkdirs();

        // The input is copied under the fixed name Traffic.dat, which result.txt below refers to
        // as result 0.
        TreeCopy.copyFile(filename_in, new File(dir_out, "Traffic.dat"));

        Properties props = new Properties();
        File resultProps = new File(dir_out, "result.props");
        FileOutputStream fos = new FileOutputStream(resultProps);
        try {
            // Properties.setProperty rejects null values, so description must not be null here.
            props.setProperty("description", description);
            props.store(fos, "");
        } finally {
            fos.close();
        }

        // query.txt records a non-site fhwaspectra request with empty properties, so the stored
        // result has a matching request beside it.
        ReportRequest query = ReportRequest.createNonSite("fhwaspectra", user, 0, 0, new Properties(), WimnetKeys.EOL_PLATFORM);
        ReportRequestIO rrio = new ReportRequestIO();
        File qryFile = new File(dir_out, "query.txt");
        rrio.write(query, qryFile.getAbsolutePath());

        // result.txt declares exactly one result: numresults 1 and index 0, pointing at
        // Traffic.dat with location 0. It also sets start and end dates of 0, success true, and
        // the class name used to read the result.
        Properties resultprops = new Properties();
        File resFile = new File(dir_out, "result.txt");
        fos = new FileOutputStream(resFile);
        try {
            resultprops.setProperty("datestart", "0");
            resultprops.setProperty("0.resultfile", "Traffic.dat");
            resultprops.setProperty("reportversion", "2.2");
            resultprops.setProperty("numresults", "1");
            resultprops.setProperty("0.locid", "0");
            resultprops.setProperty("reportclass", FHWA2002dgLoadSpectraResult.class.getName());
            resultprops.setProperty("success", "true");
            resultprops.setProperty("dateend", "0");
            resultprops.store(fos, "");
        } finally {
            fos.close();
        }
    }
}
