/*
 * Builds HTML tables that describe a data file which failed processing. toTable assembles a
 * two-column label/value table: download link, data source description, station links, file size,
 * date from the file name, error parameters, message and exception class, then either a link to
 * the duplicate the file collided with or a stack trace box, and finally the raw file lines.
 * toSimpleFileEditor produces only the raw-line view. Both show raw lines only when the data
 * source's licensed decoder reads a text format, and most lookups are wrapped so a failure drops
 * or empties a row instead of aborting the table.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.htmlutils.HTMLTextArea;
import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.io.File;
import java.util.Date;

/**
 * Displays information about an erroneous data file as a table.
 *
 */
public class ProcFileErrorTable {

	/**
	 * Created per user in the constructor; callers may change its public fields before building a
	 * table, and every call reads them afresh.
	 */
	public final ProcFileErrorTableOptions options;

	public ProcFileErrorTable(User user) {
		this.options = new ProcFileErrorTableOptions(user);
	}

	/**
	 * Display a basic editor allowing the user to change the contents of the file.
	 * Always present the RAW contents, so the instrument manager can get a good
	 * understanding of what the problem is. Only files whose decoder can be
	 * determined and uses a text based format are shown; otherwise null is
	 * returned.
	 */
	public HTMLTable toSimpleFileEditor(DataSource datasource, String fileName) throws Exception {

		TrafficFileDecoderInfo decoderInfo = null;
		// Any exception from the service leaves decoderInfo null, which returns null just below.
		try {
			decoderInfo = WimnetWebHelper.getWimnetService().getFileReaders()
					.getLicensed(datasource.getProps().getDecoder());
		} catch (Exception e) {
		}
		if (decoderInfo == null) {
			return null;
		}
		// Files read by a non-text decoder are never shown as raw lines.
		if (!decoderInfo.getFormatIsText()) {
			return null;
		}

		// show the file

		HTMLTable table = new HTMLTable(0, 1, 0, 1);
		DatasourceFileQuality dfq = new DatasourceFileQuality(this.options.user);
		// Writes up to showRawFileLines lines into the single body cell and returns how many were
		// printed; zero printed yields null, the same result as an unusable decoder.
		int didPrintLines = dfq.printLinesFromRawFile(datasource.getRawFile(fileName), this.options.showRawFileLines,
				true, this.options.onClickRawFileLine, table.getBodyRow(0).getCell(0));
		if (didPrintLines > 0) {
			return table;
		}
		return null;
	}

