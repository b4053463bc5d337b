package com.caldelin.wim.fhwa;

import static com.caldelin.wim.fhwa.StationRecordFieldEnum.*;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;

/** allows us to easily 'navigate' to a station, an interface that returns information for station specific data **/
public class TMGSiteNavigator {
	private final TrafficMonitoringStation site;

	public TMGSiteNavigator() {
		this(new TrafficMonitoringStation(0));
	}

	public TMGSiteNavigator(TrafficMonitoringStation value) {
		site = value;
	}

	public TMGSiteNavigator(StationRecord stationRec) {
		this(new TrafficMonitoringStation(0));
		setStationProperties(stationRec);
		addStation(stationRec);

	}

	/**
	 * Only the first record sets site wide properties; every record, the first included, is added
	 * as a lane. An empty array gives a site with no ID and no lanes.
	 */
	public TMGSiteNavigator(StationRecord[] stationRec) {
		this(new TrafficMonitoringStation(0));
		if (stationRec.length > 0)
			setStationProperties(stationRec[0]);
		for (int i = 0; i < stationRec.length; i++) {
			addStation(stationRec[i]);
		}
	}

	/**
	 * Each field is copied on its own so one bad or missing value does not stop the rest; failed
	 * fields keep the site's defaults.
	 */
	private void setStationProperties(StationRecord rec) {
		setStationId(rec.toStationID(false));

		// These are the properties that are common for all stations on a site
		try {
			FIPS_State_Code.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Functional_Classification_Code.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Sample_Type_for_TMAS.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Method_of_Traffic_Volume_Counting.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Sample_Type_for_Vehicle_Classification.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Method_of_Vehicle_Classification.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Algorithm_for_Vehicle_Classification.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Classification_System_for_Vehicle_Classification.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Sample_Type_for_Truck_Weight.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Method_of_Truck_Weighing.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Calibration_of_Weighing_System.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Method_of_Data_Retrieval.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Type_of_Sensor.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Second_Type_of_Sensor.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Primary_Purpose.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			LRS_Identification.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			LRS_Location_Point.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Latitude.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Longitude.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			LTPP_Site_Identification.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Previous_Station_ID.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Year_Station_Established.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Year_Station_Discontinued.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			FIPS_County_Code.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			HPMS_Sample_Type.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			HPMS_Sample_Identifier.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			National_Highway_System.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Posted_Route_Signing.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Posted_Signed_Route_Number.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Concurrent_Route_Signing.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Concurrent_Signed_Route_Number.set2001Value(rec, site);
		} catch (Exception e) {
		}
		try {
			Station_Location.set2001Value(rec, site);
		} catch (Exception e) {
		}

	}

	public void addStation(StationRecord rec) {
		// Stays -1 when the direction code has no compass entry; the exception is swallowed so the
		// lane is still added.
		int dirFrom = -1;
		int dirTo = rec.getDirection_of_Travel_Code();
		try {
			dirFrom = Compass.fromCode(rec.getDirection_of_Travel_Code()).getOppositeDirection();
		} catch (Exception e) {
		}

		// Each new position takes the current count as its id and count + 1 as its second value,
		// so ids run 0, 1, 2 in the order stations are added.
		LoggingPosition pos = site.addPosition(site.getLoggingPositions().size(), site.getLoggingPositions().size() + 1,
				rec.getLane_of_Travel(), dirFrom, dirTo);
		pos.setClientID(rec.getStationCode());
	}

	public TrafficMonitoringStation getSite() {
		return site;
	}

