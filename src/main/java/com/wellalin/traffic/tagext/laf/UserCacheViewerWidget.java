/*
 * Builds a table of cached report results, one row per downloadable item, each with a download
 * icon. A delete button is added when a delete JavaScript function name is set in the options.
 * Each item is first treated as a station-based request. If that throws, files are listed from the
 * item's report directory instead, and if that also fails, the first error is shown in a spanning
 * cell. The options object carries the caption message id, the delete function name and the date
 * format used for created and modified times.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheItemList;

import java.io.File;
import java.text.SimpleDateFormat;

public class UserCacheViewerWidget {

	public final UserCacheViewerWidgetOptions options;
		
    public UserCacheViewerWidget(User user) {
    	this.options = new UserCacheViewerWidgetOptions(user);
    	// This one pattern formats both the request creation time and the file last-modified time.
    	this.options.sdf1 = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm");
    }
    
    /**
     * Format the cached report items as a table
     * 
     * @param results cached report items
     * @return table with one row per downloadable item
     */
    public HTMLTable toTable(ReportCacheItemList results) {

    	// Six columns, or seven with a delete button. Only the first five get header text, so the
    	// download and delete columns have empty headers.
    	int cols = 6 + (this.options.hasDeleteBtn() ? 1 : 0);
    	HTMLTable result = new HTMLTable(1, 0, 0, cols);
    	result.setCaption(this.options.getMessage(this.options.captionID));

    	// After the header cells, col is 5; the error row below starts its span there.
    	int col = 0;
    	result.getHeaderRow(0).getCell(col++).setValue(this.options.getMessage(293));
    	result.getHeaderRow(0).getCell(col++).setValue(this.options.getMessage(1578));
    	result.getHeaderRow(0).getCell(col++).setValue(this.options.getMessage(468));
    	result.getHeaderRow(0).getCell(col++).setValue(this.options.getMessage(463));
    	result.getHeaderRow(0).getCell(col++).setValue(this.options.getMessage(464));
    	
    	for (int i=0;i<results.size();i++) {
    		final ReportCacheItem item = results.get(i);
    		try {
    			final ReportRequest req = item.getRequest();
        		addStationBasedReportDownload(result.addBodyRow(), item, req);
    		} catch (Exception ex1) {
        		try {
    				// Fallback for items whose request cannot be read: it looks for "download.dat"
    				// offered as a zip, otherwise any files in the report directory.
    				addOtherReportDownload(result, item, "download.dat", "zip");
        		} catch (Exception ex2) {
        			// show the error in the remaining columns
        			HTMLTableRow row = result.addBodyRow();
        			// With seven columns this spans columns 5 and 6 with the first exception's
        			// message, leaving the first five cells empty.
        			row.setColSpan(col, row.numberOfColumns() - col, ex1.getMessage());
        		}
    		}
    			
    	}
    	
        StatusIcons.applyTableStyling(result, true);
        
        return result;
    }

	private void addStationBasedReportDownload(HTMLTableRow row, ReportCacheItem reqItem, ReportRequest req) throws Exception {
		int col = 0;

		row.getCell(col++).setValue(req.getStationId());
		row.getCell(col++).setValue(this.options.sdf1.format(req.getCreated()));
		// The third column is left empty for station reports, while file rows put the file length
		// there.
		row.getCell(col++).setValue(null);
		row.getCell(col++).setValue(this.options.uf.formatDate(req.getFromTime()));
		row.getCell(col++).setValue(this.options.uf.formatDate(req.getToTime()));
		// An incomplete item gets a placeholder message spanning the download column, plus the
		// delete column when present.
		if (reqItem.isComplete()) {
			final String itemKey = reqItem.getKey().toString();
			// The download is named after the request's stream id plus ".dat" and is requested as
			// a zip.
			String src = ViewStationHTMLAnchor.downloadReportResultUrl(itemKey, req.getStreamId() +".dat", "zip", null, null, null, null);
	    	row.getCell(col++).setValue(StatusIcons.getDownloadImage(this.options.getMessage(762), src));
	    	if (this.options.hasDeleteBtn()) {
	    		// The button's action calls the configured function with the quoted key; for
	    		// example, deleteJS "removeItem" and key "k1" give removeItem('k1').
	    		row.getCell(col++).setValue(HTMLInput.newButton(this.options.getMessage(282), this.options.deleteJS + "('"+ itemKey +"')"));
	    	}
	    
		} else {
			row.setColSpan(col, 
							this.options.hasDeleteBtn() ? 2 : 1, 
							"(" + this.options.getMessage(1579) + ")");
		}
	}

	/**
	 * Default filename is looked at first, otherwise every file in the report directory is listed
	 * @param defaultFileConvertTo use null if not converting
	 */
	private void addOtherReportDownload(HTMLTable table, ReportCacheItem reqItem, String defaultFilename, String defaultFileConvertTo) throws Exception {
		
		// The "reportname/requestid" display name is used only for the default-file row; rows for
		// listed files show the plain file name.
		String nameToUse = reqItem.getKey().getReportname() + "/" + reqItem.getKey().getRequestid();
		final String itemKey = reqItem.getKey().toString();

		final File fileToDownload = new File(reqItem.getReportDir(), defaultFilename);
		// If the default file exists, exactly one row is added. Otherwise each regular file in the
		// directory gets a row and subdirectories are skipped. A null listing, such as for a
		// missing directory, adds no rows.
		if (fileToDownload.exists()) {
			String href = ViewStationHTMLAnchor.downloadReportResultUrl(itemKey, defaultFilename, null, defaultFileConvertTo, null, null, null);
			addOtherReportDownload(table.addBodyRow(), fileToDownload, nameToUse, href, itemKey);
		} else {
			// look for files
			final File[] filesToLookAt = reqItem.getReportDir().listFiles();
			if (filesToLookAt != null) {
				for (File f: filesToLookAt) {
					if (f.isFile()) {
						// Listed files are offered as they are, with no conversion, unlike the
						// default file.
						String href = ViewStationHTMLAnchor.downloadReportResultUrl(itemKey, f.getName(), null, null, null, null, null);
						addOtherReportDownload(table.addBodyRow(), f, null, href, itemKey);
					}
				}
			}
		}
	}

	private void addOtherReportDownload(HTMLTableRow row, File fileToDownload, String nameToUse, String href, String itemKey) throws Exception {
		int col = 0;
		row.getCell(col++).setValue(nameToUse != null ? nameToUse : fileToDownload.getName());
		row.getCell(col++).setValue(this.options.sdf1.format(fileToDownload.lastModified()));
		// The file length in bytes goes into the third column, which station rows leave empty.
		row.getCell(col++).setValue(fileToDownload.length());
		row.getCell(col++).setValue(null);
		row.getCell(col++).setValue(null);
		row.getCell(col++).setValue(StatusIcons.getDownloadImage(this.options.getMessage(762), href));
		if (this.options.hasDeleteBtn()) {
			// A delete button is added only when a key is given; otherwise the last cell stays
			// empty.
			if (itemKey != null) row.getCell(col++).setValue(HTMLInput.newButton(this.options.getMessage(282), this.options.deleteJS + "('"+ itemKey +"')"));
		}
	}
	
	public class UserCacheViewerWidgetOptions extends WidgetOptions {
		private UserCacheViewerWidgetOptions(User user) {
			super(user);
		}

		/**
		 * Message id for the table caption, resolved through getMessage when the table is built.
		 */
		public int captionID = 1576;
		
		public String deleteJS = null;
		
		/**
		 * Format for created and last modified times
		 */
		private SimpleDateFormat sdf1;
		
		/**
		 * The delete column and buttons depend only on deleteJS being non-null, so this also
		 * decides the column count in toTable.
		 */
		public boolean hasDeleteBtn() {
			return this.deleteJS != null;
		}
	}
	
}
