/*
 * Converts traffic data in both directions between a traffic-server model (stations, surveys,
 * hourly tally records, vehicles) and a raw traffic data format made of a header plus tally and
 * observation records. Station and survey details become header labels through applyStationLabels
 * and applySurveyLabels, and toStation reads those labels back into a new station. Hourly records
 * become tallies through addHTR, convertTallies and convertTally, and convert regroups the stored
 * tallies by time into hourly records. The two convertVehicle overloads map single vehicles each
 * way. Several steps change the shared header as they go: convertTally adds tally fields when it
 * meets values, and addHTR moves the end time forward, so the header depends on what has been
 * added so far.
 */
package com.caldelin.wim.wellalin;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StandardTallyProperties;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.processor.OneValueTrafficFileDecoder;

import solvedex.formats.units.UnitConverter;
import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.AxleGroupRec;
import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.ChannelDirEnum;
import solvedex.traffic.formats.ChannelLaneData;
import solvedex.traffic.formats.ChannelLaneUsageType;
import solvedex.traffic.formats.Equipment;
import solvedex.traffic.formats.EquipmentStationElementField;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataStation;
import solvedex.traffic.formats.SpeedLimit;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;
import solvedex.traffic.formats.WKObservationClassifications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds one header and its tallies and observations, both kept by the base class; the instance
 * methods read or change this object's header, and the static helpers work on any header or
 * station passed in.
 */
public class WellalinPRNData extends RawTrafficData {
	
	/**
	 * Keys for labels stored under another system's names; callers always use name(), so renaming
	 * a constant changes the key that is written and read back (for example, getSiteID looks up
	 * the key written by setSiteID).
	 */
	public enum TrafficServerSystemLabels {
		tslocid,
		tslocidclient,
		tsdsc,
		tssiteid {},
		tsroute2,
		tsroute3,
		tmas,
		statecode,
		trafficserverparentid,
		tsdevtype,
		tsmeastype,
		tsdirntype,
		tsactive,
		tsproc_loggersiteid,
		tssurveyid,
		tsproc_clientsurveyid,
		tsproc_sequenceid,
		tsproc_stlayout,
		tsproc_tmpid,
		tsproc_approvalid,
		tssurfacetype,
		tssurfacewidth
	}	

	/**
	 * Starts with hourly tallies and no source ID, on the header the base class already made.
	 */
	public WellalinPRNData() {
		setHeader(super.header, TallyDurationEnum.hr, null);
	}

	/** A decoded file's header and tallies, as they are, for convert. */
	public WellalinPRNData(RawTrafficDataHeader header, Iterable<VehicleTallyRec> tallies) {
		super(header);
		// Each tally is added in the order the iterable gives it; the header is taken as it is, so
		// its fields and channels must already describe these tallies.
		for (VehicleTallyRec tally : tallies)
			addTally(tally);
	}

	/**
	 * Builds hourly data from a decoded tally structure on fixed channels 1 and 2; each record is
	 * added with no classifier, so bike and pedestrian counts are not written.
	 */
	public WellalinPRNData(OneValueTrafficFileDecoder.TallyStructure ts) throws Exception {
		setHeader(super.header, TallyDurationEnum.hr, null);
		// The end time is set before the records are added, because addHTR only moves it later, to
		// one hour past a record's start, and never earlier.
		super.header.S.SR.setEndTime(ts.getEndTime());
		super.header.S.addChannel(1);
		super.header.S.addChannel(2);

		for (HourlyTallyRecord htr : ts.getHourlyTallyRecords()) {
			addHTR(htr,null);
		}				
	}
	
