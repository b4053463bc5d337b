/*
 * Runs wizard operations over the stations of an import job. The static factory builds an
 * operation from an enum constant and gives it the job, the job's files, the user and the wizard.
 * Running it calls a job-wide hook once and then a per-station hook for each ID in the selection;
 * each subclass overrides one or both hooks. Subclasses read stations and surveys through the job,
 * write them back through the job or the station file, and keep validation statuses and the last
 * edited field in a per-station work-done record. Validation checks IDs, regions and region
 * centroids against the server, and the import operation uploads the job's stations into a new
 * station group.
 */
package com.wellalin.traffic.actions.importwizard;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.upload.SitesUpload;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.io.StringTool;
import com.ixnovia.math.Geodesy;

public abstract class ImportStationWizardOperation
{
	
	/**
	 * All four fields are set only in create, after the subclass is built, so the hooks depend on
	 * the operation having been made there.
	 */
	protected ImportJob job;
	protected ImportStationFiles isf;
	protected User user;
	protected ImportStationWizard wizard;
	
	protected final TrafficMonitoringStation getStation(String stationID) throws Exception
	{
		return job.loadStation(stationID);
	}
	protected final TrafficSurvey getSurvey(String stationID) throws Exception
	{
		return job.loadSurvey(stationID);
	}
	
	/**
	 * Stations and surveys are saved through the job with the operation's user, keyed by the ID
	 * the station was loaded under.
	 */
	protected void storeStation(String stationID,TrafficMonitoringStation station,TrafficSurvey survey) throws Exception
	{
		job.storeStation(stationID, station, survey, user);
	}


	
	/**
	 * The enum constant builds the concrete subclass, and the files handle is taken from the job
	 * at creation time.
	 */
	public static ImportStationWizardOperation create(ImportJob job, ImportStationWizardOperationEnum id, User user, ImportStationWizard wiz) throws Exception
	{
		ImportStationWizardOperation result = id.create();
		result.job = job;
		result.isf = job.getFiles();
		result.user = user;
		result.wizard = wiz;
		return result;
	}
	
