package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStation.DataStorageType;
import com.wellalin.traffic.filters.VehicleClassifier.ClassificationHierarchyLevel;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays choice of vehicle classifier and source for data.
 * 
 */
public class ClassSourceChooserWidget {

    /**
     * return HTMLTableRows showing available sources for vehicle classes from awc database; 
     * may create a Vehicle classifier combobox if source is VBV,
     * and  secondary vehicle dropdown if source is tallies.
     * 
     * @param user
     * @param addIfNotAssignableToStation : not used; VBV rows are always built with false
     * @return list of table rows
     * @throws Exception
     */
	public static List<HTMLTableRow> toRows(User user, TrafficMonitoringStation nav, boolean addIfNotAssignableToStation) throws Exception {
		
		// VBV stations take priority even if they also qualify as tallies-only, and the caller's
		// flag is ignored here.
		if(nav.isVBV()) return toVBVRows(user, nav, false);
		
		if(nav.isTalliesOnly()) {
			ArrayList<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
			// The release 6 JSP pages get a visible class type dropdown; other pages get only the
			// hidden inputs.
			if(WimnetWebHelper.getWimnetService().getCompatibility().isRelease6_JSP()) {
				toTallyRows(user, nav, rows);
			}
			else {
				toOldTallyRows(nav, rows);
			}
			return rows;
		}

		// otherwise station has some other data source.
		return new ArrayList<HTMLTableRow>();
	}
	

    /**
     * return HTMLTableRows showing available sources for vehicle classes 
     * from awc database; create dropdown for vehicle types from UDVC data
     * @param user
     * @param addIfNotAssignableToStation : passed on to the vehicle classifier select
     * @return list of table rows
     * @throws Exception
     */
	public static List<HTMLTableRow> toVBVRows(User user, TrafficMonitoringStation nav, boolean addIfNotAssignableToStation) throws Exception {
		ArrayList<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
		
	   	HTMLTableRow headerRow = new HTMLTableRow(2);
    	rows.add(headerRow);
    	headerRow.setStyleClass("tdsubtitle");
    	headerRow.setColSpan(LanguageLabel.getMessage(983, user)); 
    	
    	HTMLTableRow talliesRow = new HTMLTableRow(2);
    	rows.add(talliesRow);
    	talliesRow.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	// Both radios share the name "key_datasource", so only one data source is submitted,
    	// tallies by default.
    	HTMLInput radio1 = HTMLInput.newRadio("key_datasource", DataStorageType.vehicletallies.getId(), true);  
    	talliesRow.getCell(0).setValue(radio1);
    	talliesRow.getCell(1).setValue(LanguageLabel.getMessage(DataStorageType.vehicletallies, user));
		talliesRow.getCell(1).getCellStyle().fontStyle.setBold();
		
	
    	HTMLTableRow vbvRow = new HTMLTableRow(2);
    	rows.add(vbvRow);
    	vbvRow.getRowStyle().textStyle.setVerticalAlign(CSS_Constants.top);
    	vbvRow.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	HTMLInput radio2 = HTMLInput.newRadio("key_datasource", DataStorageType.vbv.getId(), false);  
    	vbvRow.getCell(0).setValue(radio2);
    	HTMLObjectList vbvRowOptions = new HTMLObjectList();
		vbvRowOptions.addText(LanguageLabel.getMessage(DataStorageType.vbv, user), true, false);
		
		vbvRowOptions.addBR();

		HTMLTable t = new HTMLTable(0,2,2);
		t.setStyleClass("tablelist");
		t.getTableStyle().boxStyle.borderStyle.noBorder();
		t.getBodyRow(0).getCell(0).setValue(LanguageLabel.getMessage(163, user));
		UDVCSelectWidget udvcSelect = new UDVCSelectWidget(); udvcSelect.setParams(null, nav.getVehicleClassifier());
		HTMLSelect udvc = udvcSelect.getSelect(user, true, true, addIfNotAssignableToStation);
		// The select is renamed to "_classifier" so the form field matches the hidden input the
		// tally rows send.
		udvc.setName("_classifier");
		t.getBodyRow(0).getCell(1).setValue(udvc);
		t.getBodyRow(1).getCell(0).setValue(LanguageLabel.getMessage(1838, user));
		t.getBodyRow(1).getRowStyle().textStyle.setVerticalAlign(CSS_Constants.top);
		HTMLObjectList l = new HTMLObjectList();
		// Primary is preselected; the key values of the hierarchy levels are what the form submits
		// as "key_classtype".
		l.addHTML(HTMLInput.newRadio("key_classtype", ClassificationHierarchyLevel.Primary.keyValue, true));
		l.addSpacer(); l.addText(LanguageLabel.getMessage(ClassificationHierarchyLevel.Primary.labelID_PrimaryVsSecondary, user));
		l.addBR();
		l.addHTML(HTMLInput.newRadio("key_classtype", ClassificationHierarchyLevel.Secondary.keyValue, false));
		l.addSpacer(); l.addText(LanguageLabel.getMessage(ClassificationHierarchyLevel.Secondary.labelID_PrimaryVsSecondary, user));
		t.getBodyRow(1).getCell(1).setValue(l);
		vbvRowOptions.addHTML(t);
		vbvRow.getCell(1).setValue(vbvRowOptions);
    	// noWrap keeps the nested classifier table on the same line as the VBV label.
    	vbvRow.getCell(1).getCellStyle().textStyle.noWrap();
    		
		return rows;
	}