	// HEADER SETTINGS
	public static void setHeader(
		RawTrafficDataHeader header, TallyDurationEnum TD, 
		String gcServiceID
	) {
		// Each call overwrites the producer version; the source ID is added only when one is
		// given.
		header.F.FV.producerVersion = "Traffic Server Build 176900";
		if (gcServiceID!=null)
			header.F.FV.addSource(gcServiceID);	
		header.GK.encodeFrom("wellalin");
		// The file date is the time of this call, so calling setHeader again restamps it.
		header.F.FD = TimeUtils.now(true);
		// A null duration leaves the header's current tally duration as it is.
		if (TD!=null)
			header.T.TD = TD;
	}
	/**
	 * Builds an empty per-vehicle header (duration off) for a station, with the classification
	 * system taken from the station's classifier.
	 */
	public static WellalinPRNData forPVR(TrafficMonitoringStation station, WimnetServiceImpl service) {
		WellalinPRNData result = new WellalinPRNData();
		WellalinPRNData.setHeader(result.header, TallyDurationEnum.off, service.getConfiguration().getGCServiceID());
		
		try {
			// Any exception while looking up the classifier or mapping its ID falls back to the
			// fixed scheme in the catch block, so the header always gets a classification system.
			VehicleClassifier classifier = service.getUDVCQuery().getClassifier(
				station.getVehicleClassifier()
			);
			WKClassificationSystemName.fromID(classifier.getGCID()).set(result.header.T);	
		} catch (Exception ex) {
			WKClassificationSystemName._fhwaschemef.set(result.header.T);
		}

		// Vehicle and axle fields are declared before the station is applied; the station adds
		// channels and labels but leaves these fields alone.
		result.header.VV.addField(VehicleFieldsEnum.mass);
		result.header.VV.addField(VehicleFieldsEnum.naxles);
		result.header.VV.addField(VehicleFieldsEnum.speed);
		result.header.VV.addField(VehicleFieldsEnum.vclass);
		result.header.VV.addField(VehicleFieldsEnum.length);
		result.header.VA.fields.add(AxleFieldsEnum.amass);
		result.header.VA.fields.add(AxleFieldsEnum.aspace);	
		result.setHeaderFromStation(station);
		
		return result;
	}

// station	
	public void setHeaderFromStation(TrafficMonitoringStation station) {
		// Uses this header's own units, so distances and speeds are written in the units the file
		// declares.
		setHeaderFromStation(station, header.F.FU, header.S);
	}
	public static void addChannelsFromStation(TrafficMonitoringStation station, RawTrafficDataStation result) {
		for (LoggingPosition lp : station.getLoggingPositions()) {
			 // Adds one channel per logging position, keyed by its channel number, with the
			 // destination direction code and the lane number.
			 ChannelData cd= result.addChannel(lp.getChannel(), ChannelDirEnum.fromCode(lp.getDirection(true)).getCode(), lp.getLaneAsInt());
			 int dirFrom = lp.getDirection(false);
			 // An origin direction of zero or less counts as none and leaves the channel's origin
			 // direction unset.
			 if (dirFrom > 0)
				 cd.from.setDir(ChannelDirEnum.fromCode(dirFrom).getCode());
		}
	}
	public static void setHeaderFromStation(TrafficMonitoringStation station, UnitsUsed units, RawTrafficDataStation result) {
		// Channels are added before the labels because the channel labels written later refer to
		// channels by their ID.
		addChannelsFromStation(station, result);
		applyStationLabels(station, true, units, result);
		applyEquipmentLabels(station, units, result.SE);
	}
	public static void applyStationLabels(TrafficMonitoringStation tms, boolean addChannelLabels, UnitsUsed units, RawTrafficDataStation S) {
		// Writes the client ID, coordinate, equipment counter ID and labels; distances and speeds
		// are turned from the station's stored values into the header's native units and formatted
		// as text.
		S.SI.set(tms.getClientID());

		S.SG.point.setFrom(tms.getCoordinate());

		String loggerID = tms.getLoggerSiteId();
		if (loggerID != null) {
			// The logger site ID goes in twice, as the equipment counter ID and as an other-system
			// station label.
			S.SE.addStationRec(EquipmentStationElementField.counterid, loggerID);
			S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsproc_loggersiteid.name(), loggerID);
		}
		S.SL.addStationLabel(StationLabelElementField.description, tms.getDescription());
		S.SL.addStationLabel(StationLabelElementField.regionname, tms.getPrimaryRegionName());
		S.SL.addStationLabel(StationLabelElementField.urbanareaname, tms.getCity());
		S.SL.addStationLabel(StationLabelElementField.mapref, tms.getMapRef());
		S.SL.addStationLabel(StationLabelElementField.pathname, tms.getRoad());
		S.SL.addStationLabel(StationLabelElementField.pathclass, tms.getRoadClassAsInt());
		S.SL.addStationLabel(StationLabelElementField.pathlrs, tms.getLRSId());
		S.SL.addStationLabel(StationLabelElementField.exitnum,tms.getExitNumber());
		S.SL.addStationLabel(StationLabelElementField.pathid, tms.getRoutes().getPrimaryRouteNumber());

						
		// A distance is written only when it is positive; with null units the value stays 0 and is
		// written as 0 formatted with df3.
		if (tms.getLRSDFO() > 0) {
			double dfo = 0;
			if (units!=null)
				dfo = units.getLengthLong().toNative(tms.getLRSDFO());
			S.SL.addStationLabel(StationLabelElementField.pathdist, RawFmtUtils.df3.format(dfo));
		}
		// LRS segment start/end
		if (tms.getLRS_SegmentDFOStart() > 0 || tms.getLRS_SegmentDFOEnd() > 0) {
			double segmentDFO_start = 0;
			double segmentDFO_end = 0;
			if (units!=null) {
				segmentDFO_start = units.getLengthLong().toNative(tms.getLRS_SegmentDFOStart());
				segmentDFO_end = units.getLengthLong().toNative(tms.getLRS_SegmentDFOEnd());				
			}
			S.SL.addStationLabel(StationLabelElementField.pathlrsstart, RawFmtUtils.df3.format(segmentDFO_start));
			S.SL.addStationLabel(StationLabelElementField.pathlrsend, RawFmtUtils.df3.format(segmentDFO_end));
		}
		if (tms.getLRS_SegmentLengthKm() > 0) {
			double length = 0;
			if (units!=null) {
				length = units.getLengthLong().toNative(tms.getLRS_SegmentLengthKm());
			}
			S.SL.addStationLabel(StationLabelElementField.pathlength, RawFmtUtils.df3.format(length));
		}
		
		if (tms.getLRS().getLRSDFO(0) > 0) {
			double length = 0;
			if (units!=null) {
				length = units.getLengthLong().toNative(tms.getLRS().getLRSDFO(0));
			}
			S.SL.addStationLabel(StationLabelElementField.pathdist, RawFmtUtils.df3.format(length));			
		}
		// The station's own ID is stored as the site ID label, which getSiteID reads back, giving
		// 0 when it is absent.
		setSiteID(tms.getId(), S);
		S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsroute2.name(), tms.getRoutes().getRouteNumber(1));
		S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsroute3.name(), tms.getRoutes().getRouteNumber(2));
		S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tmas.name(), tms.getTMGID());
		S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.statecode.name(), tms.getState());
		S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.trafficserverparentid.name(), tms.getParentStationId());
		S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsdevtype.name(), tms.getMethodOfTrafficVolumeCounting());
		// The measurement type is the station's storage code as an integer; the direction type
		// counts destination directions (see dirnType).
		S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsmeastype.name(), DataStorageCode.toCodeAsInteger(tms));
		S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsdirntype.name(), dirnType(tms));
		// The active flag is the opposite of the station's archived state.
		S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsactive.name(), ! tms.archived());

		// With channel labels, each position gets its IDs, description and speed limit on its own
		// channel; without them, only the station's default limit is written, as a station label.
		if (addChannelLabels) {
			for (LoggingPosition lp : tms.getLoggingPositions()) {
				S.SL.addOtherSystemChannelLabel(TrafficServerSystemLabels.tslocid.name(), lp.getChannel(), lp.getId());
				S.SL.addOtherSystemChannelLabel(TrafficServerSystemLabels.tslocidclient.name(), lp.getChannel(), lp.getClientID());
				
				S.SL.addChannelLabel(lp.getChannel(), StationLabelElementField.description, lp.getDescription());
				
				// A limit is written only when positive, converted from kph and formatted with df1
				// (for example 100 kph in kph units gives "100.0"); units must be non-null
				// whenever a positive limit is present.
				double speedLimitKph = lp.getSpeed();
				if (speedLimitKph > 0) {
					S.SL.addChannelLabel(lp.getChannel(), StationLabelElementField.speedlimit, RawFmtUtils.df1.format(units.getSpeed().toNative(speedLimitKph)));
				}	
			}
		} else {
			double speedLimitKph = tms.getDefaultLimit();
			if (speedLimitKph > 0) {
				S.SL.addStationLabel(StationLabelElementField.speedlimit, RawFmtUtils.df1.format(units.getSpeed().toNative(speedLimitKph)));
			}	
		}
	}
	