	/**
	 * The progress target is the selection size, for example 3 for three selected IDs. The
	 * job-wide hook then runs once before any per-station call, and the loop makes three
	 * per-station calls. An exception thrown for one station ends the run, so later stations in
	 * the selection are not processed.
	 */
	public final void operate(OperationSelection select,Object[] operationInput,OperationProgress progress) throws Exception
	{
		progress.setProgressTarget(select.size());
		OperationUserInfo ui = new OperationUserInfo(progress);
		operate(operationInput,ui);
		for(String stationID : select)
		{
			operateStation(stationID, operationInput,ui);
		}
	}
	/**
	 * Gives the hooks only message methods on the progress sink. A general message is sent with a
	 * null station ID.
	 */
	public class OperationUserInfo
	{
		private OperationProgress progress;
		private OperationUserInfo(OperationProgress _progress)
		{
			this.progress = _progress;
		}
		public void addStationMessage(String stationID,String value)
		{
			this.progress.addUserMessage(stationID, value);
		}
		public void addUserMessage(String value)
		{
			this.progress.addUserMessage(null, value);
		}
	}
	/**
	 * Job-wide hook with no default behaviour; it runs once per run, before the station loop.
	 */
	public void operate(Object[] operationInput,OperationUserInfo userInfo) throws Exception
	{
	}
	/**
	 * Per-station hook with no default behaviour; it is called once for each selected ID.
	 */
	public void operateStation(String stationID,Object[] operationInput,OperationUserInfo userInfo) throws Exception
	{
	}
	
	
	
	
	/**
	 * Each constant overrides create to build its own operation class. getId returns the constant
	 * name, so IDs such as "editfield" match the constant names exactly.
	 */
	public static enum ImportStationWizardOperationEnum implements NameDescriptionInterface
	{
		deletewiz("Delete a wizard import")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_DeleteKey();
			}
		},
		
		select("Select stations")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_Select();
			}
		},
		
		validatestations("Validate stations")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_ValidateStations();
			}
		},
		
		validatestation("Validate a station")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_ValidateOneStation();
			}
		},
		
		addstation("Add a station")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_AddStation();
			}
		},
		
		editfield("Edit a station field")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_EditField();
			}
		},
		
		editfieldmulti("Edit a set of fields")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_EditFieldMulti();
			}
		},
		swapfields("Swap two station field values")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_SwapStationFields();
			}
		},
		
		renamestationid("Rename a station ID")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_RenameStationID();
			}
		},
		
		deletestation("Delete a station")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_DeleteStation();
			}
		},
		
		importjob("Import all current stations in a job to Traffic Server")
		{
			@Override
			public ImportStationWizardOperation create() {
				return new Operation_ImportJob();
			}
		}
		;
		
		
		
		private String description;
		ImportStationWizardOperationEnum(String desc)
		{
			this.description = desc;
		}

		public String getId()
		{
			return this.name();
		}
		public String getDescription()
		{
			return this.description;
		}
		public abstract ImportStationWizardOperation create(); 
	}
	
	
	
	/**
	 * Overrides neither hook, so a run only sets the progress target and walks the selection
	 * without changing anything.
	 */
	private static class Operation_Select extends ImportStationWizardOperation
	{
		
	}
	/**
	 * Deletes the job's files once in the job-wide hook; the per-station loop does nothing.
	 */
	private static class Operation_DeleteKey extends ImportStationWizardOperation
	{
		@Override
		public void operate(Object[] operationInput,OperationUserInfo userInfo) throws Exception
		{
			this.isf.delete();
		}
	}
	/**
	 * Validates each station and saves the statuses into its work-done record, but sends no
	 * messages. It reuses the private validation method of the parent class, which is reachable
	 * because both classes are nested in the same outer class.
	 */
	private static class Operation_ValidateStations extends Operation_ValidateOneStation
	{
		@Override
		public void operateStation(String stationID,Object[] operationInput, OperationUserInfo userInfo) throws Exception
		{
			super.validateStation(this.getStation(stationID), true);
			
		}
	}
	/**
	 * Validates without saving the statuses and reports each failed check as a general message,
	 * with no station ID attached.
	 */
	private static class Operation_ValidateOneStation extends ImportStationWizardOperation
	{
		@Override
		public void operateStation(String stationID,Object[] operationInput,OperationUserInfo userInfo) throws Exception
		{
			TrafficMonitoringStation station = this.getStation(stationID);
			ImportStationWorkDone wdf = validateStation(station,false);
			boolean hasProblem = false;
			// Validation has already run by this point. An empty or null ID suppresses the three
			// status messages and reports only the missing ID.
			if (stationID == null || stationID.length() == 0)
			{
				userInfo.addUserMessage("Station ID is not set");
				hasProblem = true;
			}
			else
			{
				if (wdf.stationIDStatus == ImportStationVerifiedStatus.invalid)
				{
					userInfo.addUserMessage("Station already exists");
					hasProblem = true;
				}
				if (wdf.coordinateStatus == ImportStationVerifiedStatus.invalid)
				{
					userInfo.addUserMessage("Coordinate is invalid");
					hasProblem = true;
				}
				if (wdf.regionStatus == ImportStationVerifiedStatus.invalid)
				{
					userInfo.addUserMessage("Primary region is invalid");
					hasProblem = true;
				}
			}
			if (hasProblem == false)
				userInfo.addUserMessage("No validaton errors detected");
		}
		/**
		 * Loads the work-done record under the station's client ID rather than the ID passed to
		 * the hook, and updates the ID, region, coordinate and direction statuses. The record is
		 * written back only when saveData is true.
		 */
		private ImportStationWorkDone validateStation(TrafficMonitoringStation station,boolean saveData) throws Exception
		{
			ImportStationWorkDone wdf = isf.getStationWorkDone(station.getClientID());

			PsFactory ps = WimnetWebHelper.getWimnetService().getPs();
			
			// a station found on the server means the ID is already taken
			try
			{
				ps.getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, station.getClientID(), false);
				wdf.stationIDStatus = ImportStationVerifiedStatus.invalid;
			}
			catch(Exception ex)
			{
				wdf.stationIDStatus = ImportStationVerifiedStatus.valid;
			}
			
			
			SiteGroup primaryRegion = null;
			try
			{
				// Looks up the region by the station's primary region name. A failure leaves
				// primaryRegion null, which skips the distance check below.
				primaryRegion = ps.getPsSitegroup().getSiteGroupByDescription(station.getPrimaryRegionName());
				wdf.regionStatus = ImportStationVerifiedStatus.valid;
			}
			catch(Exception ex)
			{
				wdf.regionStatus = ImportStationVerifiedStatus.invalid;
			}
			
			
			// the station must lie within 100 km of its primary region's centroid
			double[] station_LatLng = station.getLatLng();
			// A latitude of exactly 0.0 is treated as no coordinate. When the region is missing or
			// its centroid latitude is 0.0, coordinateStatus keeps the value it was loaded with.
			if (station_LatLng[0] == 0.0)
			{
				wdf.coordinateStatus = ImportStationVerifiedStatus.invalid;
			}
			else
			{
				if (primaryRegion != null)
				{
					double[] centroid_LatLng = ps.getPsSitegroup().getCentroid(primaryRegion.getName());
					if (centroid_LatLng[0] != 0.0)
					{
						double distanceMeters = Geodesy.GreatCircleDistance(station_LatLng[0], station_LatLng[1], centroid_LatLng[0], centroid_LatLng[1]);
						// The distance is compared with 100000. A station 120000 from the centroid
						// is marked invalid, and one 80000 away is marked valid.
						if (distanceMeters > (100*1000))
							wdf.coordinateStatus = ImportStationVerifiedStatus.invalid;
						else
							wdf.coordinateStatus = ImportStationVerifiedStatus.valid;
					}
				}
			}
			
			
			// A station with no destination directions fails the direction check.
			int[] dirs = station.getLoggingPositions().destinationDirections();
			if (dirs.length == 0)
				wdf.directionStatus = ImportStationVerifiedStatus.invalid;
			else
				wdf.directionStatus = ImportStationVerifiedStatus.valid;
			

			if(saveData)
				isf.saveStationWorkDone(station.getClientID(),wdf);
			
			return wdf;
		}
	}
	

	
	
	/**
	 * Input item 0 is a field name and item 1 is the new value. The station is written straight to
	 * its station file rather than through the job, so the survey is not touched.
	 */
	private static class Operation_EditField extends ImportStationWizardOperation
	{
		@Override
		public void operateStation(String stationID,Object[] operationInput,OperationUserInfo userInfo) throws Exception
		{
			// An unknown field name makes valueOf throw, which ends the whole run.
			StationFieldEnum field = StationFieldEnum.valueOf(operationInput[0].toString());
			if(field == StationFieldEnum.stationId)
				return; //not allowed
			String newValue = operationInput[1].toString();
			TrafficMonitoringStation station = this.getStation(stationID);
			Object previousValue = field.getValue(station);

			field.setValue(station, newValue);
			SiteXMLWriter writer = new SiteXMLWriter();
			writer.write(isf.getStationFile(stationID), station, null);
			ImportStationWorkDone workDone = isf.getStationWorkDone(stationID);
			
			// The record holds only the field and value from before the latest edit.
			workDone.recordOperation(field,previousValue);
			isf.saveStationWorkDone(stationID, workDone);
			
		}
	}
	/**
	 * Swaps the values of two fields by converting each to text, and a null value stays null. For
	 * example, if field1 is "A" and field2 is null, field1 becomes null and field2 becomes "A".
	 * Because the record keeps a single last operation, the second call below leaves field2 and
	 * its old value as the one recorded.
	 */
	private static class Operation_SwapStationFields extends ImportStationWizardOperation
	{
		@Override
		public void operateStation(String stationID,Object[] operationInput,OperationUserInfo userInfo) throws Exception
		{
			TrafficMonitoringStation station = this.getStation(stationID);


			StationFieldEnum field1 = StationFieldEnum.valueOf(operationInput[0].toString());
			if(field1 == StationFieldEnum.stationId)
				return; //not allowed
			StationFieldEnum field2 = StationFieldEnum.valueOf(operationInput[1].toString());
			if(field2 == StationFieldEnum.stationId)
				return; //not allowed
			
			Object previousValue1 = field1.getValue(station);
			Object previousValue2 = field2.getValue(station);
			
			field1.setValue(station, previousValue2 != null ? previousValue2.toString() : null);
			field2.setValue(station, previousValue1 != null ? previousValue1.toString() : null);
			
			SiteXMLWriter writer = new SiteXMLWriter();
			writer.write(isf.getStationFile(stationID), station, null);
			ImportStationWorkDone workDone = isf.getStationWorkDone(stationID);
			
			workDone.recordOperation(field1,previousValue1);
			workDone.recordOperation(field2, previousValue2);
			isf.saveStationWorkDone(stationID, workDone);
			
		}
	}

	
	/**
	 * Before the field edits run, init creates and stores a new station and an empty survey under
	 * the selected ID. The parent class then applies the field=value inputs to them.
	 */
	private static class Operation_AddStation extends Operation_EditFieldMulti
	{
		@Override
		protected void init(String stationID) throws Exception
		{
			TrafficMonitoringStation station = new TrafficMonitoringStation(2);
			station.setClientID(stationID);
			TrafficSurvey survey = new TrafficSurvey();
			survey.setStationId(stationID);
			super.storeStation(stationID,station,survey);
		}		
	}
	/**
	 * Edits any mix of station and survey fields from field=value items, then stores the station
	 * and survey together through the job.
	 */
	private static class Operation_EditFieldMulti extends ImportStationWizardOperation
	{
		protected void init(String stationID) throws Exception {};
		@Override
		public void operateStation(String stationID,Object[] operationInput,OperationUserInfo userInfo) throws Exception
		{
			this.init(stationID);
			TrafficMonitoringStation station = this.getStation(stationID);
			TrafficSurvey survey = null;
			// A survey that cannot be loaded is tolerated until a survey field is actually edited.
			try
			{
				survey = this.getSurvey(stationID);
			}
			catch(Exception ex) {}
			
			Object[] previousValues = new Object[operationInput.length];
			Object[] fields = new Object[operationInput.length];
			for (int i = 0; i < operationInput.length; i++) 
			{
				// each input item has the form field=value; the field is a station field or else a survey field
				String[] field_with_newvalue = StringTool.split(operationInput[i].toString(), '=');
				StationFieldEnum stationField = null;
				TrafficSurveyFieldEnum surveyField = null;
				try
				{
					// A name that is not a station field is tried as a survey field. If it is
					// neither, the survey lookup throws and the run stops.
					stationField = StationFieldEnum.valueOf(field_with_newvalue[0].toString());
				}
				catch(Exception ex) 
				{
					surveyField = TrafficSurveyFieldEnum.valueOf(field_with_newvalue[0].toString());
				}
				

				if (stationField != null)
				{
					fields[i] = stationField;
					previousValues[i] = stationField.getValue(station);
					// A stationId item still has its old value recorded, but the field is left
					// unchanged.
					if(stationField != StationFieldEnum.stationId) //not allowed
					{
						stationField.setValue(station, field_with_newvalue[1]);
					}
				}
					
				
				if (surveyField != null)
				{
					if (survey == null)
					{
						throw new Exception("Survey file not found for stationID " + stationID);
					}
					fields[i] = surveyField;
					previousValues[i] = surveyField.getValue(survey);
					surveyField.setValue(survey, field_with_newvalue[1]);
				}
				
			}

			super.storeStation(stationID, station, survey);

			
			ImportStationWorkDone workDone = isf.getStationWorkDone(stationID);
			// Only station-field edits are recorded. Since the record keeps one operation, the
			// last station field in the input is the one kept.
			for(int i=0;i<previousValues.length;i++)
				if (fields[i] instanceof StationFieldEnum)
					workDone.recordOperation((StationFieldEnum)fields[i],previousValues[i]);
			isf.saveStationWorkDone(stationID, workDone);
			
		}
	}
	
	/**
	 * Stores the station and survey with the new ID under the old key, and only then renames the
	 * station file to the new ID.
	 */
	private static class Operation_RenameStationID extends ImportStationWizardOperation
	{
		@Override
		public void operateStation(String previousStationID,Object[] operationInput,OperationUserInfo userInfo) throws Exception
		{
			String newStationID = operationInput[0].toString();

			TrafficMonitoringStation station = this.getStation(previousStationID);
			TrafficSurvey survey = this.getSurvey(previousStationID);
			
			station.setClientID(newStationID);
			survey.setStationId(newStationID);
			
			this.storeStation(previousStationID, station, survey);
			
			isf.renameStationFile(previousStationID, newStationID);
			
		}
	}
	private static class Operation_DeleteStation extends ImportStationWizardOperation
	{
		@Override
		public void operateStation(String stationID,Object[] operationInput,OperationUserInfo userInfo) throws Exception
		{
			isf.deleteStationFile(stationID);
		}
	}
	
	
	/**
	 * Uploads every station in the job's files, whatever the selection holds, because the work
	 * happens in the job-wide hook. Stations go into a new group named from the job key, and those
	 * that already exist on the server are handled by the upload's ignore-if-exists mode.
	 */
	private static class Operation_ImportJob extends ImportStationWizardOperation
	{
		@Override
		public void operate(Object[] operationInput,OperationUserInfo userInfo) throws Exception
		{
			StationList stations = new StationList();
			for(String stationID : isf.getStationIDs())
			{
				TrafficMonitoringStation station = this.getStation(stationID);
				stations.add(station);
			}
			SiteGroup sitegroup = WimnetWebHelper.getWimnetService().getNewStationGroup().doProcessNoPolygon(null, "Import " + job.key, StationGroupCategory.other, 0, true, user, user.getName());
			SitesUpload sul = job.getService().getImportStation();
			WimnetProgressMeter meter = job.getService().newProgressMeter(this, user);
			try
			{
				sul.pumpSitesList(user, stations, sitegroup.getName(), SitesUpload.MODE_CREATE._1_IGNORE_IF_EXISTS, false, true, meter);
			}
			finally
			{
				meter.completed();
			}
		}
	}
	
}
