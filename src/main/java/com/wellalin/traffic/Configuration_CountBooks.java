/*
 * Holds the settings for count-book exports and turns them into per-station field selections for
 * PVR exports. Three VVFields sets each keep lists of vehicle, axle-group, axle and tally field
 * codes; setFromCSV loads them from comma-separated enum names, and the toXX_CSV methods write
 * them back as comma-separated ids. getPVRExportDay and getPVRExportMonth first derive a
 * Configuration.Pvr_options value from the station and the requested observations. They then copy
 * WIMFields into the result for WIM stations and CCSFields for all others; the month export skips
 * this copy when the options are none. Both exports mark tagged records for removal.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStationPlusGroups;

import solvedex.gcfuri.protocol.GCFUri;
import solvedex.gcfuri.protocol.ResponseObservationsEnum;
import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.AxleGroupFieldsEnum;
import solvedex.traffic.formats.AxleGroupRecordDef;
import solvedex.traffic.formats.AxleRecordDef;
import solvedex.traffic.formats.IdDesc;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.TallyCountDef;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRecordDef;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class Configuration_CountBooks
{
	/** Access to count books service */
	public interface CBSecurity
	{
		boolean isImplemented();

		/**
		 * Reports a refused check by throwing SecurityException, which is unchecked, so the
		 * compiler does not force callers to catch it.
		 */
		void validate(GCFUri cbURI, String masterkey) throws SecurityException;

		String getMasterkey();

		void setMasterkey(String masterkey);
	}
	
	public final String templateID;
	public String serviceTitle=null;
	public final CBSecurity security;
	
	public boolean addWKGroupsToGroupIndex=false;
	
	public boolean addFactorGroupsToGroupIndex=true;
	
	public boolean addTruckWeightRoadGroupsToGroupIndex=true;
	
	public final Predicate<TrafficMonitoringStationPlusGroups> canShowStation;
			
	public int minStationsInCity = 2;

	public static class VVFields
	{
		/**
		 * getPVROptions reads only the WIMFields copy of this flag; when it is false, every PVR
		 * export gets Pvr_options.none whatever the station.
		 */
		public boolean addIVR = true;
		
		//Field codes for the file type export 
		public final List<VehicleFieldsEnum> VV = new ArrayList<VehicleFieldsEnum>();
		public final List<AxleGroupFieldsEnum> VG = new ArrayList<AxleGroupFieldsEnum>();
		public final List<AxleFieldsEnum> VA = new ArrayList<AxleFieldsEnum>();
		public final List<TallyCountField> TF = new ArrayList<TallyCountField>();
		
		public void setFromCSV(String aVV, String aVG, String aVA, String aTF)
		{	
			// All four lists are emptied before parsing, so a null argument leaves its list empty
			// instead of keeping earlier fields.
			VV.clear();
			VG.clear();
			VA.clear();
			TF.clear();
			if(aVV!=null){
				String[]fields=RawFmtUtils.split(aVV, ',');
				// valueOf needs the exact constant name. For "A,X,B" where X is unknown, A is kept
				// and both X and B are dropped.
				try{
					for (String f : fields) {
						VV.add(VehicleFieldsEnum.valueOf(f));
					}
				} catch (Exception e) {
					//an unknown field name ends the list
				}
			}
			if(aVG!=null){
				String[]fields=RawFmtUtils.split(aVG, ',');
				try{
				for (String f : fields) {
					VG.add(AxleGroupFieldsEnum.valueOf(f));
				}
				} catch (Exception e) {
					//an unknown field name ends the list
				}
			}
			if(aVA!=null){
				String[]fields=RawFmtUtils.split(aVA, ',');
				try{
				for (String f : fields) {
					VA.add(AxleFieldsEnum.valueOf(f));
				}
				} catch (Exception e) {
					//an unknown field name ends the list
				}
			}
			if(aTF!=null){
				String[]fields=RawFmtUtils.split(aTF, ',');
				try{
				for (String f : fields) {
					// Names are resolved only through TrafficMonitoringTallyFieldNamespace, even
					// though the list accepts any TallyCountField.
					TF.add(TrafficMonitoringTallyFieldNamespace.valueOf(f));
				}
				} catch (Exception e) {
					//an unknown field name ends the list
				}
			}
		}
		
		public String toVV_CSV() { return toCSV(VV); }

		public String toVG_CSV() { return toCSV(VG); }

		public String toVA_CSV() { return toCSV(VA); }

		public String toTF_CSV() { return toCSV(TF); }

		/**
		 * Joins each field's getId() with commas and no trailing separator: ids A and B give
		 * "A,B", and an empty list gives an empty string.
		 */
		private String toCSV(Iterable<? extends IdDesc> fields)
		{
			StringBuilder result = new StringBuilder();
			for (IdDesc f: fields)
			{
				if (result.length()>0) result.append(',');
				result.append(f.getId());
			}
			return result.toString();
		}
		
		/**
		 * Replaces the target's four lists with this object's contents. addAll copies references,
		 * so both objects then hold the same field objects.
		 */
		public void assignTo(VVFields target)
		{
			target.VV.clear();
			target.VG.clear();
			target.VA.clear();
			target.TF.clear();
			target.VV.addAll(VV);
			target.VG.addAll(VG);
			target.VA.addAll(VA);
			target.TF.addAll(TF);
			
		}

		/**
		 * Feeds the header's vehicle, axle-group and axle definitions, plus the tally definition
		 * held in its T member.
		 */
		public void assignTo(final RawTrafficDataHeader target) {
			assignTo(target.VV, target.VG, target.VA, target.T.TF);

		}

		/**
		 * Adds each field through addField in list order without clearing the definitions first.
		 * What happens to a field already present is up to addField.
		 */
		public void assignTo(
				final VehicleRecordDef targetVV,
				final AxleGroupRecordDef targetVG,
				final AxleRecordDef targetVA,
				final TallyCountDef targetTF) {

			for (VehicleFieldsEnum vv : VV) {
				targetVV.addField(vv);
			}

			for (AxleGroupFieldsEnum vg : VG) {
				targetVG.addField(vg);
			}

			for (AxleFieldsEnum va : VA) {
				targetVA.addField(va);
			}

			for (TallyCountField tf : TF) {
				targetTF.addField(tf);
			}
		}
	}
	
	/**
	 * Chosen for stations where isWIMStation() is true. Its addIVR flag also gates PVR exports for
	 * every station.
	 */
	public final VVFields WIMFields = new VVFields();
	/**
	 * Chosen for all other stations; getPVROptions never reads this copy's addIVR flag.
	 */
	public final VVFields CCSFields = new VVFields();
	public final VVFields SurveyFields = new VVFields();
	
	public String timeFilterVOL;
	public String timeFilterWIM;
	public UnitsUsed.SystemOfUnits units;
	
	public Configuration_CountBooks(final String templateID, final Predicate<TrafficMonitoringStationPlusGroups> canShowStation, final CBSecurity security)
	{
		this.templateID = templateID;
		
		this.canShowStation = canShowStation;
		
		this.security = security;
	}
	
	/**
	 * Traced cases: with addIVR off the result is none. A station that is neither WIM nor VBV
	 * gives none, and so does a VBV station asked for none. Any station passing those checks gives
	 * allnoaxles when asked for noaxles. A WIM station asked for none still gives all, because the
	 * observation check applies only to non-WIM stations.
	 */
	private Configuration.Pvr_options getPVROptions(TrafficMonitoringStation station, ResponseObservationsEnum addObservations) throws Exception
	{
		if (!WIMFields.addIVR) return Configuration.Pvr_options.none;
		if (!station.isWIMStation() && (!station.isVBV() || addObservations == ResponseObservationsEnum.none)) return Configuration.Pvr_options.none;
			
		if (addObservations == ResponseObservationsEnum.noaxles) return Configuration.Pvr_options.allnoaxles;
			
		return Configuration.Pvr_options.all;
	}

	public Configuration.IVRIncludedFieldSelection getPVRExportDay(final TrafficMonitoringStation station, final ResponseObservationsEnum addObservations) throws Exception
	{
		// Field lists are copied even when the options come back as none, unlike in the month
		// export.
		final Configuration.IVRIncludedFieldSelection result = new Configuration.IVRIncludedFieldSelection(getPVROptions(station, addObservations));
		if (station.isWIMStation())
			WIMFields.assignTo(result);
		else
			CCSFields.assignTo(result);
		result.removeTaggedRecords=true;
		return result;
	}
	
	public Configuration.IVRIncludedFieldSelection getPVRExportMonth(final TrafficMonitoringStation station, final ResponseObservationsEnum addObservations) throws Exception 
	{
		return getPVRExportMonth(station, getPVROptions(station, addObservations));
	}
			
	/**
	 * Takes the options directly instead of deriving them; with none, nothing is copied from
	 * WIMFields or CCSFields.
	 */
	public Configuration.IVRIncludedFieldSelection getPVRExportMonth(final TrafficMonitoringStation station, final Configuration.Pvr_options opts)
	{
		final Configuration.IVRIncludedFieldSelection result = new Configuration.IVRIncludedFieldSelection(opts);
		if (opts != Configuration.Pvr_options.none)
		{
			if (station.isWIMStation())
				WIMFields.assignTo(result);
			else
				CCSFields.assignTo(result);
		}
		result.removeTaggedRecords=true;
		return result;
	}
}
