/*
 * Builds a two-column HTML table of labelled values, typically form fields. Each add method
 * describes one row through newRow, which fills an NVTRowObject and appends it to the rows list,
 * and then returns that row so callers can set a hint, id or style class. toTable later creates
 * the table with an optional caption and header row. It renders each row as either a spanning
 * button or a label cell plus a control cell. Row settings are read only when toTable runs, so
 * changes must come before that call.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLControl;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLInputType;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.htmlutils.HTMLTextArea;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NameValueTableEditor {

	/**
	 * Button rows are rendered by setAsButtonRow. Memo and password change the editor that
	 * _newTextEditor builds. Select is set only by addBoolean, whose default value is already an
	 * HTMLSelect.
	 */
	public enum RowType{
		normal,
		password,
		button,
		memo,
		select
	}
	
	/**
	 * Rows are created only through the editor's newRow, which also registers them for rendering.
	 */
	public class NVTRowObject{
		private String label;
		private NameValueTableEditorOptions o;
		private String hint;
		private boolean required = false;
		private boolean alignLeftOrRight;
		private RowType rowType = RowType.normal;
		private String valueID;
		private String valueName;
		private Object defaultValue;
		private int size;
		/**
		 * Used as the textarea height for memo rows; nothing shown changes it, so memo rows are
		 * three lines tall.
		 */
		private int numberOfRows = 3;
		private int maxLength;
		/**
		 * When false, setAsNormal marks the rendered control read-only, whichever branch built it.
		 */
		public boolean editable;
		private String onButtonClick;
		private String styleClassname;
		
		public void setSize(int value) {
			size = value;
		}
		
		private NVTRowObject(String label, NameValueTableEditorOptions opt) {
			this.label = label;
			this.o = opt;
		}
		
		/**
		 * The resolved message becomes the title of the value cell in setAsNormal.
		 */
		public void setHint(int labelID) {
			this.setHint(o.getMessage(labelID));
		}
		
		public void setHint(String value) {
			this.hint = value;
		}
		
		public void setRequired() {
			this.required = true;
		}
		
		public void setValueID(String id) {
			this.valueID = id;
		}
		
		public void setStyleClassname(String value) {
			this.styleClassname = value;
		}
	}

	
	
	public class NameValueTableEditorOptions extends WidgetOptions {

		private boolean addColumnHeader;
		private boolean defaultEditable;
		private String caption;
		
		private NameValueTableEditorOptions(User user) {
			super(user);
		}
		
	}	
	
	/**
	 * Entries stay null unless setColumnHeaders is called on an editor built with addColumnHeader
	 * true.
	 */
	private final String[] colHeaders = new String[2];

	private ArrayList<NVTRowObject> rows = new ArrayList<NVTRowObject>();
	
	private final NameValueTableEditorOptions options;
	
	public NameValueTableEditor(User user, String caption, boolean addColumnHeader, boolean editable) {
		this.options = new NameValueTableEditorOptions(user);
		this.options.defaultEditable = editable;
		this.options.caption = caption;
		this.options.addColumnHeader = addColumnHeader;
	}
	
	/**
	 * A true flag keeps a single-line input and false turns the row into a memo textarea; -1 is
	 * passed for size and maxLength.
	 */
	public NVTRowObject addText(int labelMsgID, String valueName, String defaultValue, boolean normalOrMemo) {
		NVTRowObject result = this.addText(labelMsgID, valueName, defaultValue, -1,-1);
		if (!normalOrMemo)
		{
			result.rowType = RowType.memo;
		}
		return result;
	}
	
	public NVTRowObject addHTML(MessageLabel labelMsg, HTMLControl value) {
		// A null control is allowed: the row then has no name and setAsNormal falls back to an
		// empty text editor.
		return newRow(options.getMessage(labelMsg), (value!=null ? value.getName() : null), value, -1, -1, true, false);
	}
	
	public NVTRowObject addHTML(String message, HTMLControl control) {
		return newRow(message, (control!=null ? control.getName() : null), control, -1, -1, true, false);
	}
	
	public NVTRowObject addHTML(int labelMsgID, HTMLControl value) {
		// Unlike the other addHTML overloads, value must not be null here, since getName is called
		// on it directly.
		return newRow(options.getMessage(labelMsgID), value.getName(), value, -1, -1, true, false);
	}
	
	public NVTRowObject addText(int labelMsgID, String valueName, String defaultValue, int size,int maxLength) {
		return addText(options.getMessage(labelMsgID), valueName, defaultValue, size,maxLength);
	}
	
	public NVTRowObject addText(MessageLabel labelMsg, String valueName, String defaultValue, int size,int maxLength) {
		return addText(options.getMessage(labelMsg), valueName, defaultValue, size,maxLength);
	}

	public NVTRowObject addPassword(int labelMsgID,String valueName) {
		NVTRowObject result = addText(options.getMessage(labelMsgID), valueName, null, -1,-1);
		result.rowType = RowType.password;
		return result;
	}
	
	public NVTRowObject addText(String label, String valueName, String defaultValue, int size,int maxLength) {
		// newRow marks the row editable, and the editor-wide default then overrides that.
		NVTRowObject result = newRow(label, valueName, defaultValue, size, maxLength, true, true);
		result.editable = this.options.defaultEditable;
		return result;
	}
	
	public NVTRowObject addNumeric(MessageLabel labelMsg, Number value) {
		// The row gets no value name, so the rendered input has a null name.
		return addNumeric(options.getMessage(labelMsg), null, value, -1, -1);
	}
	
	
	public NVTRowObject addNumeric(String label, String valueName, Object defaultValue, int size, int maxLength) {
		// alignTextLeftOrRight is false, so _newTextEditor right-aligns numeric inputs.
		NVTRowObject result = newRow(label, valueName, defaultValue, size, maxLength, false, true);
		result.editable = this.options.defaultEditable;
		return result;
	}
	
	public NVTRowObject addBoolean(String labelMsg, String valueName, boolean defaultValue) {
		// The size of 4 is stored, but the default value is then replaced by a ready HTMLSelect,
		// so _newTextEditor never applies it.
		NVTRowObject result = newRow(labelMsg, valueName, defaultValue, 4, -1, true, true);
		result.editable = this.options.defaultEditable;
		result.rowType = RowType.select;
		HTMLSelect select = HTMLSelect.createTrueFalse(valueName,"On","Off",defaultValue);
		result.defaultValue = select;
		return result;
	}
	
	public NVTRowObject addYear(int nameMsgID, String valueName, int defaultValue) {
		// A message ID of zero or below falls back to 169. The year is passed as a string with
		// size and maxLength 4.
		return addNumeric(options.getMessage(nameMsgID > 0 ? nameMsgID : 169),valueName, Integer.toString(defaultValue), 4, 4);
	}
	
	public NVTRowObject addDate(int nameMsgID, String valueName, long defaultValue) {
        // defaultValue is read as epoch milliseconds, which SimpleDateFormat.format accepts as a
        // Number, and becomes the input's initial value.
        SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy-MM-dd"); 
        HTMLInput date = HTMLInput.newEdit(valueName, sdf.format(defaultValue), -1, -1);
        date.setType(HTMLInputType.DATE);
        date.setTitle("yyyy-MM-dd");
		// The date row stays editable through newRow's true flag and does not take the editor-wide
		// default.
		NVTRowObject result = newRow(options.getMessage(nameMsgID), valueName, date, -1, -1, true, true);
		return result;
	}
	
	private NVTRowObject newRow(String label, String valueName, Object defaultValue, int size, int maxLength,
			boolean alignTextLeftOrRight, boolean editable) {
		NVTRowObject result = new NVTRowObject(label,options);
		result.valueName = valueName;
		result.defaultValue = defaultValue;
		result.size = size;
		result.maxLength = maxLength;
		result.alignLeftOrRight = alignTextLeftOrRight;
		result.editable = editable;
		rows.add(result);
		return result; 
	}

	public void setColumnHeaders(String nameCol, String descCol) {
		// Headers are silently ignored when the editor was built without a header row.
		if (!options.addColumnHeader) return;
		colHeaders[0] = nameCol;
		colHeaders[1] = descCol;
	}
	
	public NVTRowObject addButtonRow(int labelID, int widthPx, String onClick) {
		NVTRowObject result = newRow(options.getMessage(labelID), null, null, widthPx, -1, false, false);
		result.onButtonClick = onClick;
		result.rowType = RowType.button;
		return result;
	}
	
	public HTMLTable toTable() {
		// The header row count is 1 or 0, depending on addColumnHeader.
		HTMLTable table = new HTMLTable(options.addColumnHeader ? 1 : 0,0,0,2);
		if (options.caption != null) table.setCaption(options.caption);
		if (options.addColumnHeader) {
			table.getHeaderRow(0).setCellValues(colHeaders);
		}

		// Rows are rendered in the order they were added.
		for (NVTRowObject row : rows) {
			HTMLTableRow r = table.addBodyRow();
			if (row.rowType == RowType.button) {
				setAsButtonRow(row, r);
			} else {
				setAsNormal(row, r);
			}
		}
		
		return table;
	}

	private void setAsButtonRow(NVTRowObject row, HTMLTableRow result) {
		HTMLInputButton btn = HTMLInput.newButton(row.label, row.onButtonClick);
		// For button rows, size holds addButtonRow's width argument, and only a positive value is
		// applied.
		if (row.size > 0) btn.setSize(row.size);
		result.setColSpan(btn);
		if (row.valueID!=null) btn.setId(row.valueID);
		// addButtonRow always passes false for alignment, so its rows right-align the first cell
		// unless a caller changes the field.
		if (!row.alignLeftOrRight) result.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		if (row.styleClassname!=null) result.setStyleClass(row.styleClassname);
	}

	private void setAsNormal(NVTRowObject row, HTMLTableRow result) {
		result.getCell(0).setValue(row.label);
		result.getCell(1).setTitle(row.hint);
		HTMLControl data = null;
		// A supplied control is used as is, but its name is overwritten with the row's valueName.
		// For addHTML that valueName is the control's own name.
		if (row.defaultValue instanceof HTMLControl) {
			data = (HTMLControl)row.defaultValue;
			data.setName(row.valueName);
		} else {
			data = _newTextEditor(row);
			// _newTextEditor has already set this text; it is set again through the generic
			// HTMLControl interface.
			if (row.defaultValue!=null) data.setValue(row.defaultValue.toString());
		}
		// Read-only is applied after both branches, so supplied controls also honour the row's
		// editable flag.
		if (!row.editable) data.setReadOnly();
		if (row.valueID != null) data.setId(row.valueID);
		if (row.styleClassname!=null) {
			result.setStyleClass(row.styleClassname);
		}		
		result.getCell(1).setValue(data);
	}
	
	private HTMLControl _newTextEditor(NVTRowObject row) {
		HTMLControl result = null;
		if (row.rowType == RowType.memo) {
			HTMLTextArea hi = HTMLTextArea.newTextArea(row.valueName, (row.defaultValue!=null ? row.defaultValue.toString() : null),row.numberOfRows, row.size);
			result = hi;			
		} else {
			HTMLInput hi = HTMLInput.newEdit(row.valueName, (row.defaultValue!=null ? row.defaultValue.toString() : null), row.size, row.maxLength);
			if (row.rowType == RowType.password) {
				hi.setType(HTMLInputType.PASSWORD);
			}
			// The ternary runs only when alignment is false, so it always picks right;
			// left-aligned rows keep the input's default alignment.
			if (!row.alignLeftOrRight) hi.getTextStyle().setTextAlign(row.alignLeftOrRight ? CSS_Constants.left : CSS_Constants.right);
			result = hi;
		}
		return result;
	}

	
}
