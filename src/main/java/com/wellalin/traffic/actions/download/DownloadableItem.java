package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.ixnovia.io.Zipper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for one downloadable item: getInfo() describes the download, and getFile() produces the
 * file to send.
 */
public abstract class DownloadableItem {

    private BIASServletRequestWrapper request;
    private String id;

    protected final void setRequest(BIASServletRequestWrapper req) {
        request = req;
    }

    protected BIASServletRequestWrapper getRequest() {
        return request;
    }

    protected WimnetServiceImpl getService() {
        return WimnetWebHelper.getWimnetService();
    }

    protected abstract DownloadableItemInfo getInfo() throws Exception;

    protected abstract File getFile(final DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception;

    /**
     * Splits at the last dot: "a.b.csv" gives "a.b" and "csv"; with no dot the extension slot
     * stays null. A trailing dot gives an empty extension.
     */
    public static String[] splitNameAndExt(String fileName) {
        String[] result = new String[2];
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > -1) {
            result[0] = fileName.substring(0, dotIndex);
            result[1] = fileName.substring(dotIndex + 1);
        } else
            result[0] = fileName;
        return result;
    }

    protected final File createTempFile(final DownloadableItemInfo downloadInfo) throws Exception {
        // Adds the leading dot the info extension lacks, so "csv" becomes ".csv".
        return createTempFile("." + downloadInfo.getExtension(), getRequest().getUser());
    }

    protected final File createTempFile(final String ext, User user) throws Exception {
        // A missing user is swapped for a guest user, so anonymous requests still get a report
        // folder.
        if (user == null)
            user = new User("guest");
        File dir = this.getService().getConfiguration().makeUserReportFolder(user, id, false).reportToFolder;
        // The id set through setId() picks the report folder; if it was never set, null is passed
        // along.
        return File.createTempFile("temp", ext, dir);
    }

    public final File createTempDir(final DownloadableItemInfo downloadInfo, User user) throws Exception {
        // The user is not replaced here when null, unlike createTempFile; the downloadInfo
        // argument is not used.
        File dir = this.getService().getConfiguration().makeUserReportFolder(user, id, true).reportToFolder;
        return dir;
    }

    /**
     * zip from one folder all files and put into single zip archive
     * IN: dirName - folder to search for files (sub-folders too if recurseDirectories is true)
     * OUT: zipFileName - name of zip file
     */
    protected void zipDir(String dirName, String zipFileName, boolean recurseDirectories) throws Exception {
        Map<String, String> map = new HashMap<>();
        getFilenames(dirName, map, recurseDirectories, "");
        Zipper.zipList(map, zipFileName);
    }


    /**
     * get all files from given folder (sub-folders too if recurseDirectories is true)
     * IN: dirName - given folder
     * OUT: result - map<key> = absolute file name (with path), <value> = entry in zip, if null then no dir is used, only files
     * IN: recurseDirectories - true / false
     * IN: entryOffset - if specified = "someDirname\\", then put all entries under this dirname with all subdirs of this dir
     */
    private void getFilenames(String dirName, Map<String, String> result, boolean recurseDirectories, String entryOffset) {
        File dir = new File(dirName);
        // A missing folder adds nothing, so the zip is built from an empty list.
        if (!dir.exists())
            return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    String entry = null;
                    // A null entry keeps only the file name; top-level files get null even when
                    // recursing, since the offset starts empty.
                    if (recurseDirectories && entryOffset.length() > 0)
                        entry = entryOffset;
                    result.put(files[i].getAbsolutePath(), entry);
                } else {
                    if (recurseDirectories) {
                        // Subfolders add "name\\" to the offset, so a file two levels down gets
                        // the entry "a\\b\\".
                        getFilenames(files[i].getAbsolutePath(), result, true, entryOffset + files[i].getName() + "\\");
                    }
                }
            }
        }
    }


    protected static void zipFile(String inputFileName, String zipFileName) throws Exception {
        List<String> files = new ArrayList<>();
        files.add(inputFileName);
        Zipper.zipList(files, zipFileName);
    }

    @Override
    public final String toString() {
        // Returns null until setId() is called.
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }


    protected void throwException(String msg, Object param) throws Exception {
        throw new Exception(msg + ": " + param);
    }
}
