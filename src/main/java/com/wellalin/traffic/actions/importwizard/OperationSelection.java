/*
 * Builds the set of station IDs an operation runs over. create picks a subclass, then setJob loads
 * the job from the wizard and calls afterSetup, where the list-based subclasses copy the job's IDs
 * once. Iteration and size then use that copy, so stations added later are not seen.
 */
package com.wellalin.traffic.actions.importwizard;

import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class OperationSelection implements Iterable<String>
{
	protected ImportJob job;
	protected ImportStationWizard wiz;
	
	public ImportJob getJob() {return this.job;}
	/**
	 * afterSetup runs only after job is set, because the subclasses read IDs from the job.
	 */
	private void setJob(ImportStationWizard wiz,long jobKey) throws Exception
	{
		this.wiz = wiz;
		this.job = wiz.getJob(jobKey);
		afterSetup();
	}
	protected void afterSetup() throws Exception {}
	public abstract int size();
	public static final OperationSelection create( long key, OperationSelectionEnum os, Object selectionData, ImportStationWizard wiz ) throws Exception
	{
		OperationSelection result = null;
		switch(os)
		{
			case all: result = new OperationSelection_ALL(); break;
			case withoutverifiedstationid: result = new OperationSelection_UnVerifiedStationIDs(); break;
			// Null selection data becomes an empty ID in the constructor.
			case onestation: result = new OperationSelection_OneStationID(selectionData != null ? selectionData.toString() : null); break;
			default: break;
		}
			
		result.setJob(wiz,key);
		
		return result;
		
	}
	
	
	public static enum OperationSelectionEnum implements NameDescriptionInterface
	{
		all,
		withoutverifiedstationid,
		
		onestation;
		
		public String getId() {return this.name();}
		public String getDescription()  {return this.name();}
	}

	
	private static class OperationSelection_ALL extends OperationSelection
	{
		private ArrayList<String> data = new ArrayList<String>();
		@Override
		protected void afterSetup() throws Exception 
		{
			List<String> stationIDs = this.job.getStationIDs();
			for(String s : stationIDs)
				this.data.add(s);
		}
		public Iterator<String> iterator() {return this.data.iterator();}
		public int size() {return this.data.size();}
	}
	/**
	 * Keeps only IDs whose stored work-done record still shows the ID status as unverified,
	 * meaning their statuses have never been validated and saved.
	 */
	private static class OperationSelection_UnVerifiedStationIDs extends OperationSelection
	{
		private List<String> data = new ArrayList<String>();
		@Override
		protected void afterSetup() throws Exception
		{
			List<String> stationIDs = this.job.getStationIDs();
			for(String s : stationIDs)
			{
				if (job.loadWorkDone(s).stationIDStatus == ImportStationVerifiedStatus.unverified)
					this.data.add(s);
			}
		}
		public Iterator<String> iterator() {return this.data.iterator();}
		public int size() {return this.data.size();}
	}
	
	/**
	 * Does no setup, so the ID is not checked against the job, and size is 1 even for an empty ID.
	 */
	private static class OperationSelection_OneStationID extends OperationSelection
	{
		public String stationID;
		
		private OperationSelection_OneStationID(String _stationID)
		{
			this.stationID = _stationID;
			if(this.stationID == null)
				this.stationID = "";
		}
		/**
		 * Builds a new one-element list on each call.
		 */
		public Iterator<String> iterator() 
		{
			ArrayList<String> result = new ArrayList<String>();
			result.add(stationID);
			return result.iterator();
		}
		public int size() {return 1;}
	}

	
	
}