	/**
	 * Convienience method to return the stateCode property
	 * 
	 * @return
	 */
	public int getFIPSStateCode() {
		// A missing or non-numeric state gives 0.
		try {
			return Integer.parseInt(site.getState());
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Convienience method to return the stateCode property
	 * 
	 * @return
	 */
	public String getFIPSStateCodeAsString() {
		int state = getFIPSStateCode();
		// Two digits for 0 to 9, e.g. 6 gives "06".
		return state < 10 ? "0" + state : Integer.toString(state);
	}

	public void assignStationCodes(FHWACardRecord rec) {
		assignStationCodes(rec, true);
	}

	private final CachedLastStationCodeInfo lastStationCode = new CachedLastStationCodeInfo();

	public void assignStationCodes(FHWACardRecord rec, boolean includeLaneOfTravel) {
		// PERFORMANCE: cache all these calculated values between calls
		if (!lastStationCode.valid || lastStationCode.locid != rec.getLocId()) {
			for (int stationindex = 0; stationindex < site.size(); stationindex++) {
				if (site.getPosition(stationindex).getId() == rec.getLocId()) {
					lastStationCode.locid = rec.getLocId();
					lastStationCode.valid = true;
					lastStationCode.stateCode = getFIPSStateCode();
					lastStationCode.stationID = get2001StationID();
					lastStationCode.funcClass = getFunctionalClassification();
					if (includeLaneOfTravel) {
						// With includeLaneOfTravel false the cached lane is left as it was, so a
						// later call with true for the same locid reuses a stale lane.
						lastStationCode.laneOfTravel = getLaneOfTravel(stationindex);
					}
					lastStationCode.dirOfTravel = getDirectionOfTravelTo(stationindex);
					break;
				}
			}
		}
		// Also true when the scan found no match, so an unknown locid leaves rec unchanged.
		if (!lastStationCode.valid || lastStationCode.locid != rec.getLocId())
			// We can't assign station codes if we can't find the locid
			return;
		rec.setStateCode(lastStationCode.stateCode);
		rec.setStationId(lastStationCode.stationID);
		rec.setFunctionalClass(lastStationCode.funcClass);
		if (includeLaneOfTravel) {
			rec.setLane(lastStationCode.laneOfTravel);
		}
		rec.setDirection(lastStationCode.dirOfTravel);
	}

	private static class CachedLastStationCodeInfo {
		public boolean valid;
		public int locid;
		public int stateCode;
		public String stationID;
		public int funcClass;
		public int laneOfTravel;
		public int dirOfTravel;
	}

	private boolean useClientIdOrLoggerIdForStationId = true;

	private char padStationIDWith = '!';

	public void setStationIdPadChar(char c) {
		padStationIDWith = c;
	}

	public void setUseClientIdOrLoggerIdForStationId(boolean value) {
		useClientIdOrLoggerIdForStationId = value;
	}

	/**
	 * The station ID value, this returns a TMG formatted value
	 * 
	 * @return
	 */
	public String get2001StationID() {
		String id = useClientIdOrLoggerIdForStationId ? site.getClientID() : site.getLoggerSiteId();
		String result = site.get2001TMGProperty(TMG_Station_ID, id);
		// The '!' pad char means no pad char was set, so IDs are zero padded by default; setting
		// '!' itself is the same as never setting one.
		return toStationId(result.trim(), TMG_Station_ID.length2001, padStationIDWith != '!' ? padStationIDWith : '0');
	}

	/**
	 * Left pads or cuts siteid to exactly LEN chars, e.g. "123" with LEN 6 and '0' gives "000123";
	 * a longer ID keeps its first LEN chars, and a null ID becomes LEN pad chars.
	 */
	private String toStationId(String siteid, int LEN, char paddingChar) {
		if (siteid == null) {
			StringBuilder sid = new StringBuilder(LEN);
			for (int i = 0; i < LEN; i++)
				sid.append(paddingChar);
			return sid.toString();
		}

		int padding = LEN - siteid.length();
		if (padding < 1)
			return siteid.substring(0, LEN);
		StringBuilder sid = new StringBuilder();
		for (int i = 0; i < padding; i++)
			sid.append(paddingChar);
		sid.append(siteid);
		return sid.toString();
	}

	/**
	 * Sets the new station ID format, This doesn't change past values, its up
	 * to the user to remove those keys
	 */
	public void setStationId(String value) {
		site.set2001TMGProperty(TMG_Station_ID, value);
	}

	/**
	 * Gets the functional class code
	 * 
	 * @return
	 */
	public int getFunctionalClassification() {
		return site.getRoadClassAsInt();
	}

	public String getStationLocation() {
		String result = site.getPrimaryRegionName() + " " + site.getRoad();
		// Region and road are cut to 50 chars.
		if (result.length() > 50)
			return result.substring(0, 50);
		else
			return result;
	}

	public double[] getLatLng() {
		return site.getLatLng();
	}

	/**
	 * val must hold latitude then longitude in its first two slots.
	 */
	public void setLatLng(double[] val) {
		site.setLatLng(val[0], val[1]);
	}

	public int getNumberOfClassesInField16() {
		int code = site.get2001TMGProperty(Classification_System_for_Vehicle_Classification);
		Field_ClassificationSystemForVehicleClassification f = Field_ClassificationSystemForVehicleClassification
				.fromCode(code);
		return f != null ? f.getNumberOfClasses() : 0;
	}

	/**
	 * Returns the number of stations
	 * 
	 * @return
	 */
	public int getNumberOfStations() {
		return site.size();
	}

	private LoggingPosition getStation(int stationindex) {
		return site.getPosition(stationindex);
	}

	/**
	 * Throws for an unknown locid; the return 0 after the throw helper is only there for the
	 * compiler.
	 */
	public int getStationIndexFromLocId(int locid) throws Exception {
		for (int i = 0; i < site.size(); i++)
			if (site.getPosition(i).getId() == locid)
				return i;
		ThrowWimnetException.locationNotFound(locid);
		return 0;
	}

	/**
	 * Any failure, including no match for dirTo and lane, gives defaultLocid.
	 */
	public int getLocIdFromLaneDir(int lane, int dirTo, int defaultLocid) throws Exception {
		try {
			return site.getPositionFromDirTo(dirTo, lane).getId();
		} catch (Exception ex) {
			return defaultLocid;
		}
	}

	/**
	 * Returns true if this station has a weigh-in-motion sensor associated with
	 * it
	 * 
	 * @return
	 */
	public boolean isWIMSite() {
		return site.isWIMStation();
	}

	/**
	 * Returns true if this station has a vehicle classification sensor
	 * associated with it
	 * 
	 * @return
	 */
	public boolean isClassSite() {
		return site.isClassStation();
	}

	/**
	 * Returns true if this station has a volume sensor associated with it
	 * 
	 * @return
	 */
	public boolean isVolumeSite() {
		return site.isVolumeStation();
	}

	/**
	 * Returns true if this station has a speed sensor associated with it
	 * 
	 * @return
	 */
	public boolean isSpeedSite() {
		return site.isSpeedStation();
	}

	/**
	 * Field reads default to 1 when the position has no value.
	 */
	private int getStationField(int stationindex, int field) {
		return getStation(stationindex).getTMGProperty(field, 1);// default
																	// value is
																	// 1
	}

	public void setStationField(int stationindex, int field, int value) {
		getStation(stationindex).setTMGProperty(field, value);
	}

	public String getStationField(int stationindex, int field, String defaultValue) {
		return getStation(stationindex).getTMGProperty(field, defaultValue);
	}

	/**
	 * Returns the direction as defined by TMG
	 * 
	 * @param stationindex
	 * @return
	 */
	public int getDirectionOfTravelTo(int stationindex) {
		return getStationField(stationindex, Direction_of_Travel_Code.fieldID2001);
	}

	/**
	 * Returns the direction as defined by TMG
	 * 
	 * @param stationindex
	 * @return
	 */
	public int getDirectionOfTravelFrom(int stationindex) {
		// 104 is the field used for the from-direction of a position.
		return getStationField(stationindex, 104);
	}

	/**
	 * Returns intarray with the number of stations and class stations (de
	 * information only supports 1 class station per direction)
	 * 
	 * @param stationIndex
	 * @return
	 */
	public int[] getNumberOfLanesInDirection(int stationIndex) {
		// 0=volume (should also support truck classification speed)
		// 1=#num class stations (should also support truck classification
		// speed)
		// 2=#num WIM stations
		int[] result = new int[3];
		// Counts monitored positions going the same way as this one: [0] all lanes, [1] with
		// class, [2] with WIM. Positions whose direction cannot be read are skipped.
		int toDir = getDirectionOfTravelTo(stationIndex);
		for (int i = 0; i < getNumberOfStations(); i++) {
			LoggingPosition lp = getStation(i);
			if (lp.isMonitored()) {
				try {
					if (lp.getDirection().code() == toDir) {
						result[0]++;
						if (lp.hasClass())
							result[1]++;
						if (lp.hasWIM())
							result[2]++;
					}
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Returns the lane of travel as defined by TMG
	 * 
	 * @param stationindex
	 * @return
	 */
	public int getLaneOfTravel(int stationindex) {
		return getStationField(stationindex, StationRecordFieldEnum.Lane_of_Travel.fieldID2001);
	}

	public void setDirectionLane(int stationindex, int dir, int lane) {
		setStationField(stationindex, Direction_of_Travel_Code.fieldID2001, dir);
		setStationField(stationindex, StationRecordFieldEnum.Lane_of_Travel.fieldID2001, lane);
	}

	/**
	 * State codes under 10 get a leading space, not a zero, e.g. state 6 with ID "000123",
	 * direction 1, lane 2 gives " 60001231 2" with no separators.
	 */
	public String getStationCode(int stationindex) {
		StringBuilder result = new StringBuilder();
		if (getFIPSStateCode() < 10)
			result.append(' ');
		result.append(getFIPSStateCode());
		result.append(get2001StationID());
		result.append(getDirectionOfTravelTo(stationindex));
		result.append(getLaneOfTravel(stationindex));
		return result.toString();
	}

	public boolean hasStation(String stationcode) {
		for (int i = 0; i < getNumberOfStations(); i++)
			if (getStationCode(i).equals(stationcode))
				return true;
		return false;
	}

	/**
	 * Matches by the padded TMG station ID only, not by lanes.
	 */
	public boolean equals(StationRecord record) {
		return this.get2001StationID().equals(record.toStationID(false));
	}

	/**
	 * Returns this navigator when the record has the same station ID, or else a new one built from
	 * the record; callers must keep the returned object.
	 */
	public TMGSiteNavigator addStationOrCreateSite(StationRecord record) throws Exception {
		boolean sameSite = false;
		sameSite = this.equals(record);
		if (sameSite) {
			addStation(record);
			return this;
		} else {
			return new TMGSiteNavigator(record);
		}

	}

	/**
	 * Removes the non design lanes, but only when at least one design lane
	 * exists
	 * 
	 * @return the id of the last design lane, if there is no design lane this
	 *         will return -1
	 */
	public int removeNonLTPPDesignLanesFromStation() {
		int result = -1;
		ArrayList<Integer> nonDesignLocids = new ArrayList<>();
		for (int i = 0; i < site.size(); i++) {
			if (!site.getPosition(i).isDesignLane()) {
				nonDesignLocids.add(site.getPosition(i).getId());
			} else {
				result = site.getPosition(i).getId();
			}
		}
		// Removes nothing when every lane is non design, so a site is never left empty.
		if (nonDesignLocids.size() < site.size()) {
			for (int i = 0; i < nonDesignLocids.size(); i++)
				site.removePositionById(nonDesignLocids.get(i));
		}
		return result;
	}
}
