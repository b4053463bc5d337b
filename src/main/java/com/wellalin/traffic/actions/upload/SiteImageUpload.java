/*
 * Stores an uploaded file, by default an image, among a site's files. The public receive takes
 * only the first uploaded file and fills a SiteImageUploadParams from the request. The static
 * receive then picks the site, removes any file of the same name from it and adds the new content.
 * The params object carries the parsed request values between the two steps.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * uploads a site image and stores it with the site files.
 *
 */
public class SiteImageUpload extends UploadableItem {

    /**
     * uploads a site image. The content is stored with the files of the site.
     * 
     */
    @Override
    public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter meter)
            throws Exception {
        return receive(files.get(0), request, meter);
    }
    
    private String receive(File f, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
        SiteImageUploadParams params = new SiteImageUploadParams();

        // try getting site id or survey id - one of them is expected
        try {
            // Site id is tried first; only if that lookup throws is surveyid required, so a
            // request with neither fails on the surveyid lookup.
            params.siteid = request.assertInt("siteid");
        } catch (Exception ex) {
            params.surveyid = request.assertInt("surveyid");
        }
        params.description = request.assertString("_description");
        // Purpose defaults to image; a name that is not a ContentPurpose constant makes valueOf
        // throw.
        params.purpose = ContentPurpose.valueOf(request.getParameter("_purpose", ContentPurpose.image.name()));
        try {
            final UnitFormatter uf = UnitFormatter.create(request.getUser());
            // The date is parsed in the user's own format; on any failure the _date parameter is
            // read directly, with the current time as its default.
            params.date = uf.parseDate(request.getParameter("_date")).getTime();
        }  catch (Exception ex) {
            params.date = request.getParameter("_date", TimeUtils.now(true));
        }
        
        params.ftm = MimeInfo.fromFilename(f.getName());
        params.f = f;

        receive(params, request.getUser(), meter, getService().getPs());
        return "ok";
    }

    protected static void receive(SiteImageUploadParams params, User user, WimnetProgressMeter meter, 
            PsFactory ps) throws Exception {
        // get station id from survey id if available
        if (params.surveyid > 0) {
            // A positive survey id wins over the site id: the survey's station id is mapped to the
            // site's numeric id. When siteid was read, surveyid stays 0 and this is skipped.
            final String stationID = ps.getPsSurveySchedule().getSurvey(params.surveyid).getStationId();
            params.siteid = ps.getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false).getId();
        }
        // remove old file, if any
        int deletedFiles = 0;
        // The file is opened before the delete, so a file that cannot be opened leaves the
        // existing site file in place.
        FileInputStream fis = new FileInputStream(params.f);
        try {
            // Deleting by file name first makes the upload replace a same-named file on the site
            // rather than add a duplicate.
            deletedFiles = ps.getPsSite().getFiles().deleteFile(user, params.siteid, params.f.getName());
            // add new file
            ps.getPsSite().getFiles().addFile(user, params.siteid, params.getDescriptionForPhoto(), params.purpose.getId(),
                    params.f.getName(), fis, params.ftm.getId(), params.getTime());
        } finally {
            // Runs whether addFile succeeds or throws, so the upload stream is always released.
            fis.close();
        }
    }



    
    /**
     * Mutable holder filled field by field by the private receive before the static receive reads
     * it.
     */
    static class SiteImageUploadParams {
        int siteid;
        int surveyid;
        String description;
        ContentPurpose purpose;
        long date;
        MimeInfo ftm;
        File f;

        public String getDescriptionForPhoto() {
            return description;
        }

        public long getTime() {
            return date;
        }
    }
}
