/*
 * Implements "copypubstat": it reads parent station, child station, year, an optional job key and
 * optional statistic names, then fetches the parent's published annual record for that year. When
 * statistic names are given, only those statistics are fetched; otherwise the whole record is. A
 * new record for the child station is built from each statistic's summary value and accuracy and
 * inserted through a publications job that overwrites existing entries. The job's parameter string
 * comes from CopyPubStatParams.createJobParams.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.util.Iterator;

public class CopyPubStat extends WellalinSystemCommand {

	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "copypubstat";
		result.visibility=CommandVisibility.needsupport;
		result.summaryInfo = "Copies annual statistics between stations";
		result.printResultOnCompletion=CompletionPrintOperation.printok;
	}
		
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		CopyPubStatParams params = new CopyPubStatParams();
		params.parentStationId = command.getParam(0);
		params.childStationId = command.getParam(1);
		params.year = command.getParamAsInt(2);
		
		// A missing fourth parameter shows up as ArrayIndexOutOfBoundsException and is ignored,
		// leaving userJobKey null so a key is generated later.
		try {
			params.userJobKey = command.getParam(3);
		} catch (ArrayIndexOutOfBoundsException e) {
			// optional parameter
		}
		PublishedAnnualRecord par;
		// Statistic names start at index 4; for "163,685,2014,myjob,aadt,aadtt" there are 6
		// parameters, so properties is {aadt, aadtt}.
		if (command.numberOfParams()>4) {
			params.properties= new String[command.numberOfParams()-4];
			for (int i=0; i<params.properties.length; i++) {
				params.properties[i] = command.getParam(i+4);
			}
			par = getService().getPs().getPsPublications().getPublication(params.parentStationId, params.year, params.properties, false);
		} else {
			par = getService().getPs().getPsPublications().getRecord(params.parentStationId, params.year);
		}
		
		
		PublishedAnnualRecord parChild = new PublishedAnnualRecord(params.childStationId, params.year);
		
		Iterator<AnnualPublicationStationRecord> it = par.getStationRecords();
		while (it.hasNext()) {
			AnnualPublicationStationRecord apsr = it.next();
			AnnualPublicationStationRecord apsrChild = new AnnualPublicationStationRecord(params.year, params.childStationId, apsr.getProperty());
			// Statistics without a summary record are skipped and no child entry is added for
			// them; only the summary value and accuracy are carried over.
			if (apsr.getSummaryRecord()!=null) {
				apsrChild.addRecord(-1, apsr.getSummaryRecord().value, apsr.getSummaryRecord().accuracy);
				parChild.add(apsrChild);
			}
		}
		
		PsPublications.PsPublicationsConsumer pspc = getService().getPs().getPsPublications().startJob(env.getUser(), null, PublicationJob.PubJobOperationType.pau.getId(), params.createJobParams(), InsertTreatmentOfExisting.overwrite);
		// The consumer is closed in finally, so the job ends even when the insert throws.
		try {
			pspc.insert(parChild);
		} finally {
			pspc.close();
		}
		
		return "ok";
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(),"parentid,childid,year,jobkey,pubstat1,pubstat2,...");
		out.printHelpParameter("parentid", ParamRequiredStatus.always, "Parent station whos statistics are to be copied");
		out.printHelpParameter("childid", ParamRequiredStatus.always, "Station to receive the statistics");
		out.printHelpParameter("year", ParamRequiredStatus.always, "Year of the statistics");
		out.printHelpParameter("jobkey", ParamRequiredStatus.notrequired, "An optional job key");
		out.printHelpParameter("pubstat1", ParamRequiredStatus.notrequired, "The first statistic to copy. If this is blank then all statistics will be copied");
		
		out.printExample(getCommand(), "163,685,2014,myjob,aadt", "Copies the 2014 aadt from station 163 to station 685 with the jobkey myjob.", null);
		out.printExample(getCommand(), "163,685,2014, ,aadt", "Copies the 2014 aadt from station 163 to station 685, automatically generating a job key.", null);
		out.printExample(getCommand(), "163,685,2014, ,aadt,aadtt", "Copies the 2014 aadt and aadtt from station 163 to station 685, automatically generating a job key.", null);
		out.printExample(getCommand(), "163,685,2014", "Copies all statistics in 2014 from station 163 to station 685, automatically generating a job key.", null);
				
	}
	
	/**
	 * Holds the parsed command parameters; only createJobParams reads them, to build the job key.
	 */
	public class CopyPubStatParams {
		public String parentStationId;
		public String childStationId;
		public int year;
		public String userJobKey;
		public String[] properties;
		
		/**
		 * A null or blank key, such as the single space in the help examples, becomes
		 * "copypubstat|parent|child", e.g. "copypubstat|163|685"; any other key is used trimmed.
		 */
		public String createJobParams() {
			String jobKey = userJobKey;
			if (userJobKey==null) {
				jobKey = "";	
			} else {
				jobKey = jobKey.trim();
			}
			if (jobKey.length()==0) {
				jobKey = "copypubstat|" + parentStationId + "|" + childStationId;
			}
			return jobKey;
		}
	}

	
}
