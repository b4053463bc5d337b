/*
 * Renders a decoder's configuration switches as a two-column HTML table of label and value rows,
 * one block of rows per switch. toTable uses the decoder description as the caption, then for each
 * switch emits rows for its id, name, description and default, an options row for non-boolean
 * switches, an optional algorithm row and a spacing row. With no switches, a single message row
 * stands in for all of them.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.Iterator;

/** Decoder configuration options table for the laf package */
public class DecoderConfigurationOptionsTable {
	
	public HTMLTable toTable(TrafficFileDecoderInfo wc_proc,  User user) {
		
		HTMLTable table = new HTMLTable(0,0,0,2);
		table.setStyleClass("tablelist");
		table.getTableStyle().boxStyle.setWidthPx(500);
		// wc_proc is dereferenced here, so a null decoder info throws before any row is built.
		table.setCaption(wc_proc.description).setStyleClass("tdtitle");	
		
		if (wc_proc.numberOfDecoderSwitches()>0) {
			Iterator<DecoderConfigurationSwitch> it = wc_proc.getDecoderSwitches();
			while (it.hasNext()) {
				DecoderConfigurationSwitch swtc = it.next();
			
				HTMLTableRow row = table.addBodyRow();
				row.getCell(0).setValue(LanguageLabel.getMessage(1729, user)); // Switch
				
				HTMLObjectList l = new HTMLObjectList();
				// A boolean switch shows its id with an example of the on and off forms, e.g. id
				// "X" gives "(On: +X Off: -X)". An enumerated switch shows its id followed by
				// "xxx" as a placeholder for the chosen value. Any other type leaves the cell with
				// an empty list.
				if (swtc.switchType() == DecoderConfigurationSwitch.SwitchCodeType.simpleboolean) {
					l.addText(swtc.getBooleanId(), true, false);
					l.addSPAN(null,"(On: +" + swtc.getBooleanId() + " Off: -" + swtc.getBooleanId() + ")").setStyleClass("scexample");
				}
				else if (swtc.switchType() == DecoderConfigurationSwitch.SwitchCodeType.enumerated) {
					l.addText(swtc.getBooleanId() + "xxx", true, false);
				}
				
				row.getCell(1).setValue(l);
				
				// Heading
				row = table.addBodyRow();
				// Enumerated switches label this row "Data (xxx)" to match the placeholder in the
				// switch row above.
				if (swtc.switchType() == DecoderConfigurationSwitch.SwitchCodeType.enumerated) {
					row.getCell(0).setValue("Data (xxx)"); // Name - includes value
				}
				else
					row.getCell(0).setValue("Name"); // Name
				row.getCell(1).setValue(swtc.heading);
				
				// Description
				row = table.addBodyRow();
				row.getCell(0).setValue(LanguageLabel.getMessage(217, user)); // Description
				row.getCell(1).setValue(swtc.description);
				
				// DEFAULT
				row = table.addBodyRow();
				row.getCell(0).setValue(LanguageLabel.getMessage(1731, user));  // "Default"
				
				// Booleans print On or Off; every other type prints the raw default and also gets
				// an Options row.
				if (swtc.switchType() == DecoderConfigurationSwitch.SwitchCodeType.simpleboolean) {
					row.getCell(1).setValue(swtc.getDefaultValueAsBoolean() ? "On" : "Off"); 
				}
				else {
					row.getCell(1).setValue(swtc.getDefaultValue());
					
					// OPT
					row = table.addBodyRow();
					row.getCell(0).setValue(LanguageLabel.getMessage(1730, user)); // Options
					
					// A null or empty options array falls back to a plain text message instead of
					// a multiselect list five rows high.
					if (swtc.enumeratedOptions != null && swtc.enumeratedOptions.length > 0) {
						HTMLSelect options = new HTMLSelect();
						options.setMultiselect(true);
						options.setSize(5);
						options.setStyleClass("cboptions");
									
						 for (String s : swtc.enumeratedOptions)
							 options.addItem(s,s,false);
						 
						row.getCell(1).setValue(options);
					}
					else
						row.getCell(1).setValue("OPTIONS NOT AVAILABLE");
				}
				
				// Algorithm
				if (swtc.algorithm != null) {
					row = table.addBodyRow();
					row.getCell(0).setValue(LanguageLabel.getMessage(542, user)); // Algorithm
					row.getCell(1).setValue(swtc.algorithm);
				}
				
				// An empty row spanning both columns separates one switch block from the next.
				row = table.addBodyRow();
				row.setColSpan("&nbsp;");
			}
			
			// Column 0 holds labels and column 1 holds values in every block, so the styles are
			// set per column once the loop is done.
			table.columnOperations(0).setBodyStyleClass("tdsubtitle");
			table.columnOperations(1).setBodyStyleClass("whitecell");
			
		} // >0 params
		else {
			table.addBodyRow().setColSpan(LanguageLabel.getMessage(1732, user)); //"There are no configuration options for this decoder."
		}
		return table;
		
	}
	
}
