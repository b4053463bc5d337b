/*
 * Renders a red-bordered message box for a station that is archived or fails validation, and
 * writes nothing otherwise. The public writeBox creates a SiteValidator for the station and passes
 * it to the private writeBox. That method fills a table through getMessageRows and renders it only
 * if rows were added. getMessageRows adds a bold archive-date row, then, if the station is
 * invalid, calls getMessages for a bold header and one row per failed check. Every message row is
 * built by addMessage, which puts the text in cell 0 on a pale yellow background.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.qa.EnumStationQcChecks;
import com.wellalin.traffic.qa.SiteValidator;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

//===========================================================================
public class SiteValidatorMessageBox
	{
	// Constructor
	public SiteValidatorMessageBox(User u_)
		{
		// The options carry the user, whose date format is used for the archive date.
		this.options=new SiteValidatorMessageBoxOptions(u_);		
		}

	//-----------------------------------------------------------------------
	private void getMessages(HTMLTable table, SiteValidator sv)
		{
		// The header is added before any check is tested, so an invalid station always shows at
		// least this row, even when none of the six listed checks failed.
		HTMLTableRow row=addMessage(table,options.getMessage(601));

		row.getCell(0).getCellStyle().fontStyle.setBold(); // Show as header

		// Only these six checks are reported, in this fixed order.
		EnumStationQcChecks[] checks=
			{
			EnumStationQcChecks.DUPLICATE_CHANNEL,
			EnumStationQcChecks.MISSING_DIR,
			EnumStationQcChecks.MISSING_LANE,
			EnumStationQcChecks.DUPLICATE_LANE,
			EnumStationQcChecks.INVALID_SPEED,
			EnumStationQcChecks.PERM_HAS_PARENT
			};

		for(EnumStationQcChecks c : checks)
			{
			// A positive msgID selects a localized message; otherwise the check's own description
			// is shown.
			if(sv.failedTest(c))
				addMessage(table,(c.msgID>0?options.getMessage(c.msgID):c.getDescription()));
			}
		}

	//-----------------------------------------------------------------------
	public void writeBox(TrafficMonitoringStation spn, Writer out)
		throws Exception
		{
		SiteValidator sv=new SiteValidator();

		// The site must be set before the private writeBox asks the validator for results.
		sv.setSite(spn);

		writeBox(sv,spn,out);
		}

	//-----------------------------------------------------------------------
	private void writeBox(SiteValidator sv, TrafficMonitoringStation spn, Writer out)
		throws Exception
		{
		HTMLTable table=new HTMLTable(0,0,1);

		getMessageRows(sv,spn,table);

		// An empty table means the station is valid and not archived, so nothing is written.
		if(table.numberOfBodyRows()==0)
			{
			// Nothing to see here, move along
			return;
			}

		// The red border and the error class are applied only when the box is actually rendered.
		table.getTableStyle().boxStyle.borderStyle.setAll(1,"solid","red");

		table.setStyleClass("rederror");

		HTMLRenderer.render(out,table);
		}

	//-----------------------------------------------------------------------
	public void getMessageRows(SiteValidator sv, TrafficMonitoringStation spn, HTMLTable table)
		{
		Date archiveDate=null;

		// The archive date is passed to Date(long), so it is read as milliseconds since the epoch.
		if(spn.archived())
			{ archiveDate=new Date(spn.getArchiveDate()); }

		boolean isValid=sv.isValid();
		
		// A valid, unarchived station returns here and leaves the table untouched.
		if(isValid&&!(archiveDate!=null))
			{
			return;
			}

		if(archiveDate!=null)
			{
			SimpleDateFormat sdf=TimeUtils.simpleDateFormat(options.user);

			HTMLTableRow row=addMessage(table,
				options.getMessage(301)+": "+sdf.format(archiveDate));

			row.getCell(0).getCellStyle().fontStyle.setBold(); // Show as header
			}

		// Failure messages come after the archive row, so an archived invalid station shows both.
		if(!isValid)
			{
			getMessages(table,sv);
			}
	}

	//-----------------------------------------------------------------------
	private HTMLTableRow addMessage(HTMLTable table, String message)
		{
		// Each message uses only cell 0 of its new body row.
		HTMLTableRow row=table.addBodyRow();

		row.getCell(0).setValue(message);

		row.getCell(0).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");

		return(row);
		}

	//===========================================================================
	public class SiteValidatorMessageBoxOptions extends WidgetOptions
		{
		private SiteValidatorMessageBoxOptions(User u_)
			{
			super(u_);
			}
		}
	public final SiteValidatorMessageBoxOptions options;
////////////////////////////////////
	}
