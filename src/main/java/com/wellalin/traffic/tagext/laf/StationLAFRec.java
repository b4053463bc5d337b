/*
 * Describes station listing columns. StationLAFRec is a flat record copied from a
 * TrafficMonitoringStation by fromStation. DisplayOptions holds one show flag per optional column.
 * FieldNameEnum names the columns and links most of them to a StationFieldEnum that supplies the
 * title and formatted value. A column name given as text is resolved through FieldNameEnum and
 * toggles the matching DisplayOptions flag.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;

public class StationLAFRec
{
	public static class DisplayOptions
	{
		/*
		 * Default values of each field
		 */
		public boolean showRoad=true,showLoggerID=false,showRouteId=false,showRouteAltId=false,showExitNum=false,showRoadClass=true,showPrimaryRegion=false,showCity=true,showDescription=true,showCommentForGroupEntry=true,showLTPP_Id=false,showTMG_Id=false,showLRS_Id=false,showLRS_DFO_Start=false,showLRS_DFO_End=false,showLRS_SectionLength=false,showLRS_SegmentId=false,showLRS_DFO=false,showDateArchive=false,showCamera=false,showNumlanes=false,showDataStorageCode=false,showStationIDFormat=false,showCoordinate=false,showGeoTag=false,showLinkChild=false;

		/**
		 * Assigns the value to every show flag declared above, for "all on" or "all off" presets.
		 */
		protected void setAll(boolean value)
		{
			showLoggerID = showRoad = showRouteId = showRouteAltId = showExitNum = showRoadClass = showPrimaryRegion = showCity = showDescription = showCommentForGroupEntry = showLTPP_Id = showTMG_Id = showLRS_Id = showLRS_DFO_Start = showLRS_DFO_End = showLRS_SectionLength = showLRS_SegmentId = showLRS_DFO = showDateArchive = showCamera = showNumlanes = showDataStorageCode = showStationIDFormat = showCoordinate = showGeoTag = showLinkChild = value;
		}
		
		/**
		 * The name must match a constant exactly, because valueOf is case-sensitive. "rfc" toggles
		 * showRoadClass, while "RFC", null or an unknown name returns false instead of throwing.
		 */
		public boolean set(String fieldName, boolean value)
		{
			try {
				FieldNameEnum fn = FieldNameEnum.fromID(fieldName);
				set(fn, value);
				return true;
			} catch (Exception ex) { return false; }
		}
		
		/**
		 * Constants without a case here, such as stationId, parentId, monitype, datecreated and
		 * the sis_ and sfs_ entries, fall to default and change nothing. showStationIDFormat has
		 * no constant, so it can only be changed through setAll or directly.
		 */
		public void set(FieldNameEnum f, boolean value)
		{
			switch (f) {
			case loggerId:		showLoggerID = value; break;
			case road:			showRoad = value; break;
			case routeid:		showRouteId = value; break;
			case routealtid:	showRouteAltId = value; break;
			case exitnum:		showExitNum = value; break;
			case rfc:			showRoadClass = value; break;
			case city:			showCity = value; break;
			case region:		showPrimaryRegion = value; break;
			case desc:			showDescription = value; break;
			case datearchive:	showDateArchive = value; break;
			case shownumlanes:	showNumlanes = value; break;
			case dsc:			showDataStorageCode = value; break;
			case cameraid:		showCamera = value; break;
			case coordinate:	showCoordinate = value; break;
			case showcomment:	showCommentForGroupEntry = value; break;
			case tmg_3:			showTMG_Id = value; break;
			case tmg_29:		showLTPP_Id = value; break;
			case tmg_25:		showLRS_Id = value; break;
			case tmg_26:		showLRS_DFO = value; break;
			case dfostart:		showLRS_DFO_Start = value; break;
			case dfoend:		showLRS_DFO_End = value; break;
			case lrssectionlen:	showLRS_SectionLength = value; break;
			case lrssegmentid:	showLRS_SegmentId = value; break;
			case showgeotag:	showGeoTag = value; break;
			case showlinkchild:	showLinkChild = value; break;
			default: break;
			}
		}
	}

	public static enum FieldNameEnum implements MessageLabel
	{
		stationId(StationFieldEnum.stationId), 
		loggerId(StationFieldEnum.loggerId),
		parentId(StationFieldEnum.parentId), 
		monitype(StationFieldEnum.monitype), 
		road(StationFieldEnum.road),
		routeid(StationFieldEnum.route), 
		routealtid(StationFieldEnum.routealt1), 
		exitnum(StationFieldEnum.exitNum), 
		rfc(StationFieldEnum.RFC), 
		city(StationFieldEnum.city), 
		region(StationFieldEnum.region), 
		desc(StationFieldEnum.description), 
		datearchive(StationFieldEnum.dateArchived), 
		datecreated(StationFieldEnum.dateCreated), 
		shownumlanes(StationFieldEnum.numLanes), 
		dsc(StationFieldEnum.dsc),
		cameraid(StationFieldEnum.cameraId),
		coordinate(StationFieldEnum.coordinate),
		/**
		 * Built from a message id instead of a StationFieldEnum, so it overrides getFormattedValue
		 * to read the group-entry comment directly.
		 */
		showcomment(330, false) 
		{
			public Object getFormattedValue(TrafficMonitoringStation station, UnitFormatter uf) {
				return station.getCommentForGroupEntry();
			}
		},
		tmg_3(StationFieldEnum.TMGID), 
		tmg_29(StationFieldEnum.LTPP),
		tmg_25(StationFieldEnum.LRSId), 
		tmg_26(StationFieldEnum.LRSDFO),
		dfostart(StationFieldEnum.LRS_SegmentDFOStart), 
		dfoend(StationFieldEnum.LRS_SegmentDFOEnd),
		lrssectionlen(StationFieldEnum.LRS_SegmentLength), 
		lrssegmentid(StationFieldEnum.LRS_SegmentID), 
		/**
		 * Has no station field; it overrides getFormattedValue to yield null, as does
		 * showlinkchild below.
		 */
		showgeotag(227, false)
		{
			public Object getFormattedValue(TrafficMonitoringStation station, UnitFormatter uf) { return null; }
		},
		showlinkchild(1823, false)
		{
			public Object getFormattedValue(TrafficMonitoringStation station, UnitFormatter uf) { return null; }
		},
		sis_1(StationFieldEnum.sis_1),
		sis_2(StationFieldEnum.sis_2),
		sis_3(StationFieldEnum.sis_3),
		sis_4(StationFieldEnum.sis_4),
		sis_5(StationFieldEnum.sis_5),
		sfs_1(StationFieldEnum.sfs_1);
		
		/**
		 * Null for the three constants built with the int constructor. The base getFormattedValue
		 * dereferences it, which is why those constants override it.
		 */
		public final StationFieldEnum stationField;
		public boolean numberOrText;
		private int headerTitleID;
		
		FieldNameEnum(StationFieldEnum sf) { 
			this.numberOrText = sf.numberOrText();
			this.headerTitleID = sf.getMessageID();
			this.stationField = sf;
		}
		FieldNameEnum(int titleID, boolean numberOrText) { 
			this.headerTitleID = titleID;
			this.numberOrText = numberOrText; 
			this.stationField = null;
		}
		
		/**
		 * Same as valueOf: case-sensitive, and an unknown name throws IllegalArgumentException.
		 */
		public static FieldNameEnum fromID(String value) { return valueOf(value); }
		
		public int getMessageID() {
			return this.headerTitleID;
		}

		/**
		 * @return message ID of the long label, falling back to the header title
		 */
		public int getLongLabelID() { return this.stationField != null ? stationField.getLongLabelID() : headerTitleID; }
		
		/**
		 * Delegates to the linked station field; valid only for constants built from a
		 * StationFieldEnum.
		 */
		public Object getFormattedValue(TrafficMonitoringStation station, UnitFormatter uf) { 
			return this.stationField.getFormattedValue(station, uf);
		}
		
		/**
		 * Collects the linked station fields in declaration order, skipping showcomment,
		 * showgeotag and showlinkchild, whose stationField is null.
		 */
		public static StationFieldEnum[] asStationFieldEnums() {
			ArrayList<StationFieldEnum> fields = new ArrayList<StationFieldEnum>();
			for (FieldNameEnum f:values())
				if (f.stationField!=null)
					fields.add(f.stationField);
			StationFieldEnum[] result = new StationFieldEnum[fields.size()];
			fields.toArray(result);
			return result;
		}
	}
	
	public StationLAFRec() {}
	public boolean isVirtual;
	public int wellalinId;
	public String stationId, loggerID, region, road, route, routeAlt, exitNum, city, description, commentForGroupEntry;
	public int RFC, numLanes;
	public String classification, dsc, TMGID, LTPP, LRSId;
	public double LRS_SegmentDFOStart, LRS_SegmentDFOEnd;
	public String LRS_ClientSegmentId;
	public double LRSDFO;
	public boolean archived;
	public long archiveDate;
	public String cameraId;

	public String getRoadOrDescription() {
		// A road of length 0 or 1, such as "I", or a null road falls back to the description.
		if (road!=null && road.length()>1)
			return road;
		return description;
	}
	
	public double getLRS_SegmentLengthKm()
	{
		// Plain difference of the two DFO values; it is negative if the end precedes the start.
		return LRS_SegmentDFOEnd - LRS_SegmentDFOStart;
	}
	
	/**
	 * Returns the client identifier, which is null until fromStation has run.
	 */
	public String toString() { return stationId; }

	public void fromStation(TrafficMonitoringStation thesite)
	{
		wellalinId	= thesite.getId();
		stationId		= thesite.getClientID();
		loggerID		= thesite.getLoggerSiteId();
		road			= thesite.getRoad();
		route			= thesite.getPostedRouteNumber();
		exitNum			= thesite.getExitNumber();
		routeAlt		= thesite.getRoutes().getSecondaryRouteNumber();
		RFC				= thesite.getRoadClassAsInt();	
		region			= thesite.getPrimaryRegionName();
		city			= thesite.getCity();
		description		= thesite.getDescription();
		commentForGroupEntry = thesite.getCommentForGroupEntry();
		TMGID			= thesite.getTMGID();
		LTPP			= thesite.getLTPPId();
		LRSId			= thesite.getLRSId();
		LRS_SegmentDFOStart = thesite.getLRS_SegmentDFOStart();
		LRS_SegmentDFOEnd= thesite.getLRS_SegmentDFOEnd();
		LRSDFO			= thesite.getLRSDFO();
		LRS_ClientSegmentId = thesite.getLRS_ClientSegmentID();
		archiveDate		= thesite.getArchiveDate();
		cameraId		= thesite.getCameraId();
		
		// The lane count is taken from the station's size, and the data-storage code from its
		// datatype string.
		numLanes		= thesite.size();
		dsc				= thesite.toDatatypeString();
		classification  = thesite.getVehicleClassifier();
		archived 		= thesite.archived();
		isVirtual 		= thesite.isVirtual();
	}
	
}