// SURVEY LABELS		
	public void setHeaderFromSurvey(TrafficSurvey survey) {
		// Writes the survey labels into this object's own header.
		applySurveyLabels(survey, header);
	}
	public static void applySurveyLabels(TrafficSurvey survey, RawTrafficDataHeader header) {
		header.S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tssurveyid.name(), survey.getSurveyId());
		header.S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsproc_clientsurveyid.name(), survey.getClientSurveyId());
		header.S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsproc_sequenceid.name(), survey.getSequenceId());
		// The temporary ID is written only when positive and the approval ID only when non-null,
		// so leaving them unset adds no labels.
		if (survey.field.tmpID > 0) {
			header.S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsproc_tmpid.name(), survey.field.tmpID);
		}
		if (survey.field.tmpApprovalID != null) {
			header.S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsproc_approvalid.name(), survey.field.tmpApprovalID);
		}
		// The layout label is the expected number of counters, and 1 when that is zero or less: 3
		// gives 3, and 0 gives 1.
		header.S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tsproc_stlayout.name(), survey.expectedNumberOfCounters > 0 ? survey.expectedNumberOfCounters : 1);
		if (survey.field.surfaceType != null) {
			header.S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tssurfacetype.name(), survey.field.surfaceType); 
		}
		if (survey.field.roadWidthM > 0) {
			header.S.SL.addOtherSystemStationLabel(TrafficServerSystemLabels.tssurfacewidth.name(), survey.field.roadWidthM); 
		}

		// The survey's project ID is stored as the station group name.
		header.S.SL.addStationLabel(StationLabelElementField.groupname, survey.getProjectId());
	}
	
// STATION ID helpers for station/headers
	public static int getSiteID(RawTrafficDataStation S) {
		// Returns the site ID label as an int, or the default of 0 when the label is absent.
		Integer defaultValue = 0;
		return S.SL.getOtherSystemStationLabel(
			TrafficServerSystemLabels.tssiteid.name(),
			defaultValue
		);		
	}
	public static int getLocID(ChannelData channel) {
		// Every failure (missing labels, missing ID, or text that is not a number) is caught and
		// returns 0, so callers cannot tell an absent ID from a bad one.
		try {
			StationLabels.LabelSetForElement labels = channel.getLabels();
			StationLabels.OtherSystemIDLabelTextValue value = 
				labels.getOtherSystemID(
					TrafficServerSystemLabels.tslocid.name()
				);
			return Integer.parseInt(value.getSystemValueID());
		} catch (Exception e) {
			return 0;
		}		
	}
	public static int getLocID(RawTrafficDataHeader header, int channelID) {
		ChannelData channel = header.getChannel(channelID);
		// A channel that is not in the header gives 0, the same as a channel without the label.
		if (channel == null)
			return 0;
		return getLocID(channel);		
	}
	public static boolean setLocID(int locid, ChannelData target, RawTrafficDataStation S) {
		// Returns whatever the label store reports for the add; the channel is found by its ID in
		// the station passed in.
		return S.SL.addOtherSystemChannelLabel(
			TrafficServerSystemLabels.tslocid.name(), 
			target.getChannelID(), 
			locid
		);
	}
	public static boolean setSiteID(int siteID, RawTrafficDataStation target) {
		return target.SL.addOtherSystemStationLabel(
			TrafficServerSystemLabels.tssiteid.name(), siteID
		);
	}
	
// EQUIPMENT LABELS		
	public static void applyEquipmentLabelsNoChannels(TrafficMonitoringStation station, UnitsUsed units, Equipment SE) {
		// Does the same as applyEquipmentLabels and adds only station-level equipment records.
		applyEquipmentLabels(station, units, SE);
	}
	public static void applyEquipmentLabels(TrafficMonitoringStation station, UnitsUsed units, Equipment SE) {
		// The counter ID is written only when the station has a logger site ID.
		if (station.getLoggerSiteId() != null)
			SE.addStationRec(EquipmentStationElementField.counterid, station.getLoggerSiteId());
	}

	public static void applyStationHeader(
		TrafficMonitoringStation stn, boolean addChannels, 
		RawTrafficDataHeader result
	) {
		// Labels are written before equipment records; this path adds no channels, so channel
		// labels refer to channels the header must already hold.
		applyStationLabels(stn, addChannels, result.F.FU, result.S);
		applyEquipmentLabelsNoChannels(stn, result.F.FU, result.S.SE);
	}
	
// DIRECTION TYPE
	static public int dirnType(TrafficMonitoringStation station) {
		// Counts distinct destination directions: 0, 1 and 2 map to themselves, and three or more
		// all give 3.
		Set<Integer> dirs = station.getLoggingPositions().destinationDirectionsAsSet();
		switch (dirs.size()) {
			case 0: return 0;
			case 1: return 1;
			case 2: return 2;
		}
		return 3;
	}
	
