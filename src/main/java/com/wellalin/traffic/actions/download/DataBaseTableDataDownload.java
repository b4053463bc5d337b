/*
 * Exports every row of one database table, named by the tableid parameter, as a CSV file whose
 * name is built from the table id and the current date.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.ParameterNotFoundException;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.tagext.laf.NativeSQLHelper;

import java.io.File;

public class DataBaseTableDataDownload extends DownloadableItem {
    private String getFilename() throws ParameterNotFoundException {
        String tableID = getRequest().assertString("tableid");
        TimeUtils.DateTimeElements ymd = TimeUtils.getYMD_HMS(0);
        // The name joins the table id, year, month plus one and day with underscores. For example,
        // tableid sites with a month field of 2 yields sites_, then the year, then _3_ and the
        // day.
        return tableID + "_" + ymd.year + "_" + (ymd.month + 1) + "_" + ymd.day;
    }

    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        String fileName = getFilename();
        return new DownloadableItemInfo(MimeInfo.MIME_CSV, fileName, MimeInfo.MIME_CSV.getExtension(), false, true, true);
    }

    @Override
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception {
        String tableID = getRequest().assertString("tableid");
        // the table name is concatenated into SQL, so only plain identifiers are accepted
        if (!tableID.matches("[A-Za-z_][A-Za-z0-9_.$]*")) {
            // sites and wim.sites pass the check. 1sites and sites;x fail, because the first
            // character must be a letter or underscore and only letters, digits, underscore, dot
            // and dollar may follow.
            throw new IllegalArgumentException("Invalid table name");
        }

        File result = super.createTempFile(downloadInfo);
        NativeSQLHelper.QueryFile queryFile = new NativeSQLHelper.QueryFile();

        // The query runs against the wellalin alias for any table id, and the progress counter
        // comes from the same meter that supplies the user.
        queryFile.dbAlias = "wellalin";
        queryFile.SQL = "SELECT * FROM " + tableID;
        super.getService().createNativeSQLHelper(wpm.getUser())
            .execAndSaveAsCSV(queryFile, result, wpm.createCounter(1000));
        return result;
    }
}
