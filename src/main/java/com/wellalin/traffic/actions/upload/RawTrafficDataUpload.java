package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.UplinkFileInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Upload action that hands the first received file to a data source's raw file store, optionally
 * emails the owner and logs the upload itself.
 */
public class RawTrafficDataUpload extends UploadableItem {
    /**
     * uploads a raw traffic data file to the data source named in the request
     *
     * @param files files received; only the first one is used
     * @param request request carrying the upload parameters
     * @param meter progress meter
     *
     * @return "ok"
     *
     * @throws Exception
     */
    @Override
    public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter meter)
            throws Exception {
        final RawTrafficDataUploadParams params = new RawTrafficDataUploadParams(request);

        // Only the first file is used; an empty list makes get(0) throw IndexOutOfBoundsException
        // before anything is stored.
        return receive(files.get(0), params, request.getUser());
    }

    /**
     * Upload options read from the request; also passed to addRawFile as the UplinkFileInfo, so
     * batch id, field tech and notes travel with the file.
     */
    public static class RawTrafficDataUploadParams implements UplinkFileInfo {
        /**
         * data source name
         */
        public final String dsname;
        /**
         * subdirectory of the data source to place the data to, or null
         */
        public final String subFolder;
        /**
         * <code>true</code> to reload ds summary
         */
        public boolean reloadSummary = true;
        /**
         * the 'message' body of the email notification to send or null if email shouldn't be sent
         */
        public final String sendEmailMessage;

        /**
         * A message of zero or one character counts as no message, so no email is sent for it.
         */
        public boolean shouldSendEmail() {
            return  sendEmailMessage != null && sendEmailMessage.length() > 1;
        }
        /**
         * if <code>true</code>, overwrite existing file.
         */
        public boolean forceOverwrite = false;

        /**@see	UplinkFileInfo#batchID()*/
        private final long batchID;

        /**@see	UplinkFileInfo#fieldTech()*/
        private final String fieldTech;

        /**@see	UplinkFileInfo#fieldTechComments()*/
        private final String fieldTechComments;

        public RawTrafficDataUploadParams(BIASServletRequestWrapper request) throws Exception {
            // The data source name is mandatory; assertString fails the whole upload when it is
            // absent, before any file is touched.
            dsname = request.assertString("datasource_name");
            subFolder = request.getParameter("datasource_subdir", null);
            reloadSummary	= request.getParameter("reloaddssummary", reloadSummary);
            sendEmailMessage = request.getParameter("messagebody", null);
            forceOverwrite	= request.getParameter("overwrite", forceOverwrite);
            // When "batchid" is absent the batch id is -1.
            batchID = request.getParameter("batchid", -1);
            fieldTech = request.getParameter("fieldtech", null);
            fieldTechComments = request.getParameter("notes", null);
        }

        @Override
        public String fieldTech() {return fieldTech;}
        @Override
        public String fieldTechComments() {return fieldTechComments;}
        @Override
        public long batchID() {return batchID;}
    }


    private String receive(File file, RawTrafficDataUploadParams params, User user) throws Exception {
        // target data source
        DataSource ds = getService().getDataloader().getDataSource(params.dsname);
        // The file is stored before any email or log step, so a failure there leaves the file in
        // place.
        DataSource.FileReceiptData receipt = ds.addRawFile(file, params.subFolder, params.forceOverwrite, params.reloadSummary,
                params);

        // Email failures are swallowed on purpose so a stored upload still returns "ok".
        if (params.shouldSendEmail()) {
            // send email
            try {
                getService().getSendMail().sendDataUploadConfirmationEmailToOwner(ds, params.sendEmailMessage, user);
            } catch (Exception e) {
                // ignore errors of the email notification process
            }
        }
        // Logging is left to the data source's properties; selfLogging() returning true tells the
        // caller not to log again.
        if (ds.getProps().getShouldLogActivity()) {
            // The last log field is "totalSize:fileCount" from the receipt, for example "2048:3".
            super.log(user, "uploadrawfile", params.dsname, file,
                    receipt.totalSize+":"+receipt.fileCount);
        }
        return "ok";
    }



    @Override
    public boolean selfLogging() {
        return true;
    }
}