// TO STATION
	public TrafficMonitoringStation toStation() {
		// Reads this object's header.
		return toStation(header);
	}	
	public static TrafficMonitoringStation toStation(RawTrafficDataHeader header) {
		// Builds a new station with ID 0 from header labels, in the reverse direction to
		// applyStationLabels; any label that is missing leaves its station default in place.
		TrafficMonitoringStation result = new TrafficMonitoringStation(0);
		
		if (header.S.SI.getValue() != null)
			result.setClientID(header.S.SI.getValue());
		
		if (header.S.SG.point.isSet()) {
			result.setLatLng(
				header.S.SG.point.getLatitude(), 
				header.S.SG.point.getLongitude()
			);
		}
		result.setDescription(header.S.SL.getStationLabel(StationLabelElementField.description));
		result.setDefaultPrimaryRegion(header.S.SL.getStationLabel(StationLabelElementField.regionname));
		result.setCity(header.S.SL.getStationLabel(StationLabelElementField.urbanareaname));
		result.setMapRef(null, header.S.SL.getStationLabel(StationLabelElementField.mapref));

		result.setRoad(
			header.S.SL.getStationLabel(StationLabelElementField.pathname)
		);
		result.getRoutes().setPrimaryRouteNumber(
			header.S.SL.getStationLabel(StationLabelElementField.pathid)
		);
		result.setLoggerSiteId(header.S.SE.getStationRec(EquipmentStationElementField.counterid));
		
		double lrsDistMetric = 0;
		// A missing or non-numeric distance, or a failed unit lookup, is caught and leaves the
		// metric value at 0; for example, a path distance of "2.000" in native units is turned to
		// metric by the field's converter.
		try {
			double pathdist = Double.parseDouble(header.S.SL.getStationLabel(StationLabelElementField.pathdist));								
			UnitConverter uc = StationLabelElementField.pathdist.getUnitConverter(header.F.FU);
			lrsDistMetric = uc.toMetric(pathdist);
		} catch (Exception e) {
			
		}
		double lrsLengthMetric = 0;
		try {
			double pathlength = Double.parseDouble(header.S.SL.getStationLabel(StationLabelElementField.pathlength));								
			UnitConverter uc = StationLabelElementField.pathlength.getUnitConverter(header.F.FU);
			lrsLengthMetric = uc.toMetric(pathlength);
		} catch (Exception e) {
			
		}
		String lrsID = header.S.SL.getStationLabel(StationLabelElementField.pathlrs);
		// The LRS station is always set, even with a null ID, and with 0 when no distance was
		// read.
		result.setLRS_Station(lrsID, lrsDistMetric);
		// A segment is made only for a positive length, running from the distance to distance plus
		// length: 2.0 and 0.5 give 2.0 to 2.5.
		if (lrsLengthMetric > 0)
			result.setLRS_TrafficSegment(lrsDistMetric, lrsDistMetric + lrsLengthMetric);			
		
		String pathClass = header.S.SL.getStationLabel(StationLabelElementField.pathclass);
		// The road class is parsed with Integer.parseInt, so a non-numeric label throws out of
		// toStation.
		if (pathClass != null)
			result.setRoadClass(Integer.parseInt(pathClass));

		// The station is marked vehicle-by-vehicle only when the header records vehicle fields.
		if (header.VV.isRecording())
			result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);

		result.setVehicleClassifier(header.T.TC.getName());
		// The second argument is true only when the header names a classification system.
		result.setMethodOfTrafficVolumeClassCounting(2, header.T.TC.getName()!=null);
		
		// Gives per-channel speed limits in kph from the station labels in the header's units.
		SpeedLimit SL = new SpeedLimit(header.S, header.F.FU);
		for (ChannelData ch : header.getAllChannels()) {
			// A channel without a readable location ID is added with ID 0.
			int locid = getLocID(ch);
			LoggingPosition lp = result.addPosition(
				locid, 
				ch.getChannelID(), 
				ch.to1.lane.getCode(), 
				ch.from.getDir().getCode(),
				ch.to1.getDir().getCode()
			);			
			lp.setDescription(header.S.SL.getChannelLabel(ch.getChannelID(), StationLabelElementField.description));
			lp.setMainFrontRamp(computePurpose(ch));
			lp.setSpeed(SL.getSpeedLimitKph(ch.getChannelID()));
			// Crossing positions lose their origin direction, and lane -1 becomes 0.
			if (lp.getMFR() == LanePurpose.cross) {
				lp.setDirectionFrom(0);
				if (lp.getLaneAsInt()==-1) 
					lp.setLane(0);				
			}
		}
		return result;
	}
	static public LanePurpose computePurpose(ChannelData ch) {
		// The order of checks matters: an undefined destination lane type gives mainlane even when
		// the origin side is a crossing; a crossing on either side then gives cross; a defined
		// destination direction equal to the origin direction gives uturn, for example north to
		// north.
		if (ch.to1.laneType==ChannelLaneUsageType.undefined) {
			return LanePurpose.mainlane;
		}
		if (ch.to1.laneType==ChannelLaneUsageType.crossing || ch.from.laneType==ChannelLaneUsageType.crossing) {
			return LanePurpose.cross;
		}
		if ((ch.to1.getDir() == ch.from.getDir()) && (ch.to1.getDir()!=ChannelDirEnum.undefined)) {
			return LanePurpose.uturn;
		}
		return LanePurpose.mainlane;
	}
	
// add HTR/HTRS of tallies
	public void addHTR(Collection<HourlyTallyRecord> htrs) throws Exception {
		// Adds each record with no classifier, so bike and pedestrian counts are left out.
		addHTR(htrs, null);
	}
	public void addHTR(Collection<HourlyTallyRecord> htrs, VehicleClassifier classifier) throws Exception {
		for(HourlyTallyRecord htr : htrs) {
			addHTR(htr, classifier);
		}
	}
	private void ensureDirectionsAreInHeader(HourlyTallyRecord htr) {
		Iterator<HourlyTallyRecord.HourlyChannelTally> it = htr.getHourlyChannelTallies();
		while(it.hasNext()) {
			HourlyTallyRecord.HourlyChannelTally chTally = it.next();
			WimnetTally summary = chTally.getHourlySummary();
			if (summary.getChannel()>0) {
			}			
		}
	}
	public void addHTR(HourlyTallyRecord htr, VehicleClassifier classifier) throws Exception {
		addHTR(htr, classifier, false);		
	}
	public void addHTR(HourlyTallyRecord htr, VehicleClassifier classifier, boolean stripSubPeriodsWithNoData) throws Exception {
		// Each hourly record is turned into a temporary list of tallies, and each one is passed to
		// the base class.
		ensureDirectionsAreInHeader(htr);
		
		ArrayList<VehicleTallyRec> _tallies = new ArrayList<VehicleTallyRec>();
		convertTallies(htr, _tallies, classifier, stripSubPeriodsWithNoData);
		for(VehicleTallyRec r : _tallies) {
			super.addTally(r);
		}	
		
		// One hour in milliseconds; a record starting at 08:00 makes the end time at least 09:00,
		// and an end time already later is kept.
		long nextTime = htr.getTime() + 60 * 60 * 1000;
		if (header.S.SR.getEndTime() < nextTime) {
			 header.S.SR.setEndTime(nextTime);
		}
	}

