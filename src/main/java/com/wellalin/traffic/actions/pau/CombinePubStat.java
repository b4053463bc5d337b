/*
 * Builds a child station's annual publication record for one year by adding the records of two
 * parent stations statistic by statistic, with each parent optionally cut down to the lanes
 * heading one direction. The statistic names come from the first parent. Sums that come out NaN
 * are dropped, and the rest are sorted by name, printed in a table beside both parent values, and
 * written to the child as lane -1 rows with Good accuracy. The child record is inserted through a
 * publication job that overwrites existing data, and the job's consumer is closed even if the
 * insert throws.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.PublicationJob;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.InsertTreatmentOfExisting;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedRecordCalculator;

import java.util.ArrayList;
import java.util.Collections;

public class CombinePubStat extends WellalinSystemCommand {
    @Override
    protected void initInfo(WellalinSystemCommandInfo result) {
        result.command = "combinepubstat";
        result.visibility = CommandVisibility.needsupport;
        result.summaryInfo = "Adds annual statistics at two parent stations to a child";
        result.printResultOnCompletion = CompletionPrintOperation.printok;
        result.since = 58;
    }

    @Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
    	
    	CombinePubStatParams params = new CombinePubStatParams();

    	params.year                 = command.getParamAsInt(0);
    	params.userJobKey           = command.getParam(1);
    	params.childStationId   = command.getParam(2);
    	params.parentStationId1  = command.getParam(3);
    	params.parentStationDir1 = command.getParam(4);
    	params.parentStationId2  = command.getParam(5);
    	
    	// The second direction is optional: when the parameter is absent, getParam throws and the
    	// field stays null, so the whole second parent is used.
    	try {params.parentStationDir2 = command.getParam(6);} catch (Exception e) {}

    	PsPublications psPubs = getService().getPs().getPsPublications();

        PublishedAnnualRecord pubs_Parent1 = psPubs.getRecord(params.parentStationId1, params.year);
        PublishedAnnualRecord pubs_Parent2 = psPubs.getRecord(params.parentStationId2, params.year);
        // When a direction is given, the full record is replaced by one built only from that
        // direction's lanes.
        if (params.hasParentStationDir1()) pubs_Parent1 = inDirection(pubs_Parent1, params.parentStationId1, params.parentStationDir1);
        if (params.hasParentStationDir2()) pubs_Parent2 = inDirection(pubs_Parent2, params.parentStationId2, params.parentStationDir2);
    	
        ArrayList<StatToAdd> statsToAdd = new ArrayList<StatToAdd>();
        // Only statistics present in the first parent are considered, so a statistic found only in
        // the second parent never reaches the child.
        for (String s : pubs_Parent1.getStatistics()) {
        	StatToAdd sta = new StatToAdd();
        	
        	sta.statistic = s;
        	
        	sta.result = PublishedRecordCalculator.add(
        			pubs_Parent1,
        			pubs_Parent2, 
        			sta.statistic);
        	
        	// A NaN sum keeps the statistic out of both the printed table and the child record.
        	if (!Double.isNaN(sta.result)) {
            	// The overall values shown come from the records as they stand here, so they are
            	// already cut down to a direction when one was given.
            	sta.station1Value = pubs_Parent1.getOverallValue(sta.statistic);
            	sta.station2Value = pubs_Parent2.getOverallValue(sta.statistic);
            	sta.accuracy = AnnualPublicationAccuracy.Good;
            	
            	statsToAdd.add(sta);
        	}
        }
        
        // Sorting uses StatToAdd.compareTo on the statistic name, so the table rows and the child
        // rows come out in alphabetical order.
        Collections.sort(statsToAdd);

        consoleOut.printHeaderRow(new String[] {"Key","Station 1","Station 2","Combined","Accuracy"});
        
        for (StatToAdd sta : statsToAdd) {
        	consoleOut.printBodyRow(new Object[] {sta.statistic, sta.station1Value,sta.station2Value,sta.result,sta.accuracy});
        }
        
        consoleOut.printCloseTable();
        
        PublishedAnnualRecord pubs_Child = new PublishedAnnualRecord(params.childStationId,params.year);
        
        for (StatToAdd sta : statsToAdd) {

        	// Lane -1 is used for every row the child record receives.
        	pubs_Child.addLaneRecord(-1, sta.statistic, sta.result, sta.accuracy.getIndex());
        }
        
        // The job overwrites existing data, which is why the help warns that the child's
        // statistics for that year are removed.
        PsPublications.PsPublicationsConsumer pspc = psPubs.startJob(env.getUser(), params.userJobKey, PublicationJob.PubJobOperationType.pau.getId(), null, InsertTreatmentOfExisting.overwrite);
        try {
        	pspc.insert(pubs_Child);
        } finally {
        	pspc.close();
        }
    	
    	
        return "ok";
    }
    
    /**
     * The parent's record cut down to the lanes of the station that head in the given direction.
     */
    private PublishedAnnualRecord inDirection(PublishedAnnualRecord pubs, String stationId, String direction) throws Exception {
        // The new record keeps the parent's year and adds the annual results of each of the
        // station's lanes heading the given direction.
        PublishedAnnualRecord result = new PublishedAnnualRecord(stationId, pubs.getYear());
        TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, true);
        for (LoggingPosition lp : station.getLoggingPositions().getDirectionTo(Compass.fromString(direction))) {
            result.add(pubs.getAnnualResults(lp.getId()));
        }
        return result;
    }

    @Override
    public void printHelpUsage(User user, MonitorDisplay out) {
        out.printCommandSyntax(getCommand(), "year,jobkey,childid,parentid1,parentdir1,parentid2,parentdir2");
        out.printHelpParameter("year", ParamRequiredStatus.always, "Year of the statistics");
        out.printHelpParameter("jobkey", ParamRequiredStatus.notrequired, "The job key");
        out.printHelpParameter("childid", ParamRequiredStatus.always, "Station to receive the statistics");
        out.printHelpParameter("parentid1", ParamRequiredStatus.always, "First parent station whos statistics are to be copied");
        out.printHelpParameter("parentdir1", ParamRequiredStatus.notrequired, "Direction of the first parent station. If blank, all directions will be copied");
        out.printHelpParameter("parentid2", ParamRequiredStatus.always, "Second parent station whos statistics are to be copied");
        out.printHelpParameter("parentdir2", ParamRequiredStatus.notrequired, "Direction of the second parent station. If blank, all directions will be copied");
        out.printExample(getCommand() + " 2012, ,248098,248091, ,248092", 
        		"Combines annual statistics from 248091 and 248092 into station 248098",
                "Any statistics in 248098 for 2012 will be removed");
    }

    public class CombinePubStatParams {
        public String  parentStationId1;
        public String  parentStationDir1;
        public String  parentStationId2;
        public String  parentStationDir2;
        public String  childStationId;
        public int year;
        public String  userJobKey;
        public String[] properties;
        
        /**
         * Only null counts as no direction; an empty or blank string counts as a given direction.
         */
        public boolean hasParentStationDir1() {
        	return parentStationDir1 != null;
        }
        
        public boolean hasParentStationDir2() {
        	return parentStationDir2 != null;
        }
    }
    
    /**
     * Holds one combined statistic with both parent values for display and the sum and accuracy
     * for insertion, ordered by statistic name.
     */
    class StatToAdd implements java.lang.Comparable<StatToAdd> {
        public String statistic;
        public double station1Value;
        public double station2Value;
        public double result;
        public AnnualPublicationAccuracy accuracy;
        
		@Override
		public int compareTo(StatToAdd o) {
			return statistic.compareTo(o.statistic);
		}

    }
    
}
