/*
 * Builds HTML tables that show one year of a TimeFilter's rules, picking a layout from the group's
 * purpose in print. The QC tag layout filters and orders the year's rules, collects the tags found
 * in their delimited descriptions, and emits one row per rule, a month heading row when the month
 * advances, and a footer of tag counts. The PATR maintenance layout splits each description into
 * cause, action and notes. The PATR workflow layout emits one row per calendar day. All layouts
 * read formats, messages and the edit and display switches from the shared options object.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.actions.download.TimeFiltersDownload;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.PATRMaintenanceCodes;
import com.wellalin.traffic.common.PATRWorkflowData;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.util.CalendarEventsResultRecord;
import com.ixnovia.io.StringTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class TimeFilterTable
{
	/**
	 * Created once per table and public so callers can change the switches before calling print;
	 * every builder reads it at render time.
	 */
	public final TimeFilterTableOptions options;

	public TimeFilterTable(User user) {
		options = new TimeFilterTableOptions(user);
	}

	/**
	 * The QC tag layout is used for qctags with tag columns and for any other purpose without
	 * them; result12MonthsWithData is only written by those two QC paths.
	 */
	public HTMLTable print(TimeFilter timefilter, TimeFilterGroup tfGroup, int selectedYear, int[] result12MonthsWithData) {
		HTMLTable table = null;
		switch (tfGroup.getPurpose()) {
		case qctags:
			table = toQCTagTable(timefilter, selectedYear, true, result12MonthsWithData);
			break;
		case patrmaint:
			table = toPATRIssueTable(timefilter, selectedYear);
			break;
		case patrworkflow:
			table = toPATRWorkflowTable(timefilter, selectedYear);
			break;
		default:
			table = toQCTagTable(timefilter, selectedYear, false, result12MonthsWithData);
		}
		return table;
	}

	/**
	 * Only constructed by TimeFilterTable, since its constructor is private; sdfDate follows the
	 * user's date format and sdfDay prints abbreviated weekday names, both used by
	 * toTimeFilterReportTable.
	 */
	public class TimeFilterTableOptions extends WidgetOptions {
		private TimeFilterTableOptions(User user) {
			super(user);
			sdfDate		= TimeUtils.simpleDateFormat(user);
			sdfDay		= TimeUtils.simpleDateFormat("EEE");
		}

		public boolean showMonthSubHeadings	= true;
		public boolean showToDate			= true;
		public boolean canEdit 				= true;
		/**
		 * Splits QC descriptions into tags; the PATR layout always splits on a literal '|'
		 * instead.
		 */
		public char subFieldDelimiter		= '|';

		public boolean shouldFixBug757		= true;
		public SimpleDateFormat sdfDay;
		public SimpleDateFormat sdfDate;
	}

	/**
	 * Runs the description through TimeFiltersDownload.removeDoubleQuote_Bug761 and stores the
	 * result back on the rule, leaving the rule unchanged when that returns null.
	 */
	private void fixBug757(TimeFilterRule rule) {
		String desc = TimeFiltersDownload.removeDoubleQuote_Bug761(rule.getDescription(), null);
		if (desc == null)
			return;
		rule.setDescription(desc);
	}

	/**
	 * Rules outside selectedYear are skipped, and so is any later rule whose start time was
	 * already seen, so only the first rule per start millisecond is shown or counted.
	 */
	private HTMLTable toQCTagTable(TimeFilter timefilter, int selectedYear, boolean parseIntoSubFields, int[] result12MonthsWithData) {
		QCSubFields superSetOfSubfields = new QCSubFields();
		ArrayList<TimeFilterRule> rules = new ArrayList<>();
		HashMap<Long, TimeFilterRule> uniqueIndexOfRules = new HashMap<>();
		for (int i = 0; i < timefilter.size(); i++) {
			TimeFilterRule rule = timefilter.get(i);
			if (options.shouldFixBug757) {
				fixBug757(rule);
			}
			int yr = TimeUtils.newCalendar(rule.getStarting()).get(Calendar.YEAR);
			if (yr != selectedYear)
				continue;
			if (uniqueIndexOfRules.get(rule.getStarting()) != null)
				continue;
			rules.add(rule);
			uniqueIndexOfRules.put(rule.getStarting(), rule);
			if (parseIntoSubFields) {
				String[] data = StringTool.split(rule.getDescription(), options.subFieldDelimiter);
				// The superset keeps every tag in first-seen order and counts occurrences across
				// all kept rules; its size decides the tag columns.
				superSetOfSubfields.add(data);
			}
		}
		Collections.sort(rules);
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(options.uf.getDateFormat());
		SimpleDateFormat sdfDayOfWeek = TimeUtils.simpleDateFormat("EEE");
		// For example, with the to-date column on and four distinct tags there are 3 + 1 + 4 = 8
		// columns; with tag parsing on but no tags found, one column is still reserved, giving 5.
		int cols = 3 +
				(options.showToDate ? 1 : 0) +
				(parseIntoSubFields	? ((superSetOfSubfields.size() > 0) ? superSetOfSubfields.size() : 1) : 0);
		HTMLTable result = new HTMLTable(1, 0, 0, cols);
		result.setStyleClass("tablelist tfqctagtable");
		result.getTableStyle().textStyle.setTextAlign(CSS_Constants.center);
		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		int field = 0;
		// The first heading spans the weekday and start-date columns filled by setQCRuleToRow.
		result.getHeaderRow(0).setColSpan(field, 2, options.getMessage(463));
		field += 2;
		if (options.showToDate) {
			result.getHeaderRow(0).getCell(field++).setValue(options.getMessage(464));
		}
		result.getHeaderRow(0).getCell(field++).setValue(options.getMessage(217));
		if (parseIntoSubFields) {
			for (int v = 0; v < superSetOfSubfields.size(); v++) {
				result.getHeaderRow(0).getCell(field++).setValue(StringTool.toXML(superSetOfSubfields.get(v).tag));
			}
		}
		int lastMonth = -1;
		boolean toggle = false;
		// The loop walks rules in the order Collections.sort produced and alternates the toggle so
		// rows get alternating style classes.
		for (TimeFilterRule rule : rules) {
			if (options.showMonthSubHeadings) {
				int thisMonth = TimeUtils.newCalendar(rule.getStarting()).get(Calendar.MONTH);
				// The caller's array must have at least 12 entries (Calendar.MONTH is 0 to 11); it
				// is incremented per rule only while month headings are on.
				result12MonthsWithData[thisMonth]++;
				// lastMonth starts at -1, so the first rule always gets a heading, and later
				// headings appear only when the month rises above the last one headed.
				if (thisMonth > lastMonth) {
					//	add month heading - anchor for the month section
					HTMLTableRow monthTitleRow = result.addBodyRow();
					monthTitleRow.setStyleClass("tdsubtitle");
					// Month names are message ids 176 to 187, for January to December.
					monthTitleRow.setColSpan(0, 2, options.getMessage(176+thisMonth));
					monthTitleRow.getCell(0).setTitle(options.getMessage(176+thisMonth));
					// Places a named anchor "mn" plus the month index, for example "mn0" for
					// January, so links can jump to that month's section.
					monthTitleRow.getCell(3).setValue(HTMLAnchor.createAsName("mn" + thisMonth));
					lastMonth = thisMonth;
				}
			}
			HTMLTableRow row = result.addBodyRow();
			setQCRuleToRow(rule, parseIntoSubFields, superSetOfSubfields, sdf, sdfDayOfWeek, row, toggle);
			toggle = !toggle;
		}
		//	get summary results of all fields
		field = 3;
		if (options.showToDate) {
			field++;
		}
		if (parseIntoSubFields) {
			HTMLTableRow summary = null;
			// The footer row is only created when at least one tag exists, so a year without tags
			// gets no footer.
			for (int i = 0; i < superSetOfSubfields.size(); i++) {
				if (i == 0) {
					summary = result.addFooterRow();
					summary.setStyleClass("tdsubtitle1");
				}
				summary.getCell(field).setValue(superSetOfSubfields.get(i).count);
				field++;
			}
		}
		return result;
	}

	/**
	 * Keeps rules whose start falls in selectedYear, in timefilter order and without removing
	 * duplicates.
	 */
	private ArrayList<TimeFilterRule> selectYear(TimeFilter timefilter, int selectedYear) {
		ArrayList<TimeFilterRule> result = new ArrayList<>();
		for (int i = 0; i < timefilter.size(); i++) {
			TimeFilterRule rule = timefilter.get(i);
			int yr = TimeUtils.newCalendar(rule.getStarting()).get(Calendar.YEAR);
			if (yr == selectedYear) {
				result.add(rule);
			}
		}
		return result;
	}

	/**
	 * Rules are mapped onto a day-of-year array; when two rules fall on the same day the one later
	 * in sorted order replaces the earlier.
	 */
	private HTMLTable toPATRWorkflowTable(TimeFilter timefilter, int selectedYear) {
		ArrayList<TimeFilterRule> rules = selectYear(timefilter, selectedYear);
		Collections.sort(rules);
		GregorianCalendar gc = TimeUtils.newCalendar(selectedYear, 0, 1);
		// 366 for leap years and 365 otherwise, so the array and the row loop cover every day of
		// the year.
		int daysInYear = gc.getActualMaximum(Calendar.DAY_OF_YEAR);
		PATRWorkflowData [] wfd = new PATRWorkflowData[daysInYear];
		HTMLTable result = new HTMLTable(new String[] {"Date", "User", "Action", "Status"});
		HTMLTableRow footer = result.addFooterRow();
		HTMLObjectList edNotesList = new HTMLObjectList();
		// The footer cell collects one hidden input per day that has data, keeping the parsed
		// workflow text in the page.
		footer.getCell(0).setValue(edNotesList);
		for (TimeFilterRule rule : rules) {
			gc = TimeUtils.newCalendar(rule.getStarting());
    		// Day of year is 1-based, so January 1 lands at index 0.
    		wfd[gc.get(Calendar.DAY_OF_YEAR) - 1] = PATRWorkflowData.parse(rule.getDescription());
		}
		// The calendar is reset to January 1 and advanced by one day per row, so row i shows day
		// i+1 of the year.
		gc = TimeUtils.newCalendar(selectedYear, 0, 1);
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(options.uf.getDateFormat());
		for (int i = 0; i < daysInYear; i++) {
			HTMLTableRow row = result.addBodyRow();
			row.getCell(0).setValue(sdf.format(gc.getTime()));
			row.getCell(0).getCellStyle().textStyle.noWrap();
			if (wfd[i] != null) {
				row.getCell(1).setValue(wfd[i].userName);
				row.getCell(2).setValue(sdf.format(wfd[i].actionDate));
				row.getCell(3).setValue(wfd[i].statusCode);
				if (wfd[i].isCompleted()) {
					row.getCell(3).getCellStyle().backgroundStyle.setBackgroundColor("#E0FFE0");
				}
				// Hidden ids use the midnight time of the row's day from gc, not the rule's own
				// start time.
				String ID_HIDDEN = "A" + gc.getTimeInMillis();
				HTMLInput edHidden = HTMLInput.newHidden(ID_HIDDEN, wfd[i].toString());
				edHidden.setId(ID_HIDDEN);
				edNotesList.addHTML(edHidden);
			}
			gc.add(Calendar.DAY_OF_MONTH, 1);
		}
		result.columnOperations(0).setTextAlign(CSS_Constants.right);
		result.columnOperations(2).setTextAlign(CSS_Constants.right);
		result.columnOperations(3).setTextAlign(CSS_Constants.right);
		StatusIcons.applyTableStyling(result, true);
		return result;
	}

	/**
	 * Each description is split on '|'; with three or more parts, the first two are cause and
	 * action ids and the third is the notes; otherwise the whole description is shown as notes.
	 */
	private HTMLTable toPATRIssueTable(TimeFilter timefilter, int selectedYear) {
		ArrayList<TimeFilterRule> rules = selectYear(timefilter, selectedYear);
		Collections.sort(rules);
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(options.uf.getDateFormat());
		HTMLTable result = new HTMLTable(new String[] {options.getMessage(463), "Cause/Action", "Notes"});
		result.setStyleClass("tablelist");
		result.getTableStyle().textStyle.setTextAlign(CSS_Constants.center);
		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		boolean toggle = false;
		for (TimeFilterRule rule : rules) {
			String[] fields = StringTool.split(rule.getDescription(), '|');
			HTMLTableRow row = result.addBodyRow();
			row.setStyleClass(toggle ? "tddataoff" : "tddataon");
			row.getCell(0).setValue(sdf.format(new Date(rule.getStarting())));
			row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			row.getCell(0).getCellStyle().textStyle.noWrap();
			row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
			String notes = rule.getDescription();
			PATRMaintenanceCodes codes = null;
			if (fields.length >= 3) {
				try {
					// Null cause or action parts fall back to the "other" cause and "none" action
					// ids before building the codes.
					if (fields[0] == null) fields[0] = PATRMaintenanceCodes.PATRMaintenanceCauses.other.getId();
					if (fields[1] == null) fields[1] = PATRMaintenanceCodes.PATRMaintenanceActions.none.getId();
					codes = new PATRMaintenanceCodes(fields[0], fields[1]);
				} catch (Exception e) {}
				try {
					notes = fields[2];
				} catch (Exception e) {}
			}
			if (codes == null) {
				codes = new PATRMaintenanceCodes();
			}
			if (options.canEdit) {
				// All four ids carry the rule's start time, so each control's change handler can
				// find the other controls in the same row and the hidden input holding the
				// description.
				String ID_cause  = "cause" + rule.getStarting();
				String ID_action = "action" + rule.getStarting();
				String ID_notes  = "notes" + rule.getStarting();
				String ID_HIDDEN = "A" + rule.getStarting();
				// Each handler passes the current cause, action and notes values, with its own
				// control's value taken from this.value, plus the hidden input element.
				String onChangeCause = "doChangePATRNotes(this.value, document.getElementById('" + ID_action + "').value, document.getElementById('" + ID_notes + "').value, document.getElementById('" + ID_HIDDEN + "'))";
				String onChangeAction = "doChangePATRNotes(document.getElementById('" + ID_cause + "').value, this.value, document.getElementById('" + ID_notes + "').value, document.getElementById('" + ID_HIDDEN + "'))";
				String onChangeNotes = "doChangePATRNotes(document.getElementById('" + ID_cause + "').value, document.getElementById('" + ID_action + "').value, this.value, document.getElementById('" + ID_HIDDEN + "'))";
				HTMLSelect cs = toSelect(ID_cause,  onChangeCause, PATRMaintenanceCodes.PATRMaintenanceCauses.values(), codes.cause);
				HTMLSelect ac = toSelect(ID_action, onChangeAction, PATRMaintenanceCodes.PATRMaintenanceActions.values(), codes.action);
				HTMLInput edNotes = HTMLInput.newEdit(ID_notes, notes, 50, -1);
				edNotes.setId(ID_notes);
				edNotes.getActions().setOnChange(onChangeNotes);
				HTMLObjectList edNotesList = new HTMLObjectList();
				edNotesList.addHTML(edNotes);
				// The hidden input starts with the full original description, not the notes part
				// alone.
				HTMLInput edHidden = HTMLInput.newHidden(ID_HIDDEN, rule.getDescription());
				edHidden.setId(ID_HIDDEN);
				edNotesList.addHTML(edHidden);
				//	Write to row
				HTMLObjectList edits = new HTMLObjectList();
				edits.addHTML(cs);
				edits.addBR();
				edits.addHTML(ac);
				row.getCell(1).setValue(edits);
				row.getCell(2).setValue(edNotesList);
			} else {
				HTMLObjectList edits = new HTMLObjectList();
				// Cause and action are shown only when set; the line break is always added so the
				// action stays on the second line.
				if (codes.cause != null)
					edits.addText(codes.cause.getDescription());
				edits.addBR();
				if (codes.action != null)
					edits.addText(codes.action.getDescription());
				row.getCell(1).setValue(edits);
				row.getCell(2).setValue(StringTool.toXML(notes));
			}
			toggle = !toggle;
		}
		return result;
	}

	/**
	 * Adds an empty item first, then every entry's id and description, and preselects the given
	 * entry's id when one is passed; a null onChange leaves no handler attached.
	 */
	private HTMLSelect toSelect(String name, String onChange, NameDescriptionInterface[] ndi, NameDescriptionInterface selected) {
		HTMLSelect result = new HTMLSelect(name);
		result.setId(name);
		result.addNullItem(true);
		for (NameDescriptionInterface n : ndi) {
			result.addItem(n.getId(), n.getDescription(), false);
		}
		if (selected != null) {
			result.selectValue(selected.getId());
		}
		if (onChange != null) {
			result.getActions().setOnChange(onChange);
		}
		return result;
	}

	/**
	 * Fills cells from left to right with a running index, so the columns match the headers
	 * toQCTagTable wrote under the same options.
	 */
	private void setQCRuleToRow(TimeFilterRule rule, boolean parseIntoSubFields,
			QCSubFields superSetOfSubfields, SimpleDateFormat sdf, SimpleDateFormat sdfDayOfWeek, HTMLTableRow row, boolean toggle) {
		long fromTime = rule.getStarting();
		// The end is moved back one day so it shows the last day covered; a rule ending exactly
		// one day after its start gives toTime equal to fromTime, and the to-date cell is left
		// empty.
		long toTime =  rule.getEnding() - TimeUtils.MSEC_IN_DAY;
		row.setStyleClass(toggle ? "tddataoff" : "tddataon");
		int field = 0;
		row.getCell(field).setValue(sdfDayOfWeek.format(fromTime));
		field++;
		row.getCell(field).setValue(sdf.format(new Date(fromTime)));
		row.getCell(field).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		row.getCell(field).getCellStyle().textStyle.noWrap();
		field++;
		if (options.showToDate) {
			row.getCell(field).setValue(((fromTime - toTime) != 0) ? sdf.format(new Date(toTime)) : "");
			row.getCell(field).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			row.getCell(field).getCellStyle().textStyle.noWrap();
			field++;
		}
		if (options.canEdit) {
			// The same "A" plus start-time id is used by the PATR hidden inputs, so page script
			// can find the edited description by the rule's start.
			String name_ID = "A" + rule.getStarting();
			HTMLInput input = HTMLInput.newEdit(name_ID, rule.getDescription(), 50, -1);
			input.setId(name_ID);
			row.getCell(field).setValue(input);
		} else {
			row.getCell(field).setValue(StringTool.toXML(rule.getDescription()));
		}
		field++;
		if (parseIntoSubFields) {
			QCSubFields rowSubFields = new QCSubFields();
			// Tags from this row are parsed with the same lowercasing as the superset, so the
			// lookup below matches tag by tag; each matching column gets a check mark and other
			// columns stay empty.
			rowSubFields.add(StringTool.split(rule.getDescription(), options.subFieldDelimiter));
			for (int i = 0; i < superSetOfSubfields.size(); i++) {
				boolean containsField = rowSubFields.contains(superSetOfSubfields.get(i).tag);
				if (containsField) {
					row.getCell(field).setValue("&#10004;");
				}
				field++;
			}
		}
	}

	/**
	 * One row per error date in the record, with weekday and date formatted by the options'
	 * formatters and the record's error text for that index.
	 */
	public HTMLTable toTimeFilterReportTable(CalendarEventsResultRecord rec) {
		HTMLTable eventstable = new HTMLTable(new String[] {"Day", "Date", "Details"});
		eventstable.getTableStyle().boxStyle.setWidthPx(650);
		for (int i = 0; i < rec.countErrorDates(); i++) {
			String day = options.sdfDay.format(rec.getErrorDate(i));
			String date = options.sdfDate.format(rec.getErrorDate(i));
			eventstable.addBodyRow().setCellValues(new String[] {day, date, rec.errors(i)});
		}
		return eventstable;
	}

	//	Keeps count of each qctag being added
	private static class FieldEvent {
		/**
		 * Lowercase is assured by QCSubFields.getTag, which both stores and looks up tags in that
		 * form.
		 */
		public String tag;		//	Must be lower case!
		/**
		 * Starts at 1 because an entry is only created on a tag's first occurrence.
		 */
		public int count = 1;
	}

	/**
	 * The map gives lookup by tag, and the list keeps first-seen order and fixes each tag's column
	 * position.
	 */
	private static class QCSubFields {
		private final HashMap<String, FieldEvent> fieldsm = new HashMap<>();
		private final ArrayList<FieldEvent> fields = new ArrayList<>();

		//	Adds list of tags, but only once, and sums number of tag occurrences
		public void add(String[] data) {
			for (String _data: data) {
				if (_data == null) continue;
				String _qctag = getTag(_data);
				if (!fieldsm.containsKey(_qctag)) {
					FieldEvent e = new FieldEvent();
					e.tag = _qctag;
					fieldsm.put(_qctag, e);
					fields.add(e);
				} else {
					fieldsm.get(_qctag).count++;
				}
			}
		}

		/**
		 * Lowercases and drops anything from the first '[', so for example "Rain[2]" and "rain"
		 * both give the tag "rain".
		 */
		private String getTag(String _data) {
			_data = _data.toLowerCase();			//	Ensure all tags are lower case
			int arrayPos = _data.indexOf('[');
			if (arrayPos > -1)
				return _data.substring(0, arrayPos);
			return _data;
		}

		public int size() {
			return fields.size();
		}

		/**
		 * Expects an already lowercased tag; a mixed-case value does not match.
		 */
		public boolean contains(String value) {
			return fieldsm.containsKey(value);
		}

		public FieldEvent get(int index) {
			return fields.get(index);
		}
	}
}
