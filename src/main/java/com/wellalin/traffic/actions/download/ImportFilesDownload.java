/*
 * Exports the import-file list of the site given by the required "siteid" parameter as a
 * comma-delimited CSV temp file, with a header and then each entry, using CRLF line endings.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.ImportFileInfoParser;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficDataFileList;

import java.io.File;
import java.io.FileOutputStream;

public class ImportFilesDownload extends DownloadableItem{

	@Override
	protected DownloadableItemInfo getInfo() throws Exception {
		return new DownloadableItemInfo(MimeInfo.MIME_CSV, "importfiles", true);
	}

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter wpm) throws Exception {
		final int siteid = super.getRequest().assertInt("siteid");

		final File f = super.createTempFile(downloadInfo);
		// The stream is closed in finally, so the temp file is released even if the export throws.
		final FileOutputStream out = new FileOutputStream(f);
		try{
			final ImportFileInfoParser ifip = new ImportFileInfoParser(out, "\r\n");
			final TrafficDataFileList ifl = getService().getPs().getPsFileControl().getBySite(siteid, true);
			ifip.printHeader(ifl);
			ifip.exportAllDelim(ifl, ',');
		}finally{
			out.close();
		}
		
		return f;
	}

}
