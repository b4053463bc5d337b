/*
 * Builds HTML tables from application log events. An activity table is streamed from the service's
 * PsLogFiles, a summary table gives a count per category with each count linking to a report
 * action, and a third table lists edits from a given collection. The two public activity methods
 * each create a fresh count map and pass it to printActivityTable. That method hands a
 * LogTableRowWriter to PsLogFiles.getEvents, and for each accepted event the writer adds a row and
 * bumps that category's counter in the map. The returned map is the input printSummaryTable
 * expects. OpLogItem maps a category string to an operation type, the kind of record edited, and
 * optionally a link parsed from the message; unknown categories fall back to raw text.
 */
package com.wellalin.traffic.tagext.laf;

import bias.app.log.ApplicationEvent;
import bias.app.log.ApplogEventReceiver;
import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsLogFiles;
import com.ixnovia.io.StringTool;

import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserActivityLogTable {

	/**
	 * findInDetails on these options is read when the row writer is built, so it must be set
	 * before an activity table is printed.
	 */
	public final UserActivityLogTableOptions options;
	
	private final PsLogFiles ps;

    public UserActivityLogTable(User user) {
    	options = new UserActivityLogTableOptions(user);
    
    	// The log source is fetched once from the global service at construction and reused by
    	// every table this instance prints.
    	ps = WimnetWebHelper.getWimnetService().getPs().getPsLogFiles();
    }
    
    /**
     * @return map: key = operation type string, value= number of findings 
     */
    public Map<String,int[]> printActivityTableAllUsers(Writer out, String category, String[] exclusions, long datefrom, long dateto) throws Exception {
    	// Each value is a one-element int array used as a mutable counter, so the row writer can
    	// increment it in place without putting it back into the map.
    	final Map<String,int[]> countEvents = new HashMap<String,int[]>();

    	// Passes null as the user name, where the one-user variant passes the given name through
    	// to getEvents.
    	this.printActivityTable(out, null, category, exclusions, datefrom, dateto, countEvents);
    	
    	return countEvents;
    }

    /**
     * @return map: key = operation type string, value= number of findings 
     */
    public Map<String,int[]> printActivityTableOneUser(Writer out, String userName, String category, String[] exclusions, long datefrom, long dateto) throws Exception {
    	final Map<String,int[]> countEvents = new HashMap<String,int[]>();
    
    	this.printActivityTable(out, userName, category, exclusions, datefrom, dateto, countEvents);
    	
    	return countEvents;
    }
    
    private void printActivityTable(Writer out, String userName, String category, String[] excludeCategories, long datefrom, long dateto, final Map<String,int[]> countEventsResult) throws Exception {
    	final HTMLTable table = new HTMLTable(1, 0, 0, 6);

    	HTMLTableRow headerRow = table.getHeaderRow(0);
    	// The time header spans columns 0 and 1, which rows fill with the date and the time
    	// separately; the second spanned header covers the operation type and record columns 3 and
    	// 4.
    	headerRow.setColSpan(0, 2, this.options.getMessage(732));
    	headerRow.getCell(2).setValue(this.options.getMessage(1));
    	headerRow.setColSpan(3, 2, this.options.getMessage(1711));
    	headerRow.getCell(5).setValue(this.options.getMessage(710));
    	
    	final LogTableRowWriter rowWriter = new LogTableRowWriter(table, options.findInDetails, countEventsResult, this.options.uf);
    	// getEvents pushes each matching event into rowWriter.receive, so the table rows and the
    	// counts in countEventsResult are complete only after this call returns.
    	ps.getEvents(userName, category, datefrom, dateto, excludeCategories, rowWriter);

        // Styling is applied after all rows exist, so it covers every body row that was added.
        StatusIcons.applyTableStyling(table, true);

        HTMLRenderer.render(out, table);
    }
    
    public void printSummaryTable(Writer out, String userName, Map<String, int[]> countEvents) throws Exception {
    	final HTMLTable table = new HTMLTable(1, 0, 3);
    	table.setCaption(this.options.getMessage(1712));
    	
    	HTMLTableRow headerRow = table.getHeaderRow(0);
    	headerRow.setColSpan(0, 2, this.options.getMessage(1711));
    	headerRow.getCell(2).setValue("Count");

    	// One array is reused for every entry; interpretActivity overwrites both slots each time.
    	Object[] interpretation = new Object[2];
    	Iterator<Map.Entry<String,int[]>> it = countEvents.entrySet().iterator();
    	while (it.hasNext()) {
    		Map.Entry<String,int[]> e = it.next();
    		HTMLTableRow row = table.addBodyRow();
    		interpretActivity(e.getKey(), interpretation);
    		row.getCell(0).setValue(interpretation[0]);
    		row.getCell(1).setValue(interpretation[1]);
    		// add link
    		HTMLAnchor href = new HTMLAnchor();
    		// The link text is the accumulated count held in slot 0 of the counter array.
    		href.setText(e.getValue()[0]);
    		// For user "u1" and key "updatetally" the link is
    		// "?actionid=report_annotations_out&_username=u1&_key=updatetally"; with a null user
    		// name the _username part is left out.
    		href.setHref("?actionid=report_annotations_out" + (userName != null ? "&_username="+userName : "") + "&_key=" + e.getKey());
    		row.getCell(2).setValue(href);
    	}

    	table.columnOperations(2).setTextAlign(CSS_Constants.right);

        StatusIcons.applyTableStyling(table, true);

        HTMLRenderer.render(out, table);
    }

    /**
     * Generate a HTML table listing items in a collection of Edits<br>
     * 
     */
    public HTMLTable  totable(Collection<ApplicationEvent> Comments) {
		HTMLTable result = new HTMLTable(1,0,0,3);
		result.setCaption("Edits");
		result.getHeaderRow(0).getCell(0).setValue(options.getMessage(732)); 
		result.getHeaderRow(0).getCell(1).setValue(options.getMessage(1));
		result.getHeaderRow(0).getCell(2).setValue(options.getMessage(1166));
		
	    for (ApplicationEvent comment : Comments) {

	    	HTMLTableRow tablerow = result.addBodyRow();
	    	tablerow.getCell(0).setValue(options.uf.formatDateTime(TimeUtils.fixAppEventTime(comment)));
	    	tablerow.getCell(1).setValue(comment.getSender());
	    	try {
	    		// Every message is parsed with the updatetally rule, whatever its category.
	    		// "12:345:Tally A" shows "Tally A" and "12:345" shows "View". A message that fails
	    		// to parse, or a result that is not an anchor, falls back to the raw message.
	    		HTMLAnchor li = (HTMLAnchor) OpLogItem.updatetally.parseLink(comment.getMessage());
	    		tablerow.getCell(2).setValue(li.getText());
	    	} catch (Exception ex) {
	    		tablerow.getCell(2).setValue(comment.getMessage());	
	    	}
	    	
		}
	    
        StatusIcons.applyTableStyling(result, true);
	    
	    return result;
	}

	/**
	 * Writes the enum constant's name and edited record into slots 0 and 1. For an id that is not
	 * a constant name, valueOf throws, and the raw id with a null record is used instead.
	 */
	private void interpretActivity(String id, Object[] result) {
		try {
			OpLogItem oli = OpLogItem.valueOf(id);
			result[0] = oli.name();
	    	result[1] = oli.editedRecord;
		} catch (Exception ex) {
			result[0] = id;
	    	result[1] = null;
		}
	}
    
	public class UserActivityLogTableOptions extends WidgetOptions {

		private UserActivityLogTableOptions(User u) {
			super(u);
		}
		
		/**
		 * Substring that an event message must contain to be listed and counted; null turns the
		 * filter off.
		 */
		public String findInDetails = null;

	}
	
	private static enum OpType {
		Edit, New, Add, Remove, Run, Copy, Import, Log;
	}
	
	/**
	 * Keys for log item messages
	 *
	 */
	public static enum OpLogItem {
	
        /**
         * Constant names must match the logged category strings exactly, because rows and
         * summaries look them up with valueOf.
         */
        editvolumeprofile(OpType.Edit, "factor table"),
        addvolumeprofile(OpType.New, "factor table"),
        adjustmasses(OpType.Edit, "vehicle weights"),
        updateoptions(OpType.Edit, "personal profile"),
        addsitestogroup(OpType.Add, "stations to group"),
        /**
         * Parses the text before the first colon as a location id; a non-numeric id throws, and
         * getLink then returns the raw details.
         */
        updatelocation(OpType.Edit, "location") {public Object parseLink(String details) {
			String[] parts = StringTool.split(details, ':');
			return ViewStationHTMLAnchor.viewLocation(Integer.parseInt(parts[0]), "View");
		}},
        updateds(OpType.Edit, "data source"),
        updatetimefilter(OpType.Edit, "time filter"),
        newsitegroup(OpType.New, "station group"),
        deleteds(OpType.Remove, "data source"),
        newds(OpType.New, "data source"),
        addudvc(OpType.New, "UDVC"),
        addtimefilter(OpType.New, "time filter"),
        addsite(OpType.New, "station"),
        deletestation(OpType.Edit, "station"),
        /**
         * Uses the third colon-separated part as the station; details with fewer than three parts
         * throw, and getLink falls back to the raw text.
         */
        editstation(OpType.Edit, "station") {public Object parseLink(String details) {
			String[] parts = StringTool.split(details, ':');
			return ViewStationHTMLAnchor.viewStation(parts[2]);
		}},
        addudvcrule(OpType.New, "UDVC rule"),
        updatesitegroup(OpType.Edit, "station group"),
        pumpsites(OpType.Import, "stations"),
        deletevolumeprofile(OpType.Remove, "factor table"),
        clonesitegroup(OpType.Copy, "station group"),
        deleteannualpub(OpType.Remove, "annual stats job"),
        reporttemplate(OpType.Run, "report template"),
        changesegments(OpType.Edit, "traffic segments"),
        deletetimefilter(OpType.Remove, "time filter"),
        edittimefilter(OpType.Edit, "time filter"),
        clonesite(OpType.New, "station"),
        deleteudvc(OpType.Remove, "UDVC"),
        deleteudvcrule(OpType.Remove, "UDVC rule"),
        surveyrollout(OpType.Add, "surveys"),
        track_user(OpType.Log, "Field team"),
        /**
         * The empty body overrides nothing, so this constant keeps the default parseLink that
         * returns the details unchanged.
         */
        track_vehicle(OpType.Log, "Field team") {},
        
        /**
         * Details: Tally ID : date code [: link text]
         */
        updatetally(OpType.Edit, "tally") {
        	public Object parseLink(String details) {
    			String[] parts = StringTool.split(details, ':');

    			// Part 0 is the tally id and part 1 the date code; part 2 becomes the link text
    			// only when present and non-empty, otherwise "View".
    			return ViewStationHTMLAnchor.viewTally(Integer.parseInt(parts[0]), Long.parseLong(parts[1]), false, false, parts.length > 2 && parts[2].length() > 0 ? parts[2] : "View");
    		}
        },
        deleteday(OpType.Remove, "raw data"),
        editrawfile(OpType.Edit, "raw file"),
        upload_stationwiz(OpType.Import, "station"),
        upload_pauscript(OpType.Run, "PAU Script");
		
        public final OpType opType;
        public final String editedRecord;
        
        private OpLogItem(OpType ot, String er) {
        	opType = ot;
        	editedRecord = er;
        }
        
        /**
         * Wraps parseLink so that any parse failure yields the raw details string instead of an
         * exception; the row writer relies on this.
         */
        public Object getLink(String details) {
        	try {
        		return parseLink(details);
        	} catch (Exception e) {
        		return details;
        	}
        }
        
        /**
         * Get Appropriate link
         * 
         * @throws RuntimeException when can't parse
         */
        public Object parseLink(String details) {
        	return details;
        }
	}

	/**
	 * A receiver bound to one table and one count map; printActivityTable creates a new one for
	 * each call.
	 */
	private class LogTableRowWriter implements ApplogEventReceiver {

		private final HTMLTable table;
		private final UnitFormatter uf;
		private String findInDetails = null;
		private int countsIgnored = 0;
		private final Map<String, int[]> countEvents;
		
		public LogTableRowWriter(HTMLTable table, String findInDetails, final Map<String, int[]> countEvents, UnitFormatter _uf) {
			this.table = table;
			this.uf = _uf;
			this.findInDetails = findInDetails;
			this.countEvents = countEvents;
		}

		public void receive(ApplicationEvent event) {
			// An empty-string sender is skipped and counted in countsIgnored, but a null sender
			// passes this check and is listed.
			if (event.getSender() != null && event.getSender().length() == 0) {
				// events with an empty sender are skipped, only counted as ignored
				countsIgnored++;
				return;
			} else if (findInDetails != null && event.getMessage() != null) {
				// The details filter only applies to non-null messages, so events with a null
				// message are listed even when a filter is set.
				if (!event.getMessage().contains(findInDetails)) return;
			}
			
			// Counting happens only for accepted events and uses the raw category, so unknown
			// categories are counted too.
			this.addToCounter(event.getCategory());
			
			toRow(event, table.addBodyRow());
		}

		private void addToCounter(String category) {
			// The first "updateds" event stores {1}; the second raises it to {2} in the same
			// array.
			int[] counts = countEvents.get(category);
			if (counts == null) {
				counts = new int[] {1};
				countEvents.put(category, counts);
			} else {
				counts[0] = counts[0] + 1;
			}
		}

		private void toRow(ApplicationEvent event, HTMLTableRow row) {

			// The date and time columns are both formatted from the same Date returned by
			// TimeUtils.fixAppEventTime.
			Date d = TimeUtils.fixAppEventTime(event);
			row.getCell(0).setValue(uf.formatDate(d));
			row.getCell(1).setValue(uf.formatTime(d));
			row.getCell(2).setValue(event.getSender());
			try {
				// For a category that is not an OpLogItem name, the fallback puts the raw category
				// in column 3 and the raw message in column 5, leaving column 4 empty.
				OpLogItem item = OpLogItem.valueOf(event.getCategory());
				
				row.getCell(3).setValue(item.opType);
				row.getCell(4).setValue(item.editedRecord);
				row.getCell(5).setValue(item.getLink(event.getMessage()));
				
			} catch (Exception ex) {
				row.getCell(3).setValue(event.getCategory());
				row.getCell(5).setValue(event.getMessage());
			}
		}
		
	}

}
