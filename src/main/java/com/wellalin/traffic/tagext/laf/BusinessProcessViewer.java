/*
 * Renders the tasks of a business process as an HTML table of description, owner, status icon and
 * timestamp. print takes the process either from the widget parameter or as an argument.
 * createTable adds one body row per task, and getProcessStatusLine fills each row from
 * interpetStatus and interpetTime, which both switch on the task's status.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.bp.BusinessProcess;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurveyStatus;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BusinessProcessViewer extends LookAndFeelWidget
{
	@Override
	protected void doInit() throws Exception
	{
	}


	@Override
	public void print(Writer out) throws Exception
	{
		// The widget parameter must be a BusinessProcess, or the cast throws ClassCastException.
		BusinessProcess currentProcess = (BusinessProcess)super.getParam();
		print(super.getUser(),currentProcess,out);
	}


	public void print(User user,BusinessProcess currentProcess,Writer out) throws Exception
	{
		HTMLTable table = createTable(user,currentProcess);
		HTMLRenderer.render(out, table);
	}

	private HTMLTable createTable(User user,BusinessProcess currentProcess) throws Exception
	{
	    // The day of the month is not zero-padded in this pattern, unlike the other fields.
	    SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyy/MM/d HH:mm:ss");

		// One header row plus one body row for each task, with four columns.
		HTMLTable result = new HTMLTable(1, currentProcess.size(), 4);
		result.setStyleClass("tablelist");

		result.getHeaderRow(0).setStyleClass("tdsubtitle");
		result.getHeaderRow(0).getCell(0).setValue("Description");
		result.getHeaderRow(0).getCell(1).setValue("Owner");
		result.getHeaderRow(0).getCell(2).setValue("Status");
		result.getHeaderRow(0).getCell(3).setValue("Date");

                
		for (int i=0;i<currentProcess.size();i++)
		{
			getProcessStatusLine(user,result.getBodyRow(i),currentProcess,i, sdf);
		}
		
		return result;
	}
	
	
	/**
	 * Maps each task status to a survey status icon. The string "Unknown" is returned only if the
	 * status matches none of the four cases.
	 */
	private Object interpetStatus(User user,BusinessProcess process, int i)
	{
		switch(process.getTaskStatus(i))
		{
			case NOT_STARTED:
				return StatusIcons.getSurveyStatusIconHTML(user,TrafficSurveyStatus.STATUS_UNKNOWN);
			case IN_PROGRESS: return StatusIcons.getSurveyStatusIconHTML(user,TrafficSurveyStatus.STATUS_WAITING);
			case COMPLETED: return StatusIcons.getSurveyStatusIconHTML(user,TrafficSurveyStatus.STATUS_SUCCESS);
			case ERROR: return StatusIcons.getSurveyStatusIconHTML(user,TrafficSurveyStatus.STATUS_FAILURE);
		}
	
		return "Unknown";
	}
	
	/**
	 * Picks the timestamp to show. Not-started tasks show nothing, running and failed tasks show
	 * their start time, and completed tasks show their finish time, all read as epoch
	 * milliseconds.
	 */
	private String interpetTime(BusinessProcess process, int i, SimpleDateFormat sdf)
	{
		switch(process.getTaskStatus(i))
		{
			case NOT_STARTED:
				return null;
			case IN_PROGRESS: return sdf.format(new Date(process.getTaskStartDate(i)));
			case COMPLETED: return sdf.format(new Date(process.getTaskFinishDate(i)));
			case ERROR: return sdf.format(new Date(process.getTaskStartDate(i)));
		}

		return null;
	}

		
	private void getProcessStatusLine(User user,HTMLTableRow row,BusinessProcess currentProcess,int i, SimpleDateFormat sdf) throws Exception
	{
		Object status = interpetStatus(user,currentProcess,i);
                
		String dateToShow = interpetTime(currentProcess,i, sdf);

		row.getCell(0).setValue(currentProcess.getTaskDescription(i));

		row.getCell(1).setValue(currentProcess.getUser(i));
		
		// The status cell is filled only for tasks up to and including the current task, so later
		// tasks show an empty status.
		if (i < currentProcess.getCurrentTaskId())
		{
			row.getCell(2).setValue(status);
		}
		else if (i==currentProcess.getCurrentTaskId())
		{
			row.getCell(2).setValue(status);
		}
		
		// A null time from interpetTime leaves the date cell without a timestamp.
		row.getCell(3).setValue(dateToShow);
	}
}
