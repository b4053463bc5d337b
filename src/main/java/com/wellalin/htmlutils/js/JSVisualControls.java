/*
 * Builds the page controls that switch a JSTable between its data sets, either as a drop-down or
 * as a row of links. Each control calls the table's script set function with a data set index and
 * the four set flags, which choose which parts of the table get replaced. textDataType chooses the
 * label for each option.
 */
package com.wellalin.htmlutils.js;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLSelect;

public class JSVisualControls {
	public enum JSVisualTextData {
		pageNumber {
			@Override
			public String getText(int i, JSTable jsTable) {
				// Labels are 1-based, so set index 0 shows as 1.
				return Integer.toString(i+1);
			}
		},
		linkText {
			@Override
			public String getText(int i, JSTable jsTable) {
				return jsTable.getData(i).linkText;
			}
		},
		captionText {
			@Override
			public String getText(int i, JSTable jsTable) {
				// The caption must be a String or null, otherwise this cast throws
				// ClassCastException.
				return (String)jsTable.getData(i).caption;
			}
		};
		public abstract String getText(int i, JSTable jsTable);
	}
	public boolean setHeader = false;
	public boolean setBody = true;
	public boolean setFooter = false;
	public boolean setCaption = false;
	public JSVisualTextData textDataType = JSVisualTextData.pageNumber;
	
	public HTMLSelect toSelect(JSMakePage pageMaker) {
		HTMLSelect result = new HTMLSelect();
		result.getActions().setOnChange(JSRenderer.getSetFunctionCallName(pageMaker.jsTable)+"(this.value, "+setHeader+", "+setBody+", "+setFooter+", "+setCaption+")");
		// Because this empty first entry is preselected, picking set 0 still changes the value and
		// fires onchange.
		result.addItem(null, null, true);
		for (int i=0; i < pageMaker.jsTable.size(); i++) {
			String text = textDataType.getText(i, pageMaker.jsTable);
			result.addItem(i, text, false);
		}
		return result;
	}
	public HTMLObjectList toPageNumberLinks(JSMakePage pageMaker, String delims) {
		HTMLObjectList result = new HTMLObjectList();
		for (int i=0; i < pageMaker.jsTable.size(); i++) {
			// Delimiters go only between links, so three sets with delims " | " give link | link |
			// link, and null delims gives no separators.
			if (delims != null && i > 0)
				result.addText(delims);
			String text = textDataType.getText(i, pageMaker.jsTable);
			HTMLAnchor a = HTMLAnchor.createAsOnclick(text, JSRenderer.getSetFunctionCallName(pageMaker.jsTable)+"("+i+", "+setHeader+", "+setBody+", "+setFooter+", "+setCaption+")");
			result.addHTML(a);
		}
		return result;
	}
}