// add vehicles
	public int addVehicles(Iterable<Vehicle> vehicles) {
		// Counts only the vehicles that addObservation accepts.
		int result = 0;
		for (Vehicle v : vehicles) {
			if (addVehicle(v)) {
				result++;
			}
		}
		return result;
	}
	public boolean addVehicle(Vehicle veh) {
		// Axles are included, groups are not, and QC comes from the vehicle's tag.
		return addObservation(convertVehicle(veh, true, false, SetQCFromEnum.tag));
	}

	public static boolean hasTemperature(Vehicle veh) {
		// A reading counts as present when it is nonzero and below 100, so a reading of exactly 0
		// counts as absent.
		if (veh.getTemperatureAir()!=0 && veh.getTemperatureAir()<100) return true;
		if (veh.getTemperatureSurface()!=0 && veh.getTemperatureSurface()<100) return true;
		return false;
	}
	/**
	 * Ways of filling the record's QC value from a vehicle.
	 */
	public static enum SetQCFromEnum {
		tag {
			@Override
			public void set(Vehicle from, VehicleRec target) {
				target.otherClassifications.qc = from.getTransmetrictag();
			}
		},
		vendorstatus {
			@Override
			public void set(Vehicle from, VehicleRec target) {
				target.otherClassifications.qc = from.getVendorstatus();
			}
		},
		resetzero {
			@Override
			public void set(Vehicle from, VehicleRec target) {
				target.otherClassifications.qc = 0;
			}
		}
		;
		// set the QC from the vehicle to the QC on the VR
		public abstract void set(Vehicle from, VehicleRec target);
		public static SetQCFromEnum from(boolean value) {
			// true picks tag and false picks vendorstatus; resetzero is never returned here.
			return value ? tag : vendorstatus;
		}
	}

	public static VehicleRec convertVehicle(Vehicle veh, boolean canAddAxles, boolean canAddGroups, SetQCFromEnum setQCFromTag_or_VendorStatus) {
		// Builds an observation from a vehicle, multiplying masses by 1000 into the kg fields
		// (12.5 gives 12500); axles and groups are added only when the flags allow.
		VehicleRec result = VehicleRec.createNoTZ(
			veh.getChannel(),
			veh.getTime()
		);
		result.id = veh.getId();
		result.setLicensePlate(null, veh.getLicensePlate());
		result.massKg = veh.getMass() * 1000; 
		result.massLegalKg = veh.getLegalMass() * 1000;
		result.massTareKg = veh.getTareMass() * 1000;

		result.speedKph = veh.getSpeed();

		if (hasTemperature(veh)) {
			// Each temperature passes the same test again, so air and surface are set separately
			// when only one is present.
			if (veh.getTemperatureAir()!=0 && veh.getTemperatureAir()<100){
				result.getTemperature().air.set(veh.getTemperatureAir());
			}
			if (veh.getTemperatureSurface()!=0 && veh.getTemperatureSurface()<100) {
				result.getTemperature().surface.set(veh.getTemperatureSurface());
			}
		}
		result.setTCValue(veh.getVehicleClass());
		result.otherClassifications.vclassLength = veh.getVehicleClass2();

		result.wheelbaseMeters = veh.wheelBase();
		double ohang = veh.getOverhang();
		// An overhang of zero or less leaves the rear overhang unset.
		if (ohang > 0)
			result.overhangRearMeters = ohang;
		result.lengthMeters = veh.getLength();

		result.naxles = veh.numberOfAxles();
		result.ngroups = veh.numberOfGroups();
		
		// A null strategy leaves QC at whatever the new record holds.
		if (setQCFromTag_or_VendorStatus!=null) {
			setQCFromTag_or_VendorStatus.set(veh, result);
		}
		result.esal = veh.getESA();
		// Without axles the method returns here, so groups are skipped as well.
		if (!canAddAxles)
			return result;
		
		for (int i=0; i<veh.numberOfAxles(); i++) {
			AxleRec axle = result.addAxle();
			// A summary vehicle still gets one empty axle record per axle, so the axle list length
			// matches the axle count.
			if (veh instanceof VehicleSummary) continue;

			axle.aspaceMeters = veh.getAxle(i).getSpacing();
			axle.amassKg = veh.getAxle(i).getMass() * 1000;
			// Load distribution is stored as a rounded percentage: 0.523 gives 52.
			axle.alrb = (int)Math.rint(100 * veh.getAxle(i).getLoadDistribution());
		}

		// Groups need per-axle data, so summaries and callers that turn groups off stop here.
		if (!canAddGroups || veh instanceof VehicleSummary)
			return result;

		// Any exception while building groups is caught, keeping whatever groups and types were
		// set before it.
		try {
		    result.setGroups(veh.axlesInGroups());
		    
		    for (int g=0; g<veh.numberOfGroups(); g++) {
		    	AxleGroupRec group = result.axleGroups.get(g);
		    	group.setAxleGroupType(veh.getGroup(g).getAxleGroupType());
		    }
		} catch (Exception e) {
			
		}

		return result;
	}
	public static Vehicle convertVehicle(VehicleRec veh, RawTrafficDataStation S) {
		// Observations with axle records give a full vehicle with spacing, mass in thousands (6000
		// kg gives 6.0) and load share as a fraction (52 gives 0.52); without axle records a
		// summary keeps only the axle count.
		Vehicle result=null;
		if (veh.axles.size() >  0)
		{
			result = new Vehicle(veh.axles.size());
			for (int i=0; i<veh.axles.size(); i++) {
				AxleRec axl = veh.axles.get(i);
				result.getAxle(i).setSpacing(axl.aspaceMeters);
				result.getAxle(i).setMassDist(axl.amassKg / 1000.0, axl.alrb / 100.0 );				
			}
		} else {
			VehicleSummary s = new VehicleSummary();
			s.setNumberOfAxles(veh.naxles);
			result = s;
		}			
		result.setWheelbase(veh.wheelbaseMeters);
		
		result.setTime(veh.getTime());
		result.setId(veh.id);
		result.setChannel(veh.channelID);
		result.setGrossMass(veh.massKg / 1000.0);
		result.setSpeed(veh.getSpeedKph());
		result.setLength(veh.lengthMeters);
		convertOtherClassifications(veh.otherClassifications, result);
		// The station is optional; lane and destination direction are copied only when the channel
		// is found and each value is defined.
		if (S != null) {
			ChannelData ch = S.getChannel(veh.channelID);
			if (ch!=null) {
				if (ch.to1.lane!=ChannelLaneData.undefined)
					result.setLane(ch.to1.lane.getCode());
				if (ch.to1.getDir() != ChannelDirEnum.undefined)
					result.setDirTo(ch.to1.getDir().getCode());
			}
		}
		return result;
	}

	private static void convertOtherClassifications(WKObservationClassifications from, Vehicle to) {
		// Only the first entry of the vehicle type classifications becomes the vehicle class.
		to.setVehicleClass(from.vclassType[0]);
		to.setVendorstatus(from.qc);
		to.setVehicleClass2(from.vclassLength);
	}

	private void convertTallies(HourlyTallyRecord record, List<VehicleTallyRec> result, VehicleClassifier classifier, boolean stripSubPeriodsWithNoData) throws Exception {
		// this assuming that all subPeriods are present, not just subPeriods with data
		if (header.T.periodsPerHour() == 1) {
			Iterator<HourlyTallyRecord.HourlyChannelTally> it = record.getHourlyChannelTallies();
			while (it.hasNext()) {
				HourlyTallyRecord.HourlyChannelTally chTally = it.next();
				VehicleTallyRec tally = toTally(chTally.getHourlySummary(), classifier);
				result.add(tally);
			}
		}
		else {
			// how many subperiods to write to the file
			// optionally drop the trailing subperiods that have no data
			final int subPeriodsToWrite = stripSubPeriodsWithNoData ? getSubPeriodsToWrite(record) : record.numberOfSubPeriods();
			// do sub periods
			Iterator<HourlyTallyRecord.HourlyChannelTally> it = record.getHourlyChannelTallies();
			while (it.hasNext()) {
				HourlyTallyRecord.HourlyChannelTally chTally = it.next();
				for (int period = 0; period < subPeriodsToWrite; period++) {
					WimnetTally wnsub = chTally.getSubperiod(period);
					VehicleTallyRec subTally = toTally(wnsub, classifier);
					result.add(subTally);
				}
			}
		}
	}
	private int getSubPeriodsToWrite(HourlyTallyRecord record) {
		// Returns the index of the last sub-period with a nonzero count, plus one: counts 3,0,5,0
		// give 3; if every count is 0, all sub-periods are kept.
		for (int i = record.numberOfSubPeriods() - 1; i >= 0; i--) {
			if (record.getVehCount(i) != 0)
				return i+1;
		}
		return record.numberOfSubPeriods();
	}
	
	public VehicleTallyRec toTally(WimnetTally summary, VehicleClassifier classifier) throws Exception {
		return convertTally(summary, classifier, header);
	}
	public static VehicleTallyRec convertTally(WimnetTally summary, VehicleClassifier classifier, RawTrafficDataHeader h) throws Exception {
		// The tally is made by the header's tally settings for this channel, sub-period and time;
		// every step converts through the header's units.
		VehicleTallyRec tally = h.T.create(
			summary.getChannel(), 
			summary.getSubperiod(),
			summary.getTime()
		);
		// Motorized and axle counts are always written, and bike and pedestrian counts only when a
		// classifier is given to split them.
		TrafficMonitoringTallyFieldNamespace.motorized.set(summary.getVehCount(), h.F.FU, tally);
		if (classifier != null) {
			int[] bikes_and_peds = summary.getBikePedCount(classifier);
			TrafficMonitoringTallyFieldNamespace.bike.set(bikes_and_peds[0], h.F.FU, tally);
			TrafficMonitoringTallyFieldNamespace.peds.set(bikes_and_peds[1], h.F.FU, tally);
		}
		
		TrafficMonitoringTallyFieldNamespace.axles.set(summary.getAxleCount(), h.F.FU, tally);

		double avgSpeed = summary.getAvgSpeed();
		// An average speed of 0 counts as no speed, so the field is not added and the header does
		// not start recording speed.
		if (avgSpeed!=0) {
			TrafficMonitoringTallyFieldNamespace.speeda.set(avgSpeed, h.F.FU, tally);
			// Adding the field to the header marks that tallies carry it, and convert reads only
			// the fields the header lists.
			h.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		}
		
		// The percentage becomes a fraction: 45 gives 0.45.
		TrafficMonitoringTallyFieldNamespace.occupancy.set(summary.getAvgOccupancyPct() / 100.0, h.F.FU, tally);
		
		// A missing temperature returns this marker, so the field is neither set nor added to the
		// header.
		double NO_TEMPERATURE = -999;
		double tempair = summary.getProperty(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE.getId(), NO_TEMPERATURE);			
		if (tempair != NO_TEMPERATURE) {
			TrafficMonitoringTallyFieldNamespace.tempair.set(tempair, h.F.FU, tally);
			h.T.TF.addField(TrafficMonitoringTallyFieldNamespace.tempair);
		}			
		double tempsurf = summary.getProperty(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE_SURFACE.getId(), NO_TEMPERATURE);			
		if (tempsurf != NO_TEMPERATURE) {
			TrafficMonitoringTallyFieldNamespace.tempsurf.set(tempsurf, h.F.FU, tally);
			h.T.TF.addField(TrafficMonitoringTallyFieldNamespace.tempsurf);
		}			

		// vehicle type
		int[] rcc = summary.getRawClassCounts();
		// Class counts keep their index order, from class 0 upwards.
		for (int cl=0; cl<rcc.length; cl++) {
			tally.addVehType(cl, rcc[cl]);
		}
		
		if (summary.hasSpeedBins()) {
			// Any exception while reading speed bins is caught; bins added before it stay on the
			// tally.
			try {
				int numSpeed = summary.getSpeeds().numberOfBins();
				if (numSpeed > 0) {
					HourlyTallyRecord.HourlySpeedTallyRecord speeds = summary.getSpeeds();				
					int[] rsc = new int[numSpeed];
					for (int s=0; s<numSpeed; s++) {
						rsc[s] = speeds.getCount(s);
						tally.addVehSpeed(s, rsc[s]);
					}
				}
			} catch (Exception e) {
	
			}
		}
		
		if (summary.hasLengthTallies()) {
			// Each length bin is copied by index into the tally.
			int numLengthBins = summary.getLengthTallies().getNumberOfBins();
			int[] rsc = new int[numLengthBins];
			for (int lenBin = 0; lenBin < numLengthBins; lenBin++) {
				rsc[lenBin] = summary.getLengthTallies().getCount(lenBin);
				tally.addVehLength(lenBin, rsc[lenBin]);
			}
		}
		
		return tally;
	}
	
	public boolean isAxlesOnly() {
		// True only when the header records axle counts but not motorized counts.
		boolean hasAxles = 
			header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.axles);
		boolean hasMotorized = 
			header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.motorized);
		return hasAxles && !hasMotorized;
	}
	public void add2DirDailyTallies(int y, int m, int d, Integer[] positive24, Integer[] negative24) throws Exception {
		// Builds 24 hourly records for the given day, with channel index 0 for the positive
		// direction and index 1 for the negative; a null hour leaves that count unset.
		TimeUtils.DateTimeElements date = new TimeUtils.DateTimeElements();
		date.year = y;
		date.month = m;
		date.day = d;
		for (int hour=0; hour<24; hour++) {
			date.hour = hour;
			// The time is worked out again for each hour, because only the hour field changes
			// between passes.
			date.reCompute();
			HourlyTallyRecord htr = new HourlyTallyRecord(date.getTimeInMillis(), 0, 1);
			if (positive24[hour]!=null)
				htr.getHourlyChannelTally(0).getHourlySummary().setVehCount(positive24[hour]);
			if (negative24[hour]!=null)
				htr.getHourlyChannelTally(1).getHourlySummary().setVehCount(negative24[hour]);
			// Each hour goes through addHTR, so the end time moves forward to one hour past the
			// last hour added.
			this.addHTR(htr, null);
		}
	}

	public void convert(List<HourlyTallyRecord> result) {
		// Length bins stay as length tallies and are not loaded as a classification.
		convert(result, false);
	}
	public void convert(List<HourlyTallyRecord> result, boolean loadLengthAsClass) {
		// Lists the header channel IDs present between the lowest and the highest, so gaps are
		// skipped: channels 1, 2 and 4 give [1, 2, 4].
		List<Integer> CHANNELS = new ArrayList<Integer>();
		int[] minMaxChannels = header.S.getMinMaxChannelID();
		for (int ch=minMaxChannels[0]; ch <= minMaxChannels[1]; ch++) {
			if (header.S.hasChannel(ch)) {
				CHANNELS.add(ch);
			}
		}
		final int[] MIN_MAX_CHANNELS = new int[CHANNELS.size()];
		for (int i=0; i<MIN_MAX_CHANNELS.length; i++) {
			MIN_MAX_CHANNELS[i] = CHANNELS.get(i);
		}
		
		double[] allSpeedBinsKph = null;
		// Upper edges of the speed bins, used when speed counts are loaded into each record.
		if (header.T.TS.isRecording()) {
			allSpeedBinsKph = new double[header.T.TS.getMaximumBin()];
			for (int i=0; i<allSpeedBinsKph.length; i++)
				allSpeedBinsKph[i] = header.T.TS.getBinUpper(i);
		}
		// Tallies are grouped into one hourly record per distinct tally time.
		HashMap<Long, HourlyTallyRecord> _tallies = new HashMap<Long, HourlyTallyRecord>();
		/** register all tallies  */
		for (VehicleTallyRec tally : tallies()) {
			HourlyTallyRecord htr = _tallies.get(tally.getTime());
			if (htr == null) {
				// Each record covers every listed channel; the last argument is 60 divided by
				// periods per hour, so 4 periods give 15.
				htr = new HourlyTallyRecord(tally.getTime(), MIN_MAX_CHANNELS, 60 / header.T.periodsPerHour());
				// set labels					
				for (int i=0; i<MIN_MAX_CHANNELS.length; i++) {
					int channelId = MIN_MAX_CHANNELS[i];
					ChannelData headerChannel = header.getChannel(channelId);
					// Direction, purpose and lane come from each header channel when the record is
					// first made; every listed channel exists, so the lookup finds it.
					htr.getHourlyChannelTally(channelId).
					setDirection(
						headerChannel.to1.getDir().getCode(), 
						headerChannel.from.getDir().getCode(),
						computePurpose(headerChannel)
					);
					htr.getHourlyChannelTally(channelId).setLane(
						headerChannel.to1.lane.getCode()					
					);
				}
				_tallies.put(tally.getTime(), htr);
			}
			ChannelData headerChannel = header.getChannel(tally.channelID);
			// A tally on a channel that is not in the header is skipped.
			if (headerChannel != null) {
				HourlyTallyRecord.HourlyChannelTally hct =
					htr.getHourlyChannelTally(headerChannel.getChannelID());
				if (hct != null) {
					WimnetTally summary = hct.getHourlySummary();
					WimnetTally subPeriod = null;
					// Sub-period numbers start at 1, so subtracting 1 gives the index; full-hour
					// tallies update only the hourly summary.
					if (hct.numberOfSubPeriods() > 0 && ! tally.isFullHour())
						subPeriod = hct.getSubperiod(tally.getHourlySubPeriod() - 1);
					
					if (super.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.motorized)) {
						// The summary adds counts across tallies, while a sub-period takes the
						// tally's value as it is.
						int vehCount = TrafficMonitoringTallyFieldNamespace.motorized.get(tally, header.F.FU).intValue();
						summary.addVehCount(vehCount);
						if (subPeriod != null)
							subPeriod.setVehCount(vehCount);
					}
					if (super.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.speeda)) {
						// Speeds are read without the header units, so they come as stored, in kph.
						double speedKph = TrafficMonitoringTallyFieldNamespace.speeda.get(tally, null).doubleValue();						
						double existingAvgSpeed = summary.getAvgSpeed();
						if (existingAvgSpeed == 0) {
							summary.setAvgSpeed(speedKph);
						} else {
							// This weights by the earlier vehicle count. Example: an average of 50
							// over 10 vehicles plus 60 over 10 gives 55. The count was already
							// added above, so the summary count already includes this tally.
							int vehCount = TrafficMonitoringTallyFieldNamespace.motorized.get(tally, header.F.FU).intValue();
							int sumVehs = summary.getVehCount();
							double sumSpeedKph = existingAvgSpeed * (sumVehs - vehCount) + (speedKph * vehCount);							
							summary.setAvgSpeed(sumSpeedKph / sumVehs);
						}
						if (subPeriod != null)
							subPeriod.setAvgSpeed(speedKph);
					}
					if (super.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.occupancy)) {
						// The fraction becomes milliseconds of the hour and is added to the
						// summary's total, then turned back into a percentage over the summary's
						// length: 0.25 on a 60-minute summary with nothing before gives 25.
						double occupancyFrac = TrafficMonitoringTallyFieldNamespace.occupancy.get(tally, header.F.FU).doubleValue();						
						double totalOccupancyMSec = summary.getOccupancyMSecs()
						+ (occupancyFrac * TimeUtils.MSEC_IN_HOUR);
						summary.setAvgOccupancyPct(100 * totalOccupancyMSec
										/ (summary.getDurationMins() * TimeUtils.MSEC_IN_MINUTE)
								);
						if (subPeriod != null)
							subPeriod.setAvgOccupancyPct(occupancyFrac * 100);
					}

					if (super.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.axles)) {
						int axleCount = TrafficMonitoringTallyFieldNamespace.axles.get(tally, header.F.FU).intValue();						
						summary.addAxleCount(axleCount);
						if (subPeriod != null)
							subPeriod.setAxleCount(axleCount);
					}
			
					if (super.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.tempair)) {
						Number tempair = TrafficMonitoringTallyFieldNamespace.tempair.get(tally, header.F.FU);
						if (tempair != null) {
							// Temperatures are stored cut down to whole numbers.
							summary.setProperty(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE.getId(), tempair.intValue());
							if (subPeriod != null) 
								subPeriod.setProperty(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE.getId(), tempair.intValue());
						}
					}
					if (super.header.T.TF.contains(TrafficMonitoringTallyFieldNamespace.tempsurf)) {
						Number tempsurf = TrafficMonitoringTallyFieldNamespace.tempsurf.get(tally, header.F.FU);
						if (tempsurf != null) {
							summary.setProperty(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE_SURFACE.getId(), tempsurf.intValue());
							if (subPeriod != null)
								subPeriod.setProperty(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE_SURFACE.getId(), tempsurf.intValue());
						}
					}
					// VehType Class Counts
					if (header.T.TC.isRecording()) {
						// Class counts are loaded only when their total is positive, so an
						// all-zero tally leaves them as they were.
						int totalCountOfClasses = sum(tally.countsVehType.asInt());
						if (totalCountOfClasses>0) {
							summary.addVehClassCounts(tally.countsVehType.asInt(), 0);
							if (subPeriod!=null)
								subPeriod.setVehClassCounts(tally.countsVehType.asInt(), 0);
						}
					}
					// Speed bin counts
					if (header.T.TS.isRecording()) {
						// Speed counts are loaded against the bin upper edges built above.
						summary.addSpeedProperties(allSpeedBinsKph, tally.countsSpeed);
						if (subPeriod != null)
							subPeriod.setSpeedProperties(allSpeedBinsKph, tally.countsSpeed);
					}
					if (header.T.TL.isRecording()) {
						// With loadLengthAsClass, length bins go into classification index 1; the
						// hourly summary adds them and a sub-period takes them as they are.
						if (loadLengthAsClass) {
							summary.addVehClassCounts(tally.countsLength, 1);							
						} else {
							summary.getLengthTallies().addProperties(tally.countsLength);
						}
						if (subPeriod != null) {
							if (loadLengthAsClass) {
								subPeriod.setVehClassCounts(tally.countsLength,1);							
							} else {
								subPeriod.getLengthTallies().addProperties(tally.countsLength);			
							}
						}
					}					
				}
			}
		}
		List<HourlyTallyRecord> allData = new ArrayList<HourlyTallyRecord>();
		allData.addAll(_tallies.values());
		// Records are sorted by their own natural order and appended to the caller's list, which
		// is not cleared first.
		Collections.sort(allData);
		result.addAll(allData);				
	}
	private int sum(int[] data) {
		// Adds up every entry; an empty array gives 0.
		int result = 0;
		for (int d : data) result += d;
		return result;
	}
	public VehicleFilter createAdapterFilter(boolean autoAddChannels){
		// The filter is bound to this object, and the channel flag is passed on to it.
		return new WellalinPRNDataVehicleFilter(this, autoAddChannels);
	}
}
