/*
 * Renders an HTML form table that maps each location id in a raw traffic file to a logging
 * position of its station. print builds a decoder from the data source's decoder key and goes on
 * only when that decoder implements IsTreatable. It then resolves the station, either the one
 * passed in or one looked up by the file's logger id. Rows come from the user treatment stored for
 * the file's offset address if there is one, otherwise from the location ids the decoder reads
 * from the raw file. Each row pairs a hidden "fileLoc_<n>" input with a "locid_<n>" select, so a
 * submitted form carries matching indexed pairs.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.UserTreatmentFileData;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.io.File;
import java.io.Writer;

public class FileLocationMatcherWidget {
	
	public static class FileLocationMatcherWidgetOptions extends WidgetOptions {
		private FileLocationMatcherWidgetOptions(User user) {
			super(user);
		}
		/**
		 * Defaults to true; when false the table gets no footer row and shows neither button.
		 */
		public boolean addButtons = true;
		public boolean addCheckbox;
		/**
		 * Script for the delete button, which appears only when a stored treatment is shown and
		 * this is non-null.
		 */
		public String onDelete;
	}
	
	public final FileLocationMatcherWidgetOptions options ;

	public FileLocationMatcherWidget(User user) {
		this.options = new FileLocationMatcherWidgetOptions(user);
	}
	
	/**
	 * Looks up the decoder info registered under decoderKey and instantiates its class
	 * reflectively through the no-argument constructor; the cast throws if that class is not a
	 * BasicTrafficFileDecoder.
	 */
	private BasicTrafficFileDecoder newReader(String decoderKey) throws Exception {
		TrafficFileDecoderInfo info = WimnetWebHelper.getWimnetService().getFileReaders().doQuery(decoderKey);
		return (BasicTrafficFileDecoder) (Class.forName(info.pclassname).newInstance());
	}
	
	/**
	 * @param station station of the file; looked up from the file's logger id when null
	 * @return Returns flag as to whether data source has printed user treatment such as which file locations point to which lanes
	 */
	public boolean print(Writer out,FileInfo fi, DataSource ds, TrafficMonitoringStation station) throws Exception {
		// With no data source or file info there is nothing to print, so it returns false without
		// writing.
		if (ds == null || fi == null)
			return false ;
		// create reader from data source
		BasicTrafficFileDecoder basicDecoder = newReader(ds.getProps().getDecoder()) ;
		// Only decoders that can report location ids are handled; any other decoder yields false
		// with no output.
		if (!(basicDecoder instanceof TrafficFileDecoder.IsTreatable))
			return false ;
		
		boolean result = false ;
		File rawFile = ds.getRawFile(fi.getOffsetAddress()) ;
		
		TrafficFileDecoder decoder = (TrafficFileDecoder) basicDecoder ;
		// Configuration and address are set before the decoder is asked for location ids further
		// down.
		decoder.setConfig(ds.getProps().getDecoderConfig());
		decoder.setAddress(rawFile.getAbsolutePath());
		// do lookup on site
		String stationID = fi.getLoggerId() ;
		// A station passed in is used as is, and a lookup happens only when it is null. Any
		// exception from the lookup is replaced by a placeholder station built with 0 whose client
		// id is the file's logger id.
		try {
			if (station == null) {
				station = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
			}
		}
		catch(Exception ex) {
			// unknown station
			station = new TrafficMonitoringStation(0);
			station.setClientID(stationID);
		}
		// When the file has no logger id, the station's client id stands in.
		if (stationID == null)
			stationID = station.getClientID();
		HTMLTable table = null ;
		
		// A stored treatment takes precedence, and result becomes true only in this branch, so the
		// return value tells whether saved mappings were shown.
		UserTreatmentFileData currentTreatment = ds.getUserTreatment(fi.getOffsetAddress());
		if (currentTreatment != null) {
			table = toTableFromCurrentTreatment(currentTreatment,station.getLoggingPositions());
			result = true ;
		}
		else {
			TrafficFileDecoder.IsTreatable isTreatable = (TrafficFileDecoder.IsTreatable) decoder;
			int[] locIds = isTreatable.getLocIDs(rawFile, station);
			table = toTableFromMetaData(locIds,station.getLoggingPositions());
		}
		
		// With a null writer the call only reports whether a treatment exists and renders nothing.
		if (out != null && table != null) {
			HTMLRenderer.render(out,table) ;
		}
		return result ;
	}
	
	/**
	 * Builds one row per location id read from the file, and every select starts on the "-1"
	 * no-selection entry.
	 */
	private HTMLTable toTableFromMetaData(int[] fileLocIds,LoggingPositionList locations) throws Exception {
		HTMLTable table = createStandardTable(false, options.getMessage(1535), null);
		for (int row = 0; row < fileLocIds.length; row++) {
			HTMLSelect select = newHTMLSelect(locations, row);
			addRowData(row, fileLocIds[row], select, table);
		}
		return table ;
	}
	
	private HTMLTable toTableFromCurrentTreatment(UserTreatmentFileData currentTreatment,LoggingPositionList locations) throws Exception {
		HTMLTable table = createStandardTable(true,currentTreatment.sourceOfTreatment,currentTreatment.overrideStationId) ;
		int row = 0;
		// Rows follow the iteration order of the treatment's lane data. Each file location id is
		// then looked up again, so its select can preselect the stored logging position.
		for (int fileLocId : currentTreatment.getLaneData()) {
			HTMLSelect select = newHTMLSelect(locations, row);
			select.selectValue(currentTreatment.getLaneData(fileLocId).intValue()) ;
			addRowData(row,fileLocId,select,table) ;
			row++;
		}
		return table ;
	}
	
	
	/**
	 * The row index in "locid_<row>" ties this select to the hidden "fileLoc_<row>" input added by
	 * addRowData. "-1" marks no selection, and only one value can be chosen.
	 */
	private HTMLSelect newHTMLSelect(LoggingPositionList list,int row) {
		LocationSelectWidget lsw = new LocationSelectWidget(options.user,"locid_"+row);
		lsw.options.noSelection = "-1" ;
		HTMLSelect select = lsw.toSelect(list,-1) ;
		select.setMultiselect(false) ;
		return select ;
	}
	
	private void addRowData(int row,int fileLocId,HTMLSelect select,HTMLTable table) throws Exception {
		HTMLTableRow result = table.addBodyRow() ;
		String info = null ;
		try {
			// If the logging position lookup or labeling fails, the row shows an error text with
			// the id instead of aborting the whole table.
			LoggingPosition lp1 = WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPosition(fileLocId);
			info = LocationLabeling.getLaneDirStringWithMFRAndChannel(lp1,true,options.user) ;
		}
		catch(Exception ex) {
			info = "ERROR FINDING LOC: "+fileLocId ;
		}
		HTMLObjectList ol = new HTMLObjectList();
		ol.addText(info);
		ol.addHTML(HTMLInput.newHidden("fileLoc_"+row,fileLocId));
		result.setCellValues(ol,select) ;
	}
	private HTMLTable createStandardTable(boolean treatmentFileExists,String sourceText,String stationID) {
		// Header rows are sized to what follows: two when a treatment exists (source line plus
		// column headings), otherwise one. A footer row is added only when buttons are enabled.
		HTMLTable table = new HTMLTable(treatmentFileExists ? 2 : 1,0,options.addButtons ? 1 : 0,2) ;
		table.setCaption(options.getMessage(1918)) ;
		table.getTableStyle().textStyle.setTextAlign(CSS_Constants.right) ;
		
		// h counts the header rows in use, so the column headings land in row 1 below the source
		// row, or in row 0 when there is no source row.
		int h = 0 ; 
		if (treatmentFileExists) {
			HTMLTableRow sourceRow = table.getHeaderRow(h++) ;
			sourceRow.setColSpan(options.getMessage(1401) +": "+sourceText) ;
			sourceRow.getCell(0).getCellStyle().fontStyle.setItalic() ;
		}
		
		HTMLTableRow colHeadRow = table.getHeaderRow(h);
		colHeadRow.getCell(0).setValue(options.getMessage(2122)) ;
		colHeadRow.getCell(1).setValue(options.getMessage(2123)) ;

		if (options.addButtons) {
			HTMLTableRow btnRow = table.getFooterRow(0) ;
			HTMLInput btnDelete = null ;
			// Delete goes in footer cell 0 only for an existing treatment with an onDelete script;
			// the submit button always goes in cell 1.
			if (treatmentFileExists && options.onDelete != null) {
				btnDelete = HTMLInput.newButton(options.getMessage(282),options.onDelete) ;
				btnDelete.setSize(80);
				btnRow.getCell(0).setValue(btnDelete) ;
			}
			HTMLInput btnSubmit = HTMLInput.newSubmitButton(options.getMessage(452),null) ;
			btnSubmit.setSize(100);
			btnRow.getCell(1).setValue(btnSubmit);
		}
		StatusIcons.applyTableStyling(table, false);
		return table ;
	}
}
