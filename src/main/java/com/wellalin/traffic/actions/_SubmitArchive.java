package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.archive.ArchiveImporter;

import java.io.File;

/**
 * Imports raw data into TMC repository from an archived file.
 * @jsp-param _filename mandatory
 * @jsp-order-by
 * @jsp-filter-where
 */
public class _SubmitArchive extends WIMNetAction
{
    /**
     * doProcess.
     *
     * @param application a {@link bias.app.Application} object.
     * @param request a {@link bias.jsp.BIASServletRequestWrapper} object.
     * @param meter a {@link com.wellalin.traffic.WimnetProgressMeter} object.
     * @return a {@link java.lang.String} object.
     * @throws java.lang.Exception if any.
     */
    @Override
    public String doProcess(
            Application application,
            BIASServletRequestWrapper request,
            WimnetProgressMeter meter) throws Exception
    {
        ArchiveImporter ai = new ArchiveImporter(super.getWimnetService());
        // "_filename" is a path on the server's own file system, not an upload. A relative name
        // resolves against the process working directory, and the importer reports its progress to
        // meter.
        ai.importToServer(new File(request.assertString("_filename")), meter);
        return "ok";
    }

}
