/*
 * Inserts a group title row each time the formatted value of one station field changes, for
 * stations fed in order, one at a time. Depending on the constructor, rows go either into an HTML
 * table or into a caller-supplied row list with a given column count. An optional listener can
 * veto each title row and is told about each one added. The options set the label text, style and
 * alignment.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.ArrayList;

/**
 * Group stations together.
 */
public class StationGroupByRowAdder {
	
	private HTMLTable table;
	private ArrayList<HTMLTableRow> rows;
	private int colSpan;
	private StationFieldEnum groupByField;
	private String fieldLabel;
	private int countInCurrentSet = 0;
	private int numberOfSets = 0;
	
	public final StationGroupByRowAdderOptions options;
	
	public StationGroupByRowAdder(StationFieldEnum field, User user, UnitFormatter uf, HTMLTable table) {
		// Delegates with a null row list and the table's column count, then sets table, which
		// makes checkProperty append rows to the table.
		this(field,user,uf, null, table.numberOfColumns());
		this.table = table;
	}
	
	public StationGroupByRowAdder(StationFieldEnum field, User user, UnitFormatter uf, ArrayList<HTMLTableRow> rows, int colSpan) {		
		this.groupByField=field;
		this.rows = rows;
		this.colSpan = colSpan;
		this.fieldLabel = LanguageLabel.getMessage(field.getLabelId(), user);
		options = new StationGroupByRowAdderOptions(user,uf);
	}
	
	/**
	 * A fresh Object equals no property value, so the first non-null value always starts a group.
	 */
	private Object lastProperty = new Object();
	
	public boolean checkStation(TrafficMonitoringStation station) {
		return checkProperty(groupByField.getFormattedValue(station, options.getUf()));
	}

	public boolean checkProperty(Object newProperty) {
		// Null values are ignored: no group starts, and the current set's count does not change.
		if (newProperty == null)
			return false;
		if (!lastProperty.equals(newProperty)) {
			boolean listenerSaysShouldAdd = true;
			if (options.listener != null) {
				// For the first group, the listener receives the initial placeholder object rather
				// than a station value.
				listenerSaysShouldAdd = options.listener.beforeAdd(lastProperty);
			}
			// Updated even when the listener vetoes the row, so a vetoed value still counts as a
			// new set and is not compared again.
			lastProperty = newProperty;
			if (listenerSaysShouldAdd) {
				HTMLTableRow rowTitle = null;
				if (table==null) {
					rowTitle = new HTMLTableRow(colSpan);
					rows.add(rowTitle);
				} else {
					rowTitle = table.addBodyRow();
				}
				rowTitle.setColSpan(toLabel(newProperty));
				rowTitle.setStyleClass(options.styleClass);					
				if (options.align != null) {
					rowTitle.getCell(0).getCellStyle().textStyle.setTextAlign(options.align);
				}
				if (options.listener != null) {
					options.listener.afterAdd(newProperty);
				}
			}
			countInCurrentSet = 1;
			numberOfSets++;
			return true;
		} else {
			countInCurrentSet++;
		}
		return false;
		
	}
	
	public int getNumberOfSets() {
		return numberOfSets;
	}
	
	private String toLabel(Object newProp) {
		String newProperty ;
		if (newProp == null)
			newProperty = options.notSpecifiedLabel;
		else 
			newProperty = newProp.toString().trim();
		if (newProperty.length() == 0) 
			newProperty = options.notSpecifiedLabel;
		switch (groupByField) {		
		case RFC:
			if (newProperty.equals(options.notSpecifiedLabel))
				break;
			// Pads single-digit values, so 7 becomes 07. A value that is neither numeric nor the
			// not-specified label makes parseInt throw out of checkProperty.
			Integer rfc = Integer.parseInt(newProperty);
			if (rfc < 10)
				newProperty = "0" + rfc;
			break;
		case monitype:
			try {
				Integer id = Integer.parseInt(newProperty);
				// Numeric values are looked up as messages offset by 1460, so 3 reads message
				// 1463. Non-numeric values stay as they are.
				newProperty = options.getMessage(id + 1460);
			} catch (Exception e) {
			}
			break;
		}
		// The result reads field label, delimiter, value; with the defaults, a value of north
		// appears as NORTH after ": ".
		StringBuilder result = new StringBuilder(this.fieldLabel);
		result.append(options.titleNameValueDelimiter);
		if (options.makeLabelUppercase)
			result.append(newProperty.toUpperCase());
		else
			result.append(newProperty);
		return result.toString();
	}
	
	public static class StationGroupByRowAdderOptions extends WidgetOptions {
		
		private StationGroupByRowAdderOptions(User u, UnitFormatter uf) {
			super(u);
			this.defaultUf = uf;
			this.styleClass = "tdsubtitle";
		}
		public String titleNameValueDelimiter = ": ";
		public String notSpecifiedLabel = "Not specified";
		/**
		 * Alignment to apply to the group title row
		 */
		public String align = null;
		public boolean makeLabelUppercase = true;
		
		private UnitFormatter defaultUf;
		public UnitFormatter getUf() {
			// A formatter set on the options takes precedence over the one given to the
			// constructor.
			return (uf != null ? uf : defaultUf);
		}
		
		/**
		 * Optional listener notified before and after a group title row is added.
		 */
		public StationGroupByRowAdderEventListener listener;
	}
	
	interface StationGroupByRowAdderEventListener {
		/**
		 * Called before a new row is added.
		 * @param previousProperty Value of group by property for previous row
		 * @return true to add row
		 */
		boolean beforeAdd(Object previousProperty);
		/**
		 * Called after a new row is added. Only fired if beforeAdd returned true!
		 * @param newProperty Value of group by property for new row
		 */
		void afterAdd(Object newProperty);
	}

}
