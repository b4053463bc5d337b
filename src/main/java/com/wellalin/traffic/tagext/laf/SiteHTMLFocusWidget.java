/*
 * Renders traffic monitoring stations as HTML: a two-column property table for each station
 * holding a nested lane table, and a select box for picking a lane, direction or whole-site
 * stream. FocusOptions holds the flags that decide which lane columns and summary rows appear, and
 * every render method reads them at call time. printStations and printStation wrap the rows from
 * printStationAndLanes in a table element. isStreamSelected compares each row against a
 * LocationContext to mark the current selection. Stream links call a client-side JavaScript
 * function whose name comes from the options.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.CustomLocationSorter;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.tagext.ConvertWriter;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SiteHTMLFocusWidget {

	/**
	 * Created in the constructor and public, so callers set its flags after construction and
	 * before rendering.
	 */
	public final FocusOptions options;
	
	/**
	 * Inner class with a private constructor, so only the widget creates it. It sets the style
	 * class "tablelist", which styleTable returns for the outer table element.
	 */
	public class FocusOptions extends WidgetOptions {
		
		private FocusOptions(final User user) {
			super(user);
			this.styleClass="tablelist";
		}
		
		public boolean showChannel = true;
		public boolean showApproachDir = true;	
		public boolean showDestDir = true;
		public boolean showLane = true;
		public boolean showLaneSpan = true;
		public boolean showMainFrontRamp = false;
		public boolean showSpeedlimit = true;
		public boolean showDescription = true;
		/**
		 * Zero or less prints the full description. A positive value truncates the text and puts
		 * the full description in the cell title.
		 */
		public int maxDescriptionFieldLength = 0;
		/**
		 * When true, channel cells link to the location view and the channel header stays blank.
		 * Otherwise channel cells use the onSelectStream link.
		 */
		public boolean showEditLocation = false;
		public boolean showLocationTitle = true;
		public boolean showDirStreams = true;
		public boolean showStationStream = true;
		/**
		 * Sets both summary-row flags at once. The station flag also controls the site item in the
		 * combo box.
		 */
		public void showStreams(boolean station, boolean dir) {
			showStationStream = station;
			showDirStreams = dir;
		}
		/**
		 * Name of the JavaScript function called by stream links. Null turns the links into plain
		 * labels, and a null onSelectLane leaves the select without an onChange handler.
		 */
		public String onSelectStream = "selectStream";
		public String onSelectLane = "selectLane";
		
		public String styleTable() {
			return styleClass;
		}
					
		public boolean addBreakBetweenStations = true;
		public boolean showStationIDRow = true;
		public CustomLocationSorter sortBy;
		/**
		 * Counts one per enabled lane column, over eight flags. toLaneProperties uses the result
		 * to size the lane table, so the order of columns there must match these flags. With the
		 * defaults the result is 7, because showMainFrontRamp is false.
		 */
		public int countLocationCols() {
			int result = 0;
			if (showApproachDir) 
				result++;
			if (showDestDir) 
				result++;
			if (showLane) 
				result++;
			if (showLaneSpan) 
				result++;
			if (showMainFrontRamp) 
				result++;
			if (showSpeedlimit) 
				result++;
			if (showDescription) 
				result++;
			if (showChannel) 
				result++;
			return result;
		}
		
	}
	
	/**
	 * Labels for the LRS id row and the segment id rows in addStationProperties, filled from the
	 * application customization in the constructor.
	 */
	private String LRSIDTerm = null;
	private String SegmentIDTerm = null;
	
	public SiteHTMLFocusWidget(User user) {
		this.options = new FocusOptions(user);		
		// If either lookup throws, LRSIDTerm becomes message 314. SegmentIDTerm then keeps
		// whatever it held, which is null if its own lookup never returned.
		try {
			 LRSIDTerm = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRoadwaySectionIdentification().getLRSIDTerm(0);
			 SegmentIDTerm = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRoadwaySectionIdentification().getSegmentTerm();
		} catch (Exception ex) {
			LRSIDTerm = this.options.getMessage(314);
		}
	}
	
	/**
	 * For location 12 the link text is "javascript:selectStream('12', n);", where n is the ordinal
	 * of the stream type. Without a handler only the label is returned.
	 */
	private Object getSelectStreamHref(String streamid, int streamType, String label) {
		if (this.options.onSelectStream != null)
			return new HTMLAnchor("javascript:" + this.options.onSelectStream + "('" + streamid + "', " + streamType + ");", label);		
		else 
			return (label);			
	}
	
	/**
	 * Adds one option per logging position, valued by its id. Origin directions follow with the
	 * value "<dir", destination directions with ">dir", and the site with the value 0. Direction
	 * and site options appear only when the site has more than one position.
	 */
	public HTMLSelect toComboBox(LocationContext lc, boolean useTMGStyle) throws Exception {
		HTMLSelect select = new HTMLSelect();		
		
		// The handler receives the site id and the value of the chosen option. In printAsComboBox
		// the default selectLane function sends both to the server.
		if (this.options.onSelectLane != null) 
			select.getActions().setOnChange(this.options.onSelectLane + "('" + lc.getSite().getId() + "', this.options[this.selectedIndex].value)");
				
		for (LoggingPosition lp : lc.getSite().getLoggingPositions()) {
			// A lane is preselected only when the context selects a single location with the same
			// id.
			boolean isSelected = lc.singleLocationSelected() && lp.getId() == lc.getLocId();
			// A position whose label cannot be built is silently left out of the list.
			try {
				select.addItem(lp.getId(), LocationLabeling.getLaneDirString(lp, useTMGStyle, options.user), isSelected);
			} catch (Exception ex) {}
		}
		if ((this.options.showApproachDir) && (lc.getSite().size() > 1)) {
			Iterator<Integer> it = lc.getSite().getLoggingPositions().originDirectionsAsSet().iterator();
			while (it.hasNext()) {
				Integer dir = it.next();
				boolean isSelected = isStreamSelected(lc, false, Integer.toString(dir), Stream.STREAM_TYPE.DIRECTION_FROM);
				// With useTMGStyle the direction shows its 2001 direction-of-travel label;
				// otherwise it shows the raw code.
				select.addItem("<"+dir, options.getMessage(1040) + " " + 
						(useTMGStyle 
								? StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(dir)
								: dir), isSelected);			
			}			
		} // if
		if ((this.options.showDestDir) && (lc.getSite().size() > 1)) {
			Iterator<Integer> it = lc.getSite().getLoggingPositions().destinationDirectionsAsSet().iterator();
			while (it.hasNext()) {
				Integer dir = it.next();
				boolean isSelected = isStreamSelected(lc, false, Integer.toString(dir), Stream.STREAM_TYPE.DIRECTION_TO);
				select.addItem(">"+dir, options.getMessage(1041) + " " + 
						(useTMGStyle 
								? StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(dir)
								: dir), isSelected);			
			}			
		} // if
		if ((this.options.showStationStream) && (lc.getSite().size() > 1)) {
			select.addItem(0, options.getMessage(440), isStreamSelected(lc, false, null, Stream.STREAM_TYPE.SITE));
		}
		return select;
	}
	
	/**
	 * The inline script defines selectLane, which matches the default onSelectLane name. A change
	 * sends an asynchronous GET to OPERATION_JSP with actionid update_context plus _siteid and
	 * _locid, then reloads the page from onResponse.
	 */
	public void printAsComboBox(Writer w, LocationContext lc, boolean useTMGStyle) throws Exception {
		HTMLSelect select = toComboBox(lc, useTMGStyle);
		PrintWriter out = ConvertWriter.toPW(w);
		HTMLRenderer.render(out, select);
		out.println("<script type=\"text/javascript\"> ");
		out.println("function loadXMLDoc(siteid, locid) {  ");
		out.println("   xmlhttp = null;");
		out.println("   if (window.XMLHttpRequest) {");
		out.println("     // code for IE7, Firefox, Mozilla, etc.");
		out.println("     xmlhttp = new XMLHttpRequest();");
		out.println("   }");
		out.println("   else if (window.ActiveXObject) {");
		out.println("     // code for IE5, IE6");
		out.println("     xmlhttp = new ActiveXObject(\"Microsoft.XMLHTTP\");");
		out.println("   }");
		out.println("   if (xmlhttp != null) {");
		out.println("     xmlhttp.onreadystatechange = onResponse;");			
		out.println("     xmlhttp.open(\"GET\", '" + WimnetKeys.OPERATION_JSP + "?actionid=update_context&_siteid=' + siteid + '&_locid=' + locid, true);");
		out.println("     xmlhttp.send(null);");
		out.println("   } else {");
		out.println("     alert(\"Your browser does not support XMLHTTP.\");");
		out.println("   }");
		out.println("}");
		out.println();
		// onreadystatechange fires once per state change, so the counter is what limits the reload
		// to one.
		out.println("var numberOfTimes = 0;");
		out.println("function onResponse() {");
		out.println("  if (numberOfTimes == 0) {"); // Call window.location.reload once only.
		out.println("    numberOfTimes++;");
		out.println("    window.location.reload( false );");
		out.println("    //setTimeout(reloadScreen, 10);");
		out.println("  }");
		out.println("}");
		out.println("function reloadScreen() {");
		out.println("}"); 
		out.println("function selectLane(siteid, locid) {");
		out.println("  loadXMLDoc(siteid, locid);");	
		out.println("}");
		out.println("</script>");			
	}
	
	/**
	 * Passes a null context, so no row is marked selected, and no segments, so no segment rows
	 * appear. With addBreakBetweenStations each station gets a trailing blank row sized to the
	 * column count of its first row.
	 */
	public void printStations(final Writer pw, final StationList stations) throws Exception {
		pw.write("<table class=\"" + options.styleTable() + "\">");
		for (TrafficMonitoringStation station : stations) {
			List<HTMLTableRow> rows = printStationAndLanes(station, null, null); 				
			if (options.addBreakBetweenStations) {
				// rows.get(0) always exists, because addStationProperties adds rows
				// unconditionally.
				HTMLTableRow rwBreak = new HTMLTableRow(rows.get(0).numberOfColumns());
				rwBreak.setStyleClass("trbreak");
				rwBreak.setColSpan(" ");
				rows.add(rwBreak);			
			}			
			HTMLRenderer.renderTableRows(pw, rows);
		}
		pw.write("</table>");
	}
	
	/**
	 * Same layout as printStations for one station with its segment rows, and the writer is
	 * flushed after the table closes.
	 */
	public void printStation(final Writer out, final TrafficMonitoringStation station, final List<SectionAnnualStats> segments) throws Exception {
		out.write("<table class=\"" + options.styleTable() + "\">");		
		List<HTMLTableRow> rows = printStationAndLanes(station, segments, null);		
		HTMLRenderer.renderTableRows(out, rows);		
		out.write("</table>");
		out.flush();
	}
	
	/**
	 * Builds the station property rows, then one two-column row whose colspan holds the lane
	 * table. The context is passed through only for highlighting lane and stream rows.
	 */
	private List<HTMLTableRow> printStationAndLanes(final TrafficMonitoringStation spn, final List<SectionAnnualStats> segments, final LocationContext lc) throws Exception {
		final List<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
		addStationProperties(spn, segments, rows);		
		HTMLTableRow row = new HTMLTableRow(2);
		rows.add(row);
		HTMLTable locTable = toLaneProperties(spn, lc);
		row.setColSpan(locTable);		
		return rows;
	}
	
	/**
	 * Status icon styling goes on the value cell of the ID row, or on the counting-method row when
	 * the ID row is hidden. Either way exactly one cell carries it.
	 */
	private void addStationProperties(final TrafficMonitoringStation spn, final List<SectionAnnualStats> segments, final List<HTMLTableRow> rows) {
		HTMLTableRow row = null;			
		if (options.showStationIDRow) {
			row = addRow(rows, options.getMessage(293), spn.getClientID());
			row.getCell(0).setStyleClass("tdsubtitle");
			StatusIcons.setCellStyle(row.getCell(1), spn);
		}
		addRow(rows, options.getMessage(1058), spn.isPhysical() ? options.getMessage(1050) : options.getMessage(1049));
		DataStorageCode dsc = new DataStorageCode(spn);
		addRow(rows, options.getMessage(StationFieldEnum.dsc), dsc.toString() + " "+ options.getMessage(spn.getDataStorageType()));				
		String desc = null;				
		// An unknown counting-method code leaves desc null, so that row shows a null value rather
		// than the nbsp placeholder.
		try {
			desc = StationRecordFieldEnum.Method_of_Traffic_Volume_Counting.get2001Label(spn.getMethodOfTrafficVolumeCounting());
		} catch (Exception ex) {}  
		row = addRow(rows, options.getMessage(427), desc);				
		if (!options.showStationIDRow) 
			StatusIcons.setCellStyle(row.getCell(1), spn);
		addRow(rows, options.getMessage(1314), notNull(spn.getCity()));  						
		addRow(rows, options.getMessage(238), notNull(spn.getRoad()));
		addRow(rows, options.getMessage(1205), notNull(spn.getPostedRouteNumber()));
		addRow(rows, options.getMessage(388), spn.getRoadClass());
		addRow(rows, options.getMessage(217), notNull(spn.getDescription()));
		addRow(rows, this.LRSIDTerm, notNull(spn.getLRSId()));
		boolean addedSegment = false;
		// Each segment adds one row. It is labeled with SegmentIDTerm when a client segment id
		// exists, and otherwise with message 2217 and the internal segment id.
		if (segments != null) 
			for (SectionAnnualStats segment : segments) {
				if (segment.hasClientSegmentID())
					addRow(rows, this.SegmentIDTerm, segment.getClientSegmentID());
				else
					addRow(rows, this.options.getMessage(2217), segment.getSegmentID());
				addedSegment = true;
			}
	}
	
	/**
	 * A non-numeric or unknown code yields "undefined" instead of throwing.
	 */
	public static String getTMGDirectionOfTravelCode(String dirCode) {
		try {
			return StationRecordFieldEnum.Direction_of_Travel_Code.get2001Label(Integer.parseInt(dirCode));
		} catch (Exception ex) {
			return "undefined";
		}
	}
	
	/**
	 * The header cells are filled in the same order as countLocationCols, with cellid advancing
	 * once per enabled column. Then one body row is added per logging position, followed by the
	 * direction, site and duplicate-channel rows for stations with more than one position.
	 */
	public final HTMLTable toLaneProperties(final TrafficMonitoringStation spn, final LocationContext lc) throws Exception {
		int cols=options.countLocationCols();
		HTMLTable locTable = new HTMLTable(1, 0, 0, cols);
		if (options.showLocationTitle)
			locTable.setCaption(options.getMessage(475) + ": " + spn.getClientID());
		final HTMLTableRow subtitle = locTable.getHeaderRow(0);
		int cellid = 0;
		if (this.options.showApproachDir)
			subtitle.getCell(cellid++).setValue(this.options.getMessage(1040));
		if (this.options.showDestDir)
			subtitle.getCell(cellid++).setValue(this.options.getMessage(164));
		if (this.options.showLane) 
			subtitle.getCell(cellid++).setValue(this.options.getMessage(240));
		if (this.options.showLaneSpan) {
			subtitle.getCell(cellid).setValue(this.options.getMessage(2158));
			subtitle.getCell(cellid).setTitle(this.options.getMessage(200));
			cellid++;
		}
		if (this.options.showMainFrontRamp) {
			subtitle.getCell(cellid++).setValue(this.options.getMessage(1279));
		}
		if (this.options.showSpeedlimit) 
			subtitle.getCell(cellid++).setValue(this.options.getMessage(168) + " " + this.options.uf.getSpeedUnits());					
		if (this.options.showDescription)
			subtitle.getCell(cellid++).setValue(this.options.getMessage(217));
		// In edit mode the channel header stays blank, but cellid still advances so that the
		// column count stays consistent.
		if (this.options.showChannel) {
			if (!this.options.showEditLocation)
				subtitle.getCell(cellid).setValue(this.options.getMessage(490));  
			cellid++;
		}
		
		final LoggingPositionList locs = spn.getLoggingPositions();
		// Sorts the list returned by getLoggingPositions before the rows are built, so the rows
		// follow the custom order.
		if (this.options.sortBy != null)
			locs.sortBy(this.options.sortBy);
		for (LoggingPosition lp : locs) {	
			cellid = 0;
			final HTMLTableRow row = locTable.addBodyRow();
			// Lane rows use tddataoff, or tdselected when the context selects this one location.
			// The summary rows below use tddataon.
			boolean selectedStream = isStreamSelected(lc, true, "" + lp.getId(), Stream.STREAM_TYPE.LOCATION);
			row.setStyleClass(selectedStream ? "tdselected" : "tddataoff");
			
			if (this.options.showApproachDir)
				printCell(row.getCell(cellid++), LocationLabeling.getDirString(lp, true), CSS_Constants.left);
			if (this.options.showDestDir)
				printCell(row.getCell(cellid++), LocationLabeling.getDirString(lp, false), CSS_Constants.left);
			if (this.options.showLane) { 
				row.getCell(cellid).getCellStyle().textStyle.noWrap();
				printLaneTo(lp.getLane(), row.getCell(cellid++));
			}
			
			if (this.options.showLaneSpan) 
				printCell(row.getCell(cellid++), lp.getLaneSpan(), CSS_Constants.right);
			if (this.options.showMainFrontRamp) 
				printCell(row.getCell(cellid++), this.options.getMessage(lp.getMFR()), CSS_Constants.left);
			if (this.options.showSpeedlimit)
				printCell(row.getCell(cellid++), this.options.uf.formatSpeed(lp.getSpeed(), 0), CSS_Constants.right);						
			
			if (this.options.showDescription) {
				if (this.options.maxDescriptionFieldLength > 0) {
					HTMLTableCell cell = row.getCell(cellid);
					printCell(cell, StringFixedLength.truncate(lp.getDescription(), this.options.maxDescriptionFieldLength, true), CSS_Constants.left);
					cell.setTitle(lp.getDescription());
				} else {
					printCell(row.getCell(cellid), this.notNull(lp.getDescription()), CSS_Constants.left);
				}
				cellid++;
			} 
			
			if (this.options.showChannel) {
				// Prefers a non-empty client id. For example, an empty client id with channel 3
				// shows "3".
				String text = lp.getClientID() != null && lp.getClientID().length() > 0 
						? lp.getClientID() 
						:	Integer.toString(lp.getChannel());
				row.getCell(cellid).getCellStyle().textStyle.noWrap();
				final HTMLTableCell c = row.getCell(cellid++);
				if (this.options.showEditLocation) {
					HTMLAnchor editHref = ViewStationHTMLAnchor.viewLocation(lp.getId(), text);
					editHref.setTitle("Ch " + lp.getChannel());
					printCell(c, editHref, CSS_Constants.right);
				} else {
					Object streamHref = getSelectStreamHref(Integer.toString(lp.getId()), Stream.STREAM_TYPE.LOCATION.ordinal(), text);
					printCell(c, streamHref, CSS_Constants.right);
				}
			}						
		}
		
		// Direction, site and duplicate rows are added only for stations with more than one
		// logging position.
		if (spn.size() > 1) { 
			 if (this.options.showDirStreams) {
				// Destination rows skip the approach cell when that column is shown and put the
				// link in the next cell. A three-column span and, when channels are shown, a list
				// of that direction's channels follow.
				for (Iterator<Integer> it = spn.getLoggingPositions().destinationDirectionsAsSet().iterator(); it.hasNext();) {
					cellid=0;
					int dirTo = it.next();
					HTMLTableRow row = locTable.addBodyRow();
					row.setStyleClass(isStreamSelected(lc, false, Integer.toString(dirTo), Stream.STREAM_TYPE.DIRECTION_TO) ? "tdselected" : "tddataon");
					
					if (this.options.showApproachDir)
						cellid++;
					
					String v = (getDirLabel(dirTo));
					Object streamHref = getSelectStreamHref(">" + Integer.toString(dirTo), Stream.STREAM_TYPE.DIRECTION_TO.ordinal(), v);
					printCell(row.getCell(cellid++), streamHref, null);
					// span the following three columns
					row.setColSpan(cellid,3,null);
					cellid+=3;
					if (this.options.showChannel)
						printCell(row.getCell(cellid++), listChannels(spn.getLoggingPositions().getDirection(dirTo,true)),null);					
				}	
				
				// Origin rows appear only when the approach column is shown. The link goes in cell
				// 0, followed by a four-column span and the channel list.
				if (this.options.showApproachDir) 
					for (Iterator<Integer> it = spn.getLoggingPositions().originDirectionsAsSet().iterator(); it.hasNext();) {
						cellid=0;
						int dirFrom = it.next();
						
						HTMLTableRow row = locTable.addBodyRow();
						row.setStyleClass(isStreamSelected(lc, false, Integer.toString(dirFrom), Stream.STREAM_TYPE.DIRECTION_FROM) ? "tdselected" : "tddataon");
						String v = (getDirLabel(dirFrom));
						Object streamHref = getSelectStreamHref("<" + Integer.toString(dirFrom), Stream.STREAM_TYPE.DIRECTION_FROM.ordinal(), v);
						printCell(row.getCell(cellid++), streamHref, null);
						// span the following four columns
						row.setColSpan(cellid,4,null);
						cellid+=4;
						if (this.options.showChannel)
							printCell(row.getCell(cellid++), listChannels(spn.getLoggingPositions().getDirection(dirFrom,false)),null);					
					}	
			 }
			
			
			 // The site row puts its link, with stream id "0", in cell 0 and spans cols-1 columns
			 // from cell 1.
			 if (this.options.showStationStream)  {
				 cellid=0;
				 HTMLTableRow row = locTable.addBodyRow();
				 row.setStyleClass(isStreamSelected(lc, false, null, Stream.STREAM_TYPE.SITE) ? "tdselected" : "tddataon");
				 Object streamHref = getSelectStreamHref(Integer.toString(0), Stream.STREAM_TYPE.SITE.ordinal(), this.options.getMessage(440));
				 printCell(row.getCell(cellid++), streamHref, CSS_Constants.right);
				 
				 row.setColSpan(cellid++, cols-1, null);
			 }
			
			 // A repeated channel number adds a red error row naming that channel.
			 int duplicateChannelID = getDuplicateChannelIDs(spn.getLoggingPositions());
			 if (duplicateChannelID > -1) {
				 HTMLTableRow row = locTable.addBodyRow();
				 row.appendStyleClass("rederror");
				 row.setColSpan("Duplicate channel " + duplicateChannelID);				 
			 }
		}
		StatusIcons.applyTableStyling(locTable, false);
		return (locTable);
	}
	
	/**
	 * Checks if there are any duplicate channel ids. 
	 * @param lps
	 * @return Returns the last duplicate channel id found, or -1 if no duplicate found.
	 */
	private int getDuplicateChannelIDs(LoggingPositionList lps) {
		// Checks channels in list order and keeps the last repeat seen. For example, channels 1,
		// 2, 1, 2 return 2.
		int result=-1;
		HashSet<Integer> channels = new HashSet<Integer>();
		for (LoggingPosition lp : lps) 
			if (channels.contains(lp.getChannel()))
				result = lp.getChannel();
			else
				channels.add(lp.getChannel());
		
		return result;
	}
	
	/**
	 * Falls back to the number as text when Compass cannot convert it.
	 */
	private String getDirLabel(int dir) {
		try {
			return (Compass.toString(dir));
		} catch (Exception ex) {
			return (Integer.toString(dir));
		}
	}
	
	/**
	 * The lane-of-travel tooltip is added only under an FHWA license. A non-numeric lane skips the
	 * tooltip, but the lane is still printed.
	 */
	private void printLaneTo(final String lane, final HTMLTableCell out) {
		if (getLicense().hasFHWA()) {		
			try {
				out.setTitle(StationRecordFieldEnum.Lane_of_Travel.get2001Label(Integer.parseInt(lane)));
			} catch (Exception ex) {}
		}
		printCell(out, lane, CSS_Constants.right);
	}
	
	private void printCell(final HTMLTableCell out, final Object value, final String align)  {
		out.setValue(value);
		out.getCellStyle().textStyle.setTextAlign(align);
	}

	/**
	 * Appends a title and value row and returns it so the caller can style its cells.
	 */
	private HTMLTableRow addRow(final List<HTMLTableRow> rows, String title, Object value) {
		HTMLTableRow row = new HTMLTableRow(2);
		row.getCell(0).setValue(title);
		row.getCell(1).setValue(value);
		rows.add(row);
		return row;
	}
	
	/**
	 * A location row can match only in single-location mode, by comparing its id with locId.
	 * Direction and site rows can match only outside that mode, and need both type and id to
	 * match. When the context has no stream id, only the site row, whose id is null, counts as
	 * selected. For example, stream id "2" of type DIRECTION_TO matches the destination row for 2
	 * but not the origin row for 2. A null context or a parse failure gives false.
	 */
	private boolean isStreamSelected(final LocationContext lc, final boolean isLocation, final String streamId, final Stream.STREAM_TYPE streamType) {
		if (lc == null) 
			return (false);
		try {		
			if (isLocation && lc.singleLocationSelected()) 
				return (lc.getLocId() == Integer.parseInt(streamId));				
			else if (!isLocation && !lc.singleLocationSelected()) {				
				if (lc.getStreamId() != null) 
					return (lc.getStreamTypeEnum() == streamType && lc.getStreamId().equals(streamId));
				else 
					return (streamId == null);
			}
		} catch (Exception ex) {}
		return (false);
	}

	/**
	 * Joins the channel numbers with commas, for example "1, 3, 4".
	 */
	private String listChannels(LoggingPositionList locs) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < locs.size(); i++) {
			if (i > 0) 
				result.append(", ");
			result.append(locs.getPosition(i).getChannel());			
		}
		return result.toString();
	}
	
	/**
	 * Returns a non-breaking space for null, so the cell holds a visible blank instead of a null
	 * value.
	 */
	protected String notNull(String value) {
		if (value != null)
			return value;
		else
			return "&nbsp;";
	}
	
	/**
	 * Fetched from the service on every call; the license is not cached.
	 */
	private TrafficServerLicense getLicense() {
		return WimnetWebHelper.getWimnetService().getLicense();
	}
}