	public HTMLTable toTable(DataSource datasource, FileInfo fileinfo) {
		// The file info's offset address serves as the raw file name here and again for the
		// download link below.
		File f = datasource.getRawFile(fileinfo.getOffsetAddress());

		HTMLTable t = new HTMLTable(0, 0, 0, 2);
		HTMLAnchor a = ViewStationHTMLAnchor.downloadRawFile(datasource.getName(), fileinfo.getOffsetAddress(), true);

		HTMLTableRow row = t.addBodyRow();
		// Only the first row, holding the download link, gets the light red background.
		row.getRowStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
		row.setCellValues(new Object[] { this.options.getMessage(897), a });

		row = t.addBodyRow();
		row.setCellValues(new Object[] { this.options.getMessage(152), datasource.getProps().getDescription() });

		row = t.addBodyRow();
		HTMLObjectList viewStationList = new HTMLObjectList();

		// Passes 0 when linkStationIDToStationScreenOrInfoWindow is true, otherwise 2.
		HTMLAnchor viewStation = ViewStationHTMLAnchor.viewStation(fileinfo.getLoggerId(),
				this.options.linkStationIDToStationScreenOrInfoWindow ? 0 : 2);

		viewStationList.addHTML(viewStation);

		try {
			// If the station lookup or anything after it throws, the row keeps whatever links were
			// added before the failure, at least the view link.
			TrafficMonitoringStation station = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(
					PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, fileinfo.getLoggerId(), false);

			HTMLAnchor editStation = ViewStationHTMLAnchor.editStation(station.getId(), this.options.getMessage(428));
			viewStationList.addSpacer();
			viewStationList.addHTML(editStation);

			double[] latlng = station.getLatLng();
			// The roadway image link is added only when the first coordinate is nonzero.
			if (latlng[0] != 0) {
				ApplicationCustomizationFactory.RoadImageURLService svu = WimnetWebHelper.getWimnetService()
						.getApplicationCustomizationFactory().getRoadwayImageService();
				HTMLAnchor streetView = new HTMLAnchor(svu.toURL(latlng), svu.getExtensionDescription());
				streetView.setToOpenNewWindow();
				viewStationList.addSpacer();
				viewStationList.addHTML(streetView);
			}
		} catch (Exception e) {
		}

		// Filled after the try so this row appears whatever the station lookup did.
		row.getCell(0).setValue(this.options.getMessage(293));
		row.getCell(1).setValue(viewStationList);

		row = t.addBodyRow();
		// File.length() gives the size in bytes, and 0 when the file does not exist.
		row.setCellValues(new Object[] { this.options.getMessage(468), f.length() });

		// Stays null, leaving the value cell empty, when the date in the file name is zero or
		// negative or when formatting throws.
		String datetime = null;
		try {
			long dateInFileName = fileinfo.getDateInFileName();
			if (dateInFileName > 0) {
				datetime = UnitFormatter.create(this.options.user).formatDateTime(new Date(dateInFileName));
			}
		} catch (Exception e) {
		}
		row = t.addBodyRow();
		row.setCellValues(new Object[] { this.options.getMessage(521), datetime });

		row = t.addBodyRow();
		StringBuilder params = new StringBuilder();
		// Null parameters are skipped and each kept one is followed by a space, so {"A", null,
		// "B"} becomes "A B ".
		for (String s : fileinfo.getErrorParams()) {
			if (s != null) {
				params.append(s);
				params.append(' ');
			}
		}
		row.setCellValues(new Object[] { this.options.getMessage(1736), params.toString() });

		row = t.addBodyRow();
		row.getCell(0).setValue(this.options.getMessage(895));
		try {
			// Without a stack trace the call throws and the value cell stays empty, while the
			// label remains.
			row.getCell(1).setValue(fileinfo.getStacktrace().getMessage());
		} catch (Exception e) {
		}

		// The exception class gets its own row only when it is set and differs from
		// WimnetException.
		if (fileinfo.getErrorclass() != null) {
			// tag on the Java exception class. If this is just the WimnetException class,
			// don't bother
			if (!fileinfo.getErrorclass().equals(WimnetException.class.getName())) {
				row = t.addBodyRow();
				row.setCellValues(new Object[] { this.options.getMessage(896), fileinfo.getErrorclass() });
			}
		}

		// Add the duplicate file link, or else the stack trace.

		WimnetException we = fileinfo.getWimnetException();
		// A duplicate-file error shows a link to the colliding file; any other error gets a stack
		// trace box sized by stackTraceWindowLines and spanning both columns.
		if (!this.addDuplicateFileInfo(we, t)) {
			HTMLTextArea txtStackTrace = null;
			try {
				String st = fileinfo.getStacktrace().toString();
				txtStackTrace = HTMLTextArea.newTextArea("stacktrace", st, this.options.stackTraceWindowLines, 130);
				txtStackTrace.setStyleClass("taStack");
				row = t.addBodyRow();
				row.setColSpan(0, 2, txtStackTrace);

			} catch (Exception e) {
			}
		}

		t.columnOperations(0).setBodyStyleClass("tdsubtitle");

		// show the file

		try {
			// A value of 0 or less skips the raw section, including the decoder lookup.
			if (this.options.showRawFileLines > 0) {

				TrafficFileDecoderInfo decoderInfo = null;
				try {
					decoderInfo = WimnetWebHelper.getWimnetService().getFileReaders()
							.getLicensed(datasource.getProps().getDecoder());
				} catch (Exception e) {
				}

				if (decoderInfo != null) {
					if (decoderInfo.getFormatIsText()) {
						row = t.addBodyRow();
						// The spanning row is added before printing, so it remains even when no
						// lines print; it only gets the tbrawdata style when some did.
						row.setColSpan(0, 2, null);
						DatasourceFileQuality dfq = new DatasourceFileQuality(this.options.user);
						int didPrintLines = dfq.printLinesFromRawFile(f, this.options.showRawFileLines, true,
								this.options.onClickRawFileLine, row.getCell(0));
						if (didPrintLines > 0) {
							row.getCell(0).setStyleClass("tbrawdata");
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// Width, style and caption are applied last, after all rows exist.
		t.getTableStyle().boxStyle.setWidthPx(this.options.tableWidthPx);
		t.setStyleClass("tablelist");
		t.setCaption(this.options.getMessage(1920)).setStyleClass("tdtitle");
		return t;
	}

	/**
	 * Returns true only when the error is of the duplicateFile type and a link row was added.
	 * Parameter 0 is read as the colliding file id and parameter 1 as the site id, each defaulting
	 * to "0". For example, parameters "1234" and "7" give file 1234 at site 7, and if the import
	 * file lookup fails the link uses "1234" in place of the offset address.
	 */
	private boolean addDuplicateFileInfo(WimnetException we, HTMLTable t) {

		if (we == null) {
			return false;
		}
		if (we.getExceptionId() != WimnetException.TrafficServerExceptionType.duplicateFile.getId()) {
			return false;
		}

		long fileid = Long.parseLong(we.getParam(0, "0"));
		int siteid = Integer.parseInt(we.getParam(1, "0"));
		HTMLAnchor a = null;
		try {
			TrafficDataFile collision = WimnetWebHelper.getWimnetService().getPs().getPsFileControl()
					.getImportFile(fileid);
			a = ViewStationHTMLAnchor.viewFileDetails(siteid, fileid, collision.getOffsetAddress());
		} catch (Exception ex) {
			a = ViewStationHTMLAnchor.viewFileDetails(siteid, fileid, Long.toString(fileid));
		}
		HTMLTableRow row = t.addBodyRow();
		row.setCellValues(new Object[] { this.options.getMessage(919), a });

		return true;
	}

	/**
	 * The constructor is private, so only the enclosing table creates it, once per table.
	 */
	public class ProcFileErrorTableOptions extends WidgetOptions {
		private ProcFileErrorTableOptions(User u) {
			super(u);
		}

		public int tableWidthPx = 750;

		public boolean linkStationIDToStationScreenOrInfoWindow = true;

		public int stackTraceWindowLines = 10;

		/**
		 * Caps the raw lines printed; toTable treats 0 or less as no raw section, while
		 * toSimpleFileEditor passes it through unchanged.
		 */
		public int showRawFileLines = 30;

		/**
		 * Should be a javascript expression allowing a user to edit a line of the file
		 * in question. This is specific to the page on which this widget is to be
		 * placed
		 */
		public String onClickRawFileLine;
	}
}
