/*
 * Builds an HTML directory listing of a data source's source folder and returns it as a temporary
 * file. The data source is named by the datasource_name parameter. Its decoder, when one can be
 * created, is passed to the listing along with display options and the requesting user's date-time
 * format.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.tagext.laf.DatasourceDirectoryListing;

import java.io.File;

/*
                          D A T A S O U R C E   D I R E C T O R Y   D O W N L O A D
*/
public class DatasourceDirectoryDownload extends DownloadableItem {
   
    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        String dsName = getRequest().assertString("datasource_name");
        DownloadableItemInfo result = new DownloadableItemInfo(MimeInfo.MIME_HTML, dsName+"_dir",
                "html", true, false, true );
        return result;
    }
    
    @Override
    protected File getFile(DownloadableItemInfo downloadInfo, 
            WimnetProgressMeter wpm) throws Exception {
        String dsName = getRequest().assertString("datasource_name");
        DataSource ds = getService().getDataloader().getDataSource(dsName);
        // bfd stays null when createDecoder throws, and the listing is still printed with a null
        // decoder.
        BasicTrafficFileDecoder bfd = null;
        try {
            bfd = ds.createDecoder();
        } catch(Exception e) {
            // listing is produced without a decoder
        }
        DataSourceProperties dsProps = ds.getProps();
        File sourceFolder = dsProps.getSourceFolder();
        UnitFormatter uf = UnitFormatter.create(getRequest().getUser());
        DatasourceDirectoryListing listing = new DatasourceDirectoryListing();
        // Dates in the listing follow the date-time format from the requesting user's unit
        // formatter.
        listing.options.dateFormat = TimeUtils.simpleDateFormat(uf.getDateTimeFormat());
        // showfiles defaults to true when the parameter is absent.
        listing.options.showFiles = getRequest().getParameter("showfiles", true);
        listing.options.indentPx = 12;
        listing.options.folderColor = "blue";
        listing.options.fontSizePt = 9;
        listing.options.foldersFullBold = true;
        listing.options.title = dsProps.getDescription();
        listing.options.subheader = sourceFolder.getAbsolutePath(); 
        File result = super.createTempFile(downloadInfo);
        // The listing is written into the temporary file created for this download, and that file
        // is returned.
        listing.printReportTypeA(sourceFolder,bfd, result);
        return result;
    }
}
