/*
 * Implements the surveyinvoicing command, which reports on and assigns invoice IDs for surveys.
 * The first parameter picks an operation. For every operation except invoicestats, the second
 * parameter names a site group whose project's surveys are loaded once by getSurveys and then
 * filtered in a switch. Listing by invoice state and setting IDs consider only surveys whose
 * office status is STATUS_SUCCESS. invoicestats instead reads a year, counts surveys per office
 * status for each of that year's projects in ProjectStats, and prints one row per project that has
 * surveys.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.ps.PsSurveySearchKey;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SurveyInvoicing extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "surveyinvoicing";
		result.visibility = CommandVisibility.needsupport;	
		result.summaryInfo = "Prints or sets the invoice ID by project";
		result.printResultOnCompletion = CompletionPrintOperation.printnothing;
		result.since = 124800;
		result.shouldLog=true;
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env,
			MonitorDisplay consoleOut, WimnetProgressMeter meter)
					throws Exception {

		EnumCommandOperations operation = EnumCommandOperations.valueOf(command.getParam(0));

		TrafficSurveyList surveys = null;
		// invoicestats uses the second parameter as a year rather than a project, so it skips this
		// load and surveys stays null for it.
		if (operation.operatesOnOneProject()) {
			surveys = getSurveys(command);
		}

		switch (operation) {

		case listunset:
			
			int numberSurveys = 0;
			
			consoleOut.printHeaderRow(new String[] {"Station ID","Survey ID"});
			
			for(TrafficSurvey ts:surveys) {
				// Both conditions must hold, so an unsuccessful survey without an invoice ID is
				// not listed.
				if (ts.getInvoiceID()==null && ts.getOfficeStatus()==TrafficSurveyStatus.STATUS_SUCCESS) { //invoice ids should be only on successful records
					numberSurveys++;
					consoleOut.printBodyRow(new String[] {ts.getStationId(),Integer.toString(ts.getSurveyId())});
				}
			}
			
			// The count of listed surveys is printed after the table.
			consoleOut.println(Integer.toString(numberSurveys));

			break;
		case listallset:

			numberSurveys = 0;

			consoleOut.printHeaderRow(new String[] {"Station ID","Survey ID","Invoice Id"});

			for(TrafficSurvey ts:surveys) {
				if (ts.getInvoiceID()!=null && ts.getOfficeStatus()==TrafficSurveyStatus.STATUS_SUCCESS ) { //invoice ids should be only on successful records
					numberSurveys++;
					consoleOut.printBodyRow(new String[] {ts.getStationId(),Integer.toString(ts.getSurveyId()),ts.getInvoiceID()});
				}
					
			}
			
			consoleOut.println(Integer.toString(numberSurveys));

			break;
		case listsetbyid:

			// Matching uses String.equals, so the invoice ID must match exactly, including case.
			String invloceID = command.getParam(2);

			numberSurveys = 0;

			consoleOut.printHeaderRow(new String[] {"Station ID","Survey ID"});

			for(TrafficSurvey ts:surveys) {
				if (ts.getInvoiceID()!=null && 
						ts.getInvoiceID().equals(invloceID) &&
						ts.getOfficeStatus()==TrafficSurveyStatus.STATUS_SUCCESS )  //invoice ids should be only on successful records
				 {
					numberSurveys++;
					consoleOut.printBodyRow(new String[] {ts.getStationId(),Integer.toString(ts.getSurveyId())});
				}
					
			}
			
			consoleOut.println(Integer.toString(numberSurveys));

			break;

		case listinvoiceids:

			// Unlike the other listings, this one ignores office status. The set removes
			// duplicates, so each invoice ID appears once, in no set order.
			HashSet<String> invloiceIds = new HashSet<String>();

			for(TrafficSurvey ts:surveys) {
				if (ts.getInvoiceID()!=null) {
					invloiceIds.add(ts.getInvoiceID());
				}
			}

			consoleOut.printHeaderRow(new String[] {"Invoice ID"});

			for (String s : invloiceIds) {
				consoleOut.printBodyRow(new String[] {s});
			}

			break;

		case setinvoiceid:

			invloceID = command.getParam(2);

			numberSurveys = 0;

			for(TrafficSurvey ts:surveys) {
				// Surveys that already carry an invoice ID are skipped, so running this twice with
				// different IDs leaves the first assignment in place on those surveys.
				if (ts.getInvoiceID()==null && ts.getOfficeStatus()==TrafficSurveyStatus.STATUS_SUCCESS) {
					ts.setInvoiceID(invloceID);
					numberSurveys++;
					// Each matching survey is passed to updateSurvey as soon as its ID is set. If
					// a call throws, the surveys earlier in the loop have already been sent.
					getService().getPs().getPsSurveySchedule().updateSurvey(env.getUser(), ts);
				}
			}

			consoleOut.println("Updated "+Integer.toString(numberSurveys)+" surveys");

			break;
		case invoicestats:

			int year = command.getParamAsInt(1);

			List<TrafficSurveyProject> projects = getService().getPs().getPsSurveySchedule().getProjects(env.getUser(),year);

			// The header has one column for the project, one per status and three ratio columns,
			// hence the extra 4. toBodyRow builds rows of the same length in the same order.
			String [] headerValues = new String[TrafficSurveyStatus.values().length+4];

			int idx = 0;
			headerValues[idx++] = "Project ID";
			for(TrafficSurveyStatus status:TrafficSurveyStatus.values()) {
				headerValues[idx++] = status.getDescription();
			}
			headerValues[idx++] = "% Approved";
			headerValues[idx++] = "% Rejected";
			headerValues[idx++] = "% Collected";


			ProjectStatsList psl = new ProjectStatsList();
			
			consoleOut.printHeaderRow(headerValues);

			for(TrafficSurveyProject tsp:projects) {


				ProjectStats ps = new ProjectStats();
				ps.projectID = tsp.getDescription();

				TrafficSurveyList sl = new TrafficSurveyList();
				// Each project's surveys are fetched separately into a fresh list.
				getService().getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_PROJECTID, tsp.getSurveyProjectId(),sl);
				for(TrafficSurvey ts:sl) {
					ps.totalScheduled++;
					// The map is pre-filled with zero for every status, so get never returns null
					// here.
					int currentValue = ps.map.get(ts.getOfficeStatus());
					ps.map.put(ts.getOfficeStatus(),currentValue+1);

				}

				psl.add(ps);

			}

			for(ProjectStats ps:psl) {

				// Projects with no surveys are left out, which also keeps toBodyRow from dividing
				// by a zero total.
				if (ps.totalScheduled>0) {
					consoleOut.printBodyRow(ps.toBodyRow());
				}

			}


			break;

		}

		return "ok";


	}

	/**
	 * Operation names are parsed from the first parameter with valueOf, so they must match a
	 * constant exactly. Constants built with the one-argument constructor work on a single
	 * project, while invoicestats passes false.
	 */
	private enum EnumCommandOperations implements NameDescriptionInterface {

		listunset("Lists Accepted Surveys in (surveyproject) with no Invoice ID set"),
		listallset("Lists all Accepted Surveys in (surveyproject) with an Invoice ID"),
		listsetbyid("Lists all Accepted Surveys in (surveyproject) with their Invoice ID set to the value (invoiceid)"),
		listinvoiceids("Lists the unique invoices ID in (surveyproject)"),
		setinvoiceid("Sets the Invoice ID to of all Surveys in (surveyproject) to (invoiceid) that don't have an Invoice ID set"),
		invoicestats("Shows invoicing stats",false);

		private String description;
		private boolean operatesOnOneProject;

		EnumCommandOperations(String description) {
			this.description = description;
			operatesOnOneProject = true;
		}

		EnumCommandOperations(String description, boolean operatesOnOneProject) {
			this.operatesOnOneProject = operatesOnOneProject;
			this.description = description;
		}

		public boolean operatesOnOneProject() {
			return operatesOnOneProject;
		}

		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getDescription() {
			return description;
		}




	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {

		out.printCommandSyntax(getCommand(),"option,surveyproject,invoiceid");

		out.printHelpParameter("option", ParamRequiredStatus.always, "Must be one of the object types",null, EnumCommandOperations.values());	



	}

	private TrafficSurveyList getSurveys(PAUCommandStructure command) throws Exception {
		// The second parameter is a site group description, and the group's name is then used as
		// the project key.
		SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(1));
		TrafficSurveyProject project = getService().getPs().getPsSurveySchedule().getProject(sg.getName());

		TrafficSurveyList surveys = new TrafficSurveyList();
		getService().getPs().getPsSurveySchedule().getSurveys(PsSurveySearchKey.BY_PROJECTID, project.getSurveyProjectId(),surveys);
		return surveys;
	}

	/**
	 * Accumulates per-status survey counts and the total for one project. projectID holds the
	 * project's description for display.
	 */
	private static class ProjectStats {
		private final DecimalFormat df2;
		private String projectID;
		private final HashMap<TrafficSurveyStatus, Integer> map;
		public int totalScheduled=0;

		public ProjectStats() {
			map = new HashMap<TrafficSurveyStatus, Integer>();		
			df2 = new DecimalFormat( "#.##" );  
			for(TrafficSurveyStatus s:TrafficSurveyStatus.values()) {
				map.put(s, 0);
			}
		}

		public String[] toBodyRow() {
			String [] result = new String[TrafficSurveyStatus.values().length+4];
			int idx = 0;
			result[idx++] = projectID;
			for(TrafficSurveyStatus status:TrafficSurveyStatus.values()) {
				result[idx++] = Integer.toString(map.get(status));
			}
			// The ratios are fractions, not percentages: 30 successes out of 40 prints "0.75". The
			// "#.##" pattern drops trailing zeros, so 20 of 40 prints "0.5".
			result[idx++] = df2.format((double)map.get(TrafficSurveyStatus.STATUS_SUCCESS)/totalScheduled);
			result[idx++] = df2.format((double)map.get(TrafficSurveyStatus.STATUS_FAILURE)/totalScheduled);
			// The collected ratio adds the success and failure counts, so 30 plus 6 out of 40
			// gives "0.9".
			result[idx++] = df2.format((double)(map.get(TrafficSurveyStatus.STATUS_SUCCESS)+map.get(TrafficSurveyStatus.STATUS_FAILURE))/totalScheduled);
			return result;
		}


	}


	/**
	 * Wraps a list of ProjectStats so it can be walked with a for-each loop.
	 */
	private static class ProjectStatsList implements Iterable<ProjectStats> {
		private final ArrayList<ProjectStats> list = new ArrayList<ProjectStats>();
		public ProjectStatsList() {

		}
		@Override
		public Iterator<ProjectStats> iterator() {

			return list.iterator();
		}

		public ProjectStats get(int index) {
			return list.get(index);
		}

		public boolean add(ProjectStats e) {
			return list.add(e);
		}

		public int size() {
			return list.size();
		}
	}


}
