/*
 * Renders vehicle records as an HTML table whose columns are switched on and off by per-user
 * options. It can build the whole table from a VehicleList, or stream it row by row through a
 * writer. setHeader and setRow walk the same column order with a running index, and getColspan and
 * getDateColumn have to agree with that order. toTable assembles title, header, body and footer
 * rows, and when editing applies it wraps the table in a form with tagging buttons. The nested
 * consumer reuses createHeader and createRow to print a header when opened, one row per vehicle,
 * and the closing tag when closed.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLForm;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficTag;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.common.VehicleTextGraphics;
import com.wellalin.traffic.filters.VehicleHTMLWriter;

import jakarta.servlet.http.HttpServletRequest;

public class VehicleListDisplay {
	public final VehicleListDisplayOptions options;
	/**
	 * True only if the user has write access to traffic data management and the location id could
	 * be read; it gates the tagging buttons and form in toTable.
	 */
	private boolean userHasEditAccess;
	/**
	 * Location used as the fallback in vehicle links for records whose own location id is 0, and
	 * sent as the hidden _locid field of the tagging form.
	 */
	private int locID;
	
	public VehicleListDisplay(LocationContext lc, User user) throws Exception {
		options= new VehicleListDisplayOptions(user);
		userHasEditAccess= (WimnetWebHelper.getWimnetService().getSecurityBroker().hasWriteAccess(
				options.user, TrafficServerSecuredResource.TRAFFIC_DATA_MANAGEMENT));
		// If the location id cannot be read, editing is switched off, so the form is never posted
		// without a valid _locid.
		try { locID= lc.getLocId(); } catch(Exception ex) { userHasEditAccess= false; }
	}
	
	/**
	 * With checkboxes shown and edit access, this returns an HTMLForm wrapping the table instead
	 * of the table itself, so callers get an HTMLObject either way.
	 */
	public HTMLObject toTable(VehicleList _vehlist) {
		int footerRows= 0; boolean canEdit= false;
		if(options.showCount) footerRows++;
		if(options.showCheckboxes && userHasEditAccess){ canEdit=true; footerRows++; }
		// Header rows are 1, or 2 with a title. Footer rows are 0 to 2: one for the count, one for
		// the buttons. Example: count on and editing allowed gives 2 footer rows, with the count
		// at index 0 and the buttons at index 1.
		HTMLTable result= new HTMLTable(options.showTitle()?2:1, 0, footerRows, options.getColspan());
		result.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
		result.setStyleClass("tablelist");
		int headerRow=0;
		if(options.showTitle()) {
			result.getHeaderRow(headerRow).setStyleClass("tdsubtitle");	
			result.getHeaderRow(headerRow).setColSpan(options.getTitle());
			headerRow++;
		}
		result.getHeaderRow(headerRow).setStyleClass("tdsubtitle");
		setHeader(result.getHeaderRow(headerRow));
		int footerRowId=0;
		
		boolean color= false; VehicleStatusRecordEnum[] vendorCodes=null;
		if(_vehlist!=null) {
			long lastVehID=0;
			for(int j=0; j<_vehlist.size(); j++) {
				Vehicle aveh= _vehlist.getVehicle(j);
				// Vendor codes are looked up once from the first vehicle and reused for every
				// later row.
				if(j==0) vendorCodes= VehicleHTMLRenderer.getVendorCodes(aveh);
				HTMLTableRow row= result.addBodyRow();
				// Styles alternate starting with tddataoff, so rows 0, 1 and 2 get off, on and
				// off.
				row.setStyleClass(color?"tddataon":"tddataoff");
				setRow(aveh, vendorCodes, row);
				color= !color;
				
				// highlight the date of records whose ID is lower than the previous one
				if(options.showOutOfOrderIDs) {
					// Compares with the previous record's id; lastVehID starts at 0, so the first
					// row is never highlighted.
					if(aveh.getId()<lastVehID) {
						row.getCell(options.getDateColumn()).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
					}
					lastVehID= aveh.getId();
				}
				
			} // for each veh
			if(options.showCount) {
				// Placed only when the list is not null; with a null list the reserved count
				// footer row stays empty.
				result.getFooterRow(footerRowId).setColSpan(Integer.valueOf(_vehlist.size()));
				result.getFooterRow(footerRowId).getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
				footerRowId++;
			}
		} // vehlist != null
		if(canEdit) {
			HTMLObjectList buttons= new HTMLObjectList();
			buttons.addHTML(HTMLInput.newButton("Select All", "selectAll(true)"));
			buttons.addSpacer();
			buttons.addHTML(HTMLInput.newButton("Unselect All", "selectAll(false)"));
			buttons.addSpacer();
			buttons.addHTML(HTMLInput.newButton("Tag records", "tagVehicles()"));
			result.getFooterRow(footerRowId).setColSpan(buttons);
			result.getFooterRow(footerRowId).getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
			
			HTMLForm form= new HTMLForm();
			form.setAction(WimnetKeys.OPERATION_JSP);
			form.setName("frmVehicleList");
			// actionid and tagid start blank and 0; the selectAll and tagVehicles scripts named on
			// the buttons run in the page.
			form.getHiddenFields().put("actionid", "");
			form.getHiddenFields().put("tagid", "0");
			form.getHiddenFields().put("_locid", Integer.toString(locID));
			
			// The form takes ownership of the finished table as its inner object, so the table is
			// rendered inside the form element.
			form.innerObject= result;
			return form;
		} // can edit

		return result;
	}
	
	/**
	 * Builds a standalone header row for the streaming consumer, sized to the current column
	 * count.
	 */
	private HTMLTableRow createHeader() {
		HTMLTableRow result= new HTMLTableRow(options.getColspan());
		setHeader(result);
		return result;
	}
	
 	/**
 	 * Must list columns in the same order and under the same flags as setRow, otherwise headers
 	 * and values shift.
 	 */
 	private void setHeader(HTMLTableRow header) {
		int col=0;
		// The checkbox column gets no header text; its index is only skipped.
		if(options.showCheckboxes) col++;
		header.getCell(col++).setValue(options.getMessage(261)); // ID
		if(options.showLocID) header.getCell(col++).setValue("Loc ID");
		header.getCell(col++).setValue(options.getMessage(521)); // Date
		// Gap ahead and Length share the user's distance unit, so headers read like "Length (m)"
		// in whatever unit the formatter reports.
		if(options.showGapahead)addCell(header.getCell(col++), "Gap ahead", options.uf.getDistanceUnits());
		if(options.showAxles) header.getCell(col++).setValue("Axles");
		if(options.showGroups) header.getCell(col++).setValue("Groups");
		addCell(header.getCell(col++), options.getMessage(168), options.uf.getSpeedUnits()); // Speed
		if(options.showGVW)addCell(header.getCell(col++), options.getMessage(528), options.uf.getMajorMassUnits()); // Gross Vehicle Weight
		if(options.showLength) addCell(header.getCell(col++), options.getMessage(386), options.uf.getDistanceUnits()); // Length
		header.getCell(col++).setValue(options.getMessage(940)); // Class
		if(options.showVendorcode)header.getCell(col++).setValue(options.getMessage(1184));
		if(options.showTags)header.getCell(col++).setValue(options.getMessage(1019));
	}
	
 	private HTMLTableRow createRow(Vehicle aveh, VehicleStatusRecordEnum[] vendorCodes) throws Exception {

		HTMLTableRow result= new HTMLTableRow(options.getColspan());
		setRow(aveh, vendorCodes, result);
		return result;
 	}
	/**
	 * Fills the row cell by cell with a running index; an option that is off skips its cell
	 * entirely, so later values move left.
	 */
	private void setRow(Vehicle aveh, VehicleStatusRecordEnum[] vendorCodes, HTMLTableRow row) {
		int col=0;
		if(options.showCheckboxes) row.getCell(col++).setValue(HTMLInput.newCheckbox("v_" + aveh.getId(), null, false));
		
		Object value= aveh.getId();
		// The link targets the vehicle's own location, or this display's location when the
		// vehicle's is 0.
		if(options.addVehLink)
			value= ViewStationHTMLAnchor.viewVehicle(
				aveh.getLocId()!=0 ? aveh.getLocId() : locID, aveh.getId(), !options.usePopup, options.usePopup);
		row.getCell(col++).setValue(value);
		if(options.showLocID) row.getCell(col++).setValue(aveh.getLocId());
		
		row.getCell(col).getCellStyle().textStyle.noWrap();
		row.getCell(col++).setValue(options.uf.formatDateTime(aveh.getDate()));

		// Gap ahead is taken from the spacing value of the vehicle's first axle.
		if(options.showGapahead) row.getCell(col++).setValue(options.uf.formatDistance(aveh.getAxle(0).getSpacing(), 2));
		if(options.showAxles) row.getCell(col++).setValue(aveh.numberOfAxles());
		if(options.showGroups) row.getCell(col++).setValue(aveh.numberOfGroups());
		row.getCell(col++).setValue(options.uf.formatSpeed(aveh.getSpeed(), 0));
		if(options.showGVW) 	row.getCell(col++).setValue(options.uf.formatMass(aveh.getMass(), 0));
		if(options.showLength) {
			row.getCell(col).getCellStyle().textStyle.noWrap();
			row.getCell(col++).setValue(options.uf.formatDistance(aveh.getLength(), 2));
		}
		row.getCell(col++).setValue(aveh.getVehicleClass());
		
		if(options.showVendorcode) {
			if(aveh.getVendorstatus()>0) {
				HTMLObjectList list= new HTMLObjectList();
				HTMLObject img= VehicleHTMLRenderer.convertVendorStatusToHTML(aveh, WimnetKeys.RES_DIR, vendorCodes);
				list.addText(Integer.toString(aveh.getVendorstatus()));
				list.addSpacer();
				list.addHTML(img);
				row.getCell(col).setValue(list);
				row.getCell(col).getCellStyle().textStyle.noWrap();
			}
			// The index advances even when no vendor status is written, so the following columns
			// stay aligned with the header.
			col++;
		}
		
		if(options.showTags){
			if(aveh.hasTransmetrictagflag()){
				TrafficTag tt= new TrafficTag();
				tt.setData(aveh.getTransmetrictag());
				row.getCell(col).setValue(tt.toString());
			}
			col++;
		}
		if(options.showVehImage) {
			VehicleTextGraphics vtg= new VehicleTextGraphics();
			vtg.setVehicle(aveh);
			row.getCell(col++).setValue(vtg.toString());
		}
	}
	
	private void addCell(HTMLTableCell cell, String name, String units) {
		cell.setValue(name + " (" + units + ")");
	}
	
	// properties we'll get from the request obj
	public class VehicleListDisplayOptions extends WidgetOptions {
		/**
		 * Private, so option sets are only created through an outer display instance.
		 */
		private VehicleListDisplayOptions(User user) {
			super(user);
		}
		// from outside
		public boolean usePopup=false;
		
		// from the fromRequest()
		private String title;
		/**
		 * Defaults below apply until fromRequest or a caller overrides them.
		 */
		public boolean addVehLink=true;
		
		public boolean showAxles=true;
		public boolean showGroups=true;
		public boolean showCheckboxes=true;
		public boolean showLocID=false;
		public boolean showTags=true;
		public boolean showGapahead=false;
		public boolean showLength=true;
		public boolean showGVW=false;
		public boolean showVendorcode=false;
		public boolean showVehImage=false;
		public boolean showCount=false;
		public boolean showOutOfOrderIDs=true;
		/**
		 * The date comes after the optional checkbox column, the optional location column and the
		 * id column. Example: checkboxes on, location off gives 1+0+1 = 2.
		 */
		public int getDateColumn() {
			return (showCheckboxes?1:0)+(showLocID?1:0)+1;
		}
		/**
		 * Read only by the streaming consumer; toTable does not use it.
		 */
		public String showNewHourColor=null; // null means not show
		
		/**
		 * Reads request attributes, not parameters. An attribute that is absent keeps the current
		 * value, and a missing _title means no title row.
		 */
		public void fromRequest(HttpServletRequest req) {
			title=(String)req.getAttribute("_title");
			
			addVehLink= isSelected(req, "_showvehlink", addVehLink);
			showAxles= isSelected(req, "_showaxles", showAxles);
			showGroups= isSelected(req, "_showgroups", showGroups);
			showCheckboxes= isSelected(req, "_showcheckboxes", showCheckboxes);
			showLocID= isSelected(req, "_showlocid", showLocID);
			showGapahead= isSelected(req, "_showgapahead", showGapahead);
			showGVW= isSelected(req, "_showgvw", showGVW);
			showLength= isSelected(req, "_showlength", showLength);
			showVendorcode= isSelected(req, "_showvendorcode", showVendorcode);
			showTags= isSelected(req, "_showtags", showTags);
			showVehImage= isSelected(req, "_showvehimage", showVehImage);
			showCount= isSelected(req, "_showcount", showCount);
			showOutOfOrderIDs= isSelected(req, "_showoutoforderids", showOutOfOrderIDs);
		}
		/**
		 * Expects a Boolean attribute; null falls back to the given default.
		 */
		private boolean isSelected(HttpServletRequest req, String param, boolean defaultValue) {
			Boolean b=(Boolean)req.getAttribute(param);	
			if(b!=null) return b;
			return defaultValue;
		}
		/**
		 * Four columns are always present; each enabled option adds one. With the defaults (axles,
		 * groups, tags, checkboxes, length) this gives 4+5 = 9.
		 */
		public int getColspan() {
			int result=4; // id, date, speed, class
			if(showAxles) result++;
			if(showGroups) result++;
			if(showTags) result++;
			if(showCheckboxes) result++;
			if(showLocID) result++;
			if(showGapahead) result++;
			if(showGVW) result++;
			if(showLength) result++;
			if(showVendorcode) result++;
			if(showVehImage) result++;
			
			return result;
		}
		public boolean showTitle() { return title!=null; }
		public String getTitle() { return title; }
	}
	
	// consumer
	public static VehicleListDisplayConsumer createConsumer(LocationContext lc, User user) throws Exception {
		// Factory for the streaming writer; it throws what the display constructor throws.
		return new VehicleListDisplayConsumer(lc, user);
	}
	/**
	 * Streams rows straight to the writer's output, so vendor codes are passed as null and no form
	 * or footer is produced.
	 */
	public static class VehicleListDisplayConsumer extends VehicleHTMLWriter {
		private VehicleListDisplay display;
		private VehicleListDisplayConsumer(LocationContext lc, User user) throws Exception {
			super();
			display= new VehicleListDisplay(lc, user);
			// Forces a read-only layout with a location column; the row-start hour is highlighted
			// in gold.
			display.options.showCheckboxes= false;
			display.options.showGroups= false;
			display.options.addVehLink= false;
			display.options.showLocID= true;
			display.options.showGVW= false;
			display.options.showTags= false;
			display.options.showVendorcode= false;
			display.options.showNewHourColor= "gold";
		}
		@Override
		public void beforeOpen() throws Exception {
			// Writes the opening tag itself because rows are rendered one at a time rather than
			// through an HTMLTable.
			getPrintWriter().println("<table style=\"font-family: Verdana; font-size: 12px; border: thin groove lightgray; border-collapse: collapse; text-align: right\">");
			HTMLTableRow row= display.createHeader();
			row.getRowStyle().backgroundStyle.setBackgroundColor("lightgray");
			row.setBorder(1, "solid", "silver");
			HTMLRenderer.render(getPrintWriter(), row);
		}
		@Override
		public void beforeClose() throws Exception {
			getPrintWriter().println("</table>");
			getPrintWriter().flush();
		}
		
		/**
		 * Starts at -1, which is not a valid hour, so the first vehicle's row is always coloured.
		 */
		private int previousHour=-1;
		@Override
		public boolean doFilter(Vehicle vehicle) throws Exception {
			// Returns true for every vehicle after printing its row.
			HTMLTableRow row= display.createRow(vehicle, null);
			if(display.options.showNewHourColor!=null) {
				int hour= TimeUtils.getHour(vehicle.getTime());
				// Colours only the first row of each new hour. Example: times 08:59, 09:00 and
				// 09:10 colour the first and second rows.
				if(hour!=previousHour) {
					row.getRowStyle().backgroundStyle.setBackgroundColor(display.options.showNewHourColor);
					previousHour=hour;
				}
			}
			HTMLRenderer.render(getPrintWriter(), row);
			
			return true;
		}
	}
}
