/*
 * Renders lists of station content items as HTML tables in three layouts: a chronological list
 * with optional year-break rows, a matrix of descriptions against years, and a single column of
 * dates and images. All three layouts read their switches from the shared options object built
 * from the user. Download links and URLs come from ViewStationHTMLAnchor, and the inner icon
 * helper picks the download icon for each item's purpose. Set options before calling a render
 * method, because each method reads them while it builds rows.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.ImageObjectInfoList;
import com.wellalin.traffic.common.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Display station content as HTML tables
 */
public class StationContentDisplay {
	
	public final StationContentDisplayOptions options;
	public StationContentDisplay(User user) {
		options = new StationContentDisplayOptions(user);		
	}
	
	/**
	 * Fills title cells in the same order that data rows fill theirs: date, then description, then
	 * data type. The download column gets no title.
	 */
	private void setHeaderRow(HTMLTableRow rw) {
		rw.setStyleClass("tdcolhead");
		int field = 0;
		if (options.showDate) {
			rw.getCell(field++).setValue("Date");
		}
		rw.getCell(field++).setValue("Description");
		if (options.showDataType) {
			rw.getCell(field++).setValue("Data type");		
		}
	}
	
	/**
	 * Escapes a value for use inside a double-quoted JavaScript string
	 */
	private static String jsString(Object value) {
		// Backslashes are doubled before quotes are escaped, so the backslash added in front of a
		// quote is not doubled again; a"b becomes a\"b and a\b becomes a\\b.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Format the object as a HTMLTable
	 */
	public HTMLTable toTable(ImageObjectInfoList wcl) {
		// Sorts the caller's list in place before rendering, so rows and year breaks follow the
		// order that sort produces.
		wcl.sortByDateAndDescription(false);
		HTMLTableRow rw = null;
		int lastYear = 0;
		DownloadImageType img = new DownloadImageType();
		// With year breaks on, the fixed header is not used; instead a title row is repeated after
		// each year row.
		int headerRows = options.showColumnTitles && !options.showYearBreaks ? 1 : 0;
		// The column count is the optional date and data type columns plus description and
		// download, so with every option on it is 4.
		HTMLTable wct = new HTMLTable(headerRows, 0, 0, (options.showDate?1:0) + (options.showDataType?1:0) + 2);
		wct.getTableStyle().boxStyle.setWidthPct(100);
		wct.setStyleClass(options.tableStyleClass());
		if (headerRows == 1) {			
			setHeaderRow(wct.getHeaderRow(0));
		}
		if (options.showTitle) {
			wct.setCaption(options.getMessage(771)).setStyleClass("tdsubtitle");
		}		
		// The stripe flips only for rows that are shown, so the striping stays alternate even when
		// items are filtered out.
		boolean toggle=true;
		for (ImageObjectInfo wc: wcl) {
			if (canShow(wc)) {
				if (options.showYearBreaks) {
					int year = TimeUtils.getYear(wc.getDate().getTime());
					// lastYear starts at 0, so the first shown item opens a year row, and later
					// items open one only when their year differs from the previous shown item's
					// year.
					if (year != lastYear) {
						rw = wct.addBodyRow();
						rw.setStyleClass("tdsubtitle");
						rw.setColSpan(year);
						if (options.showColumnTitles) {
							rw = wct.addBodyRow();
							setHeaderRow(rw);							
						}
						lastYear = year;
					}
				}
				rw = wct.addBodyRow();
				rw.setStyleClass(toggle?"tddataon" : "tddataoff");
				int field = 0;
				if (options.showDate) {
					rw.getCell(field++).setValue(options.uf.formatDate(wc.getDate()));
				}				
				rw.getCell(field++).setValue(wc.getDescription());
				if (options.showDataType) {
					rw.getCell(field++).setValue(wc.getDatatype());
				}
				HTMLImage imgIcon = img.getFromPurpose(wc.getPurpose());
				// Items without a file leave the download cell empty.
				if (wc.hasFilename()) {
					HTMLAnchor dl = ViewStationHTMLAnchor.downloadStationContent(wc, imgIcon);
					if (wc.isImage() && options.onClickImg != null) {
						// Builds a call such as fn("heading", "url", "description") to the
						// configured function name. The heading and description pass through
						// jsString; the URL is used as returned.
						String jsonClick = options.onClickImg + "(\"" + jsString(wc.getHeading()) + "\", \"" +
								ViewStationHTMLAnchor.downloadStationContentUrl(wc) +
								"\", \"" + jsString(wc.getDescription()) + "\")";
						dl = HTMLAnchor.createAsOnclick(imgIcon, jsonClick);
					}
					rw.getCell(field).setValue(dl);
				}
				field++;
				toggle = !toggle;
			}			
		}
		return wct;
	}
	
	/**
	 * Only toTable applies this filter; toImageTable makes its own isImage check, and the matrix
	 * layout shows every item.
	 */
	private boolean canShow(ImageObjectInfo wc) {
		if (options.showOnlyImages) {
			return wc.isImage();
		}
		return true;
	}
	
	/**
	 * Build an HTMLTable grouping the content in wcl by description,
	 * with one column per year holding download links for that year's items
	 * @param wcl Content to check
	 * @return Matrix table
	 */
	public HTMLTable toGroupByTitleYearColumnTable(List<ImageObjectInfo> wcl) {
		DownloadImageType img = new DownloadImageType();
		// look for years
		ArrayList<Integer> uniqueYears = new ArrayList<Integer>();
		// Groups items by description and then by year. The same loop gathers each distinct year,
		// and the years are sorted afterwards so that year columns run in ascending order.
		HashMap<String,HashMap<Integer,ArrayList<ImageObjectInfo>>> allData = new HashMap<String,HashMap<Integer,ArrayList<ImageObjectInfo>>>();
		for (ImageObjectInfo ioi: wcl) {		
			int year = TimeUtils.getYear(ioi.getDate().getTime());
			if (!uniqueYears.contains(year)){
				uniqueYears.add(year);
			}
			HashMap<Integer,ArrayList<ImageObjectInfo>> dataWithTitle = allData.get(ioi.getDescription());
			if (dataWithTitle == null) {
				// Create new
				dataWithTitle = new HashMap<Integer,ArrayList<ImageObjectInfo>>();
				allData.put(ioi.getDescription(), dataWithTitle);
			}
			ArrayList<ImageObjectInfo> filesInYear = dataWithTitle.get(year);
			if (filesInYear == null)  {
				filesInYear = new ArrayList<ImageObjectInfo>();
				dataWithTitle.put(year, filesInYear);
			}
			filesInYear.add(ioi);
		}
		Collections.sort(uniqueYears);
		// construct table header
		HTMLTable result = new HTMLTable(1,0,0,1+uniqueYears.size());
		if (options.showTitle) {
			result.setCaption(options.getMessage(771)).setStyleClass("tdsubtitle");
		}		
		result.setStyleClass("tablelist");
		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		for (int i=0; i<uniqueYears.size(); i++) {
			result.getHeaderRow(0).getCell(i+1).setValue(uniqueYears.get(i));
		}
		boolean toggle = true;
		// Rows follow HashMap key order, so descriptions are not sorted. A null description is a
		// valid key and gets its own row.
		for (String title: allData.keySet()) {
			HTMLTableRow rw = result.addBodyRow();
			rw.setStyleClass(toggle ? "tddataon":"tddataoff");
			rw.getCell(0).setValue(title);
			HashMap<Integer,ArrayList<ImageObjectInfo>> dataWithTitle = allData.get(title);
			for (int i=0; i<uniqueYears.size(); i++) {
				ArrayList<ImageObjectInfo> filesInYear = dataWithTitle.get(uniqueYears.get(i));
				if (filesInYear != null) {
					HTMLObjectList anchors = new HTMLObjectList();
					for (ImageObjectInfo wc: filesInYear) {
						HTMLAnchor a = 	ViewStationHTMLAnchor.downloadStationContent(wc, img.getFromPurpose(wc.getPurpose()));
						anchors.addHTML(a);
					}
					if (anchors.size() > 0) {
						rw.getCell(i+1).setValue(anchors);
					}
				}
			}
			toggle = !toggle;
		}
		return result;
	}
	
	class DownloadImageType {
		/**
		 * Each icon is built once per render call and shared by every row that shows it.
		 */
		private HTMLImage general = new HTMLImage(WimnetKeys.RES_DIR + "download.gif");
		private HTMLImage report = new HTMLImage(WimnetKeys.RES_DIR + "reporticon.png");
		
		public DownloadImageType() {
			general.getImgStyle().noBorder();
			report.getImgStyle().noBorder();
		}
		
		public HTMLImage getFromPurpose(String purpose) {
			try {
				// valueOf throws for a null or unknown purpose, and the catch turns that into the
				// general icon. Any known purpose other than rep also gets the general icon.
				ContentPurpose cp = ContentPurpose.valueOf(purpose);
				switch (cp) {
				case rep: return report;
				}
			} catch(Exception e) {}
			return general;		
		}
	}

	/**
	 * Output as sequence of double rows. 
	 * Top row is the date
	 * Bottom row is the image
	 */
	public HTMLTable toImageTable(List<ImageObjectInfo> wcl) {
		// Non-image items add no rows, so the table has two rows for each image.
		HTMLTable table = new HTMLTable(0,0,0,1);
		if (options.showTitle) {
			table.setCaption(options.getMessage(771)).setStyleClass("tdsubtitle");
		}
		table.setStyleClass(options.tableStyleClass());
		table.getTableStyle().textStyle.setTextAlign(CSS_Constants.center);
		for (ImageObjectInfo wci: wcl) {
			if (wci.isImage()) {
				table.addBodyRow().getCell(0).setValue(options.uf.formatDate(wci.getDate()));
				// The image source is the download link's href; a null icon is passed because only
				// the URL is used.
				HTMLImage img = new HTMLImage(ViewStationHTMLAnchor.downloadStationContent(wci, null).getHref());
				img.setTitle(wci.getDescription());
				if (options.imageClassname != null) {
					img.setStyleClass(options.imageClassname);
				}
				table.addBodyRow().getCell(0).setValue(img);
				
			}			
		}
		return table;
	}
	
	public static class StationContentDisplayOptions extends WidgetOptions {
		private StationContentDisplayOptions(User u) {
			super(u);
			styleClass = "tablelist";
		}
		
		public String tableStyleClass() {
			return styleClass;
		}
		/**
		 * Show year breaks in header column?
		 */
		public boolean showYearBreaks = true;
		
		public boolean showTitle = false;
		public boolean showColumnTitles=true;
		public boolean showDate = true;
		public boolean showDataType = true;
		
		/**
		 * Optional CSS class name to apply to displayed images
		 */
		public String imageClassname = null;
		/**
		 * Name of a JavaScript function. When it is set, image downloads become onclick calls to
		 * that function with the heading, URL and description.
		 */
		public String onClickImg;
		private boolean showOnlyImages = false;
		
		public void showOnlyImages() {
			this.showOnlyImages = true;
		}
	}

	
}
