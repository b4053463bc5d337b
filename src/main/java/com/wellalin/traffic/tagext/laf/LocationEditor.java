/*
 * Builds HTML tables for editing the lane locations of one station. toTable lays out one column
 * per location, with field labels in column 0. The row order that setHeader writes must match the
 * order in which setupPos adds values for each location, and print renders that table.
 * toEditLocations builds a second, row-per-location table with an editable description and a Save
 * button that calls a configurable JavaScript function. getLayoutEncodingJavascriptFunction
 * returns a JavaScript expression that joins several form field values for every location. Form
 * field names come from LocationSetupWidget.encodeFormParam.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.MonitoredStatus;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class LocationEditor {
    /**
     * Non-static inner options. javascriptOnSaveLoc names the function the Save buttons call.
     * javascriptOnChange, null unless set, is passed on to the property widgets.
     */
    public class LocationEditorOptions extends WidgetOptions {
        private LocationEditorOptions(User u) { super(u); }
        public String javascriptOnSaveLoc = "saveLoc";
        public String javascriptOnChange;
    }

    /**
     * Read once at construction and reused for every location's property list.
     */
    private TrafficServerLicense license;
	public final LocationEditorOptions options;

    public LocationEditor(User u) {
        options = new LocationEditorOptions(u);
        license = WimnetWebHelper.getWimnetService().getLicense();
    }

    public void print(TrafficMonitoringStation station, Writer out) throws Exception {
        HTMLTable table = toTable(station);
        HTMLRenderer.render(out, table);
	}
	
    public HTMLTable toTable(TrafficMonitoringStation station) throws Exception {
        // Sized with station.size() + 1, matching the label column plus one column per location
        // that setBodyCells fills.
        HTMLTable result = new HTMLTable(1, 0, station.size() + 1);
        result.setStyleClass("tablelist");
        
        // override header row format
        result.getHeaderRow(0).setStyleClass("tdtitle");
        
        // Labels go in first, and setBodyCells adds the 16 body rows on demand. Each location then
        // fills column index + 1.
        setHeader(result, station.size());
        for (int i = 0; i < station.size(); i++) {
			setupPos(result, i, station.getPosition(i), station.isShortTermMonitoring());
		}    
        
        return result;
	}
    
	/**
	 * values[0] becomes the header cell, and each later entry becomes body row n - 1. The nulls at
	 * positions 1 and 11 leave rows 0 and 10 empty so they can become subtitle rows.
	 */
	private void setHeader(HTMLTable table, int numberOfLocations) {
        List<Object> values = new ArrayList<Object>();
        int referencingRowId = 0;
        int monitoringDeviceRowId = 10;
        values.add(options.getMessage(429));
        values.add(null);
        values.add(options.getMessage(1279));
        values.add(options.getMessage(240));

        values.add(options.getMessage(260) + " : " + options.getMessage(1041));
        values.add(options.getMessage(260) + " : " + options.getMessage(1040));        
        values.add(options.getMessage(1331)); 
        values.add(options.getMessage(217));
        values.add(options.getMessage(195));
        
        values.add(options.getMessage(202) + " (" + options.uf.getSpeedUnits() + ")");
        values.add(options.getMessage(204));
        values.add(null);
        values.add(options.getMessage(467));
        values.add(options.getMessage(294));
        
        // These three labels are fixed English text rather than message lookups.
        values.add("Class");
        values.add("WIM");
        values.add("Lane span");

        setBodyCells(table, values, 0);
        // Replaces the empty row with one cell spanning the label column and every location
        // column, for example 4 columns for 3 locations.
        table.getBodyRow(referencingRowId).setColSpan(0, numberOfLocations + 1,
				options.getMessage(63));
        table.getBodyRow(referencingRowId).setStyleClass("tdsubtitle");
        table.getBodyRow(monitoringDeviceRowId).setColSpan(0, numberOfLocations + 1,
				options.getMessage(427));
        table.getBodyRow(monitoringDeviceRowId).setStyleClass("tdsubtitle");
	}

	private void setupPos(HTMLTable table, int index, LoggingPosition pos, boolean isShortTermMonitoring) throws Exception {
        List<Object> values = new ArrayList<Object>();
        // The location id goes in the column's header cell. The null keeps row 0 free for the
        // subtitle.
        values.add(Integer.valueOf(pos.getId()));
        values.add(null);
        LocationSetupWidget lsw = new LocationSetupWidget();
        // Row alignment depends on the count here. Six entries fill rows 1 to 6, and then client
        // id, speed and peak period land on rows 7 to 9. That puts the next null on subtitle row
        // 10, beside the speed label at row 8.
        List<LocationSetupWidget.LocProperty> props = lsw.toPropertyList(pos, true, options.javascriptOnChange, options.user, license);
        for (int i = 0; i < props.size(); i++) 
            values.add(props.get(i).values);
        
        // A null client id shows as an empty field rather than the text "null".
        values.add(HTMLInput.newEdit(LocationSetupWidget.encodeFormParam(pos, "clientid"), formatNull(pos.getClientID(), ""), 15, -1));
        // Speed is shown in the user's units, through the same formatter whose unit name appears
        // in the header.
        values.add(HTMLInput.newEdit(LocationSetupWidget.encodeFormParam(pos, "ref_speed"), options.uf.formatSpeed(pos.getSpeed(), 0), 3, -1));
        
        values.add(pos.getPeakperiod());
        values.add(null);
        HTMLSelect monitored = getMonitored(LocationSetupWidget.encodeFormParam(pos, "ref_monitored"), pos.getMonitorStatus());
        values.add(monitored);
        values.add(HTMLInput.newEdit(LocationSetupWidget.encodeFormParam(pos, "channel"), Integer.toString(pos.getChannel()), 1, 2));

        values.add(HTMLInput.newCheckbox(LocationSetupWidget.encodeFormParam(pos, "qa_cls"), true, pos.hasClass()));
        values.add(HTMLInput.newCheckbox(LocationSetupWidget.encodeFormParam(pos, "qa_wim"), true, pos.hasWIM()));
        
        HTMLSelect lanespan = new HTMLSelect(LocationSetupWidget.encodeFormParam(pos, "ref_lanespan"));
        // Offers lane spans 1 to 5 with the current one flagged. A span outside that range leaves
        // no item flagged.
        for (int i=1;i<6;i++) lanespan.addItem(i, i==pos.getLaneSpan());
        values.add(lanespan);
               
        setBodyCells(table, values, index + 1);
	}

	/**
	 * Lists the three statuses unflagged and then selects the current one by id. A null status
	 * makes no selection.
	 */
	public static HTMLSelect getMonitored(String name, MonitoredStatus currentValue) {
        HTMLSelect monitored = new HTMLSelect(name);
        monitored.addItem(MonitoredStatus.monitored.getId(), MonitoredStatus.monitored.getDescription(), false);
        monitored.addItem(MonitoredStatus.notmonitored.getId(), MonitoredStatus.notmonitored.getDescription(), false);
        monitored.addItem(MonitoredStatus.filtered.getId(), MonitoredStatus.filtered.getDescription(), false); // Filtered items
        if (currentValue!=null)
            monitored.selectValue(currentValue.getId());
        return monitored;
    }

	/**
	 * Writes values[0] to the header row and values[r + 1] to body row r of the given column,
	 * adding rows when the table is short. For example, 17 values fill the header plus 16 body
	 * rows.
	 */
	private void setBodyCells(HTMLTable table, List<Object> values, int col) {
        table.getHeaderRow(0).getCell(col).setValue(values.get(0));
        for (int row = 0; row < values.size() - 1; row++) {
            if (row >= table.numberOfBodyRows()) table.addBodyRow();
            Object value = values.get(row + 1);
            table.setBodyCell(row, col, value);
        }
	}

	/**
	 * For each location, joins five form field values with " + ", and joins locations the same
	 * way. Two locations give ten terms, and an empty station gives an empty string.
	 */
	public String getLayoutEncodingJavascriptFunction(TrafficMonitoringStation station, String formName) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < station.size(); i++) {
            LoggingPosition pos = station.getPosition(i);
            if (i > 0) result.append(" + ");
            result.append(formName); result.append("." + LocationSetupWidget.encodeFormParam(pos, "tmg_4") + ".value + ");
            result.append(formName); result.append("." + LocationSetupWidget.encodeFormParam(pos, "tmg_104") + ".value + ");
            result.append(formName); result.append("." + LocationSetupWidget.encodeFormParam(pos, "ref_mfr") + ".value + ");
            result.append(formName); result.append("." + LocationSetupWidget.encodeFormParam(pos, "tmg_5") + ".value + ");
            result.append(formName); result.append("." + LocationSetupWidget.encodeFormParam(pos, "ref_lanespan") + ".value");
        }
        return result.toString();
	}

    private String formatNull(String value, String defaultValue) {
        return (value != null) ? value : defaultValue;
    }

    /**
     * Ten columns: the tenth has no title and holds each row's Save button.
     */
    public HTMLTable toEditLocations(TrafficMonitoringStation station) { 
        String[] fieldNames = {
                options.getMessage(1040),
                options.getMessage(164), 
                options.getMessage(240), 
                options.getMessage(1279),
                options.getMessage(2158),
                options.getMessage(168) + " " + options.uf.getSpeedUnits(),
                options.getMessage(217),
                options.getMessage(2142),
                options.getMessage(490),
                null };
        
		HTMLTable locTable = new HTMLTable(fieldNames);
        locTable.setCaption(options.getMessage(475));

		for (LoggingPosition lp: station.getLoggingPositions()) {
            HTMLTableRow row = locTable.addBodyRow();
            // The prefix makes the description field's name unique per location, for example
            // loc_7_desc. createButtonUrl looks the field up by this same string.
            String prefixID = "loc_" + lp.getId() + "_";
            row.getCell(0).setValue(lp.getFromDirection().toString());
            row.getCell(1).setValue(lp.getDirection().toString());
            row.getCell(2).setValue(lp.getLaneAsInt());
            row.getCell(3).setValue(lp.getMFR());
            row.getCell(4).setValue(lp.getLaneSpan());
            row.getCell(5).setValue(lp.getSpeed());
			row.getCell(6).setValue(HTMLInput.newEdit(prefixID + "desc", lp.getDescription(), 40, -1));
            row.getCell(7).setValue(lp.getClientID());
			row.getCell(8).setValue(lp.getChannel());
			row.getCell(9).setValue(HTMLInput.newButton("Save", createButtonUrl(lp, prefixID)));
        }
        
        // Styling is applied after all rows exist.
        StatusIcons.applyTableStyling(locTable, true);
			
		return locTable;
	}
	
	/**
	 * For location 7 with the default option, this gives
	 * saveLoc(7,document.getElementById('loc_7_desc')).
	 */
	private String createButtonUrl(LoggingPosition lp, String prefixID) {
        StringBuilder result = new StringBuilder(options.javascriptOnSaveLoc);
        result.append('(');
        result.append(lp.getId());
        result.append(',');
        // prefixID already ends with '_'
        result.append("document.getElementById('" + prefixID + "desc')");
		result.append(')');
		return result.toString();
	}
}
