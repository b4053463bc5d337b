/*
 * Gives CRPCALUtils its temp directory, the list of a site's crp files and downloads of stored
 * files, all through the PsFactory taken from the given service. The temp directory path is read
 * from configuration once, at construction.
 */
package org.solrinix.cal44;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.ps.PsFactory;

import java.io.File;

public class CRPCALUtilsContextDefault implements CRPCALUtils.CRPCALUtilsContext {

    private final WimnetServiceImpl service;
    private final PsFactory ps;
    private final File tempdir;

    CRPCALUtilsContextDefault(WimnetServiceImpl wimnetService) {
        service = wimnetService;
        ps = service.getPs();
        tempdir = new File(service.getConfiguration().getTempDir());
    }

    @Override
    public File getTempDir() {
        return tempdir;
    }

    @Override
    public ImageObjectInfoList getCRPFiles(int siteId) throws Exception {
        return ps.getPsSite().getFiles().getFilesOfPurposeForSite(siteId, CRP_FILE_PURPOSE, 0L, 0L);
    }

    private static final String CRP_FILE_PURPOSE = "crp";

    @Override
    public void writeCRPFile(int siteId, String contextName, File f) throws Exception {
        // Downloads the named stored file of the site to the absolute path of f.
        ps.getPsSite().getFiles().getFile(siteId, contextName, f.getAbsolutePath());
    }

}