    /**
     * add a table row with a primary/secondary class type dropdown for tallies,
     * plus hidden inputs for the data source and the station's vehicle classifier
     * @param user
     * @param nav
     * @param result : rows are added to this list
     */
	public static void toTallyRows(User user, TrafficMonitoringStation nav, ArrayList<HTMLTableRow> result) {
    	HTMLSelect tlySelect = new HTMLSelect("key_classtype");
    	tlySelect.addItem(ClassificationHierarchyLevel.Primary.keyValue, 
    			LanguageLabel.getMessage(ClassificationHierarchyLevel.Primary.labelID_PrimaryVsSecondary, user), true);
    	tlySelect.addItem(ClassificationHierarchyLevel.Secondary.keyValue, 
    			LanguageLabel.getMessage(ClassificationHierarchyLevel.Secondary.labelID_PrimaryVsSecondary, user), false);
    	
    	HTMLObjectList l = new HTMLObjectList();
		l.addHTML(tlySelect);
		// Hidden fields send the same "key_datasource" and "_classifier" names as the VBV form, so
		// one handler reads both layouts.
		l.addHTML(HTMLInput.newHidden("key_datasource", DataStorageType.vehicletallies.getId()));
		l.addHTML(HTMLInput.newHidden("_classifier", nav.getVehicleClassifier()));

    	HTMLTableRow talliesRow = new HTMLTableRow(2);
    	result.add(talliesRow);
    	talliesRow.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	talliesRow.getCell(0).setValue(LanguageLabel.getMessage(163, user));
    	talliesRow.getCell(1).setValue(l);
	}
	
    /**
     * add a table row holding only hidden inputs for the tallies data source
     * and the station's vehicle classifier
     * @param nav
     * @param result : rows are added to this list
     */
	private static void toOldTallyRows(TrafficMonitoringStation nav, ArrayList<HTMLTableRow> result) {
		HTMLObjectList l = new HTMLObjectList();
		l.addHTML(HTMLInput.newHidden("key_datasource", DataStorageType.vehicletallies.getId()));
		l.addHTML(HTMLInput.newHidden("_classifier", nav.getVehicleClassifier()));
		HTMLTableRow talliesRow = new HTMLTableRow(2);
    	// Cell 0 is left empty; the row only carries the hidden inputs and shows no visible
    	// control.
    	talliesRow.getCell(1).setValue(l);
    	result.add(talliesRow);
	}
}
