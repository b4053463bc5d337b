package com.wellalin.traffic.qa;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.HashSet;

public enum EnumStationQcChecks implements NameDescriptionInterface{
	/**
	 * Data points without lat-lng coordinates
	 */
	NO_LAT_LONG("nogps",true,"No GPS coordinate"){
		@Override
		public final boolean needsLocations(){
			return false;
		}
		
		@Override
		public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups){
			// A zero in either coordinate counts as missing, so a point exactly on the equator or
			// prime meridian is flagged.
			final double[] ll = site.getLatLng();
			return ll[0] == 0.0 || ll[1] == 0.0;
		}
	},
	/**
	 * Data point where road functional class isn't defined
	 */
	NO_RFC("norfc",true,"No road functional class"){
		@Override
		public final boolean needsLocations(){
			return false;
		}

		@Override
		public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups){
			return site.getRoadClassAsInt() == 0;
		}
	},
	/**
	 * Data point with a location missing its direction
	 */
	MISSING_DIR("nodir",true,"Missing directions",603){
		@Override
		public final boolean needsLocations(){
			return true;
		}

		@Override
		public boolean isInvalid(final TrafficMonitoringStation site, SiteGroupList requestedGroups){
			// One position without a direction is enough to flag the station; a station with no
			// positions passes.
			for (int i=0; i<site.size(); i++){
				if (site.getPosition(i).getDirectionTo() == null)
					return true;
			}
			return false;
		}
	},
	MISSING_LANE("nolane",false,"Missing lane",605){
		@Override
		public final boolean needsLocations(){
			return true;
		}

		@Override
		public boolean isInvalid(final TrafficMonitoringStation site, SiteGroupList requestedGroups) {
			for (int i=0; i<site.size(); i++){
				if (site.getPosition(i).getLane() == null)
					return true;
			}
			return false;
		}
	},
	DUPLICATE_LANE("duplane",true,"Duplicate lanes",607){
		@Override
		public final boolean needsLocations(){
			return true;
		}

		@Override
		public boolean isInvalid(final TrafficMonitoringStation site, SiteGroupList requestedGroups){
			final HashSet<String> ts = new HashSet<String>();
			for (int i=0; i<site.size(); i++){
				// Direction and lane join into one key; a null lane becomes the text "null", so
				// two null lanes in one direction count as duplicates.
				String dirlane = site.getPosition(i).getDirection(true)+"_"+site.getPosition(i).getLane();
				if (ts.contains(dirlane))
					return true;
				ts.add(dirlane);
			}
			return false;
		}
	},
	/**
	 * Non virtual station with duplicate channels
	 */
	DUPLICATE_CHANNEL("dupch",false,"Duplicate channel",602){
		@Override
		public final boolean needsLocations(){
			return true;
		}

		@Override
		public boolean isInvalid(final TrafficMonitoringStation site, SiteGroupList requestedGroups) {
			// Virtual stations are exempt, as channels may repeat there.
			if (site.isVirtual())
				return false;
			final HashSet<Integer> result = new HashSet<Integer>();
			for (int i=0; i< site.size(); i++){
				Integer nextChannel = site.getPosition(i).getChannel();
				if (result.contains(nextChannel))
					return true;
				result.add(nextChannel);
			}
			return false;
		}
	},
	INVALID_SPEED("wrongsp",false,"Invalid speed limit",604){
		@Override
		public final boolean needsLocations(){
			return true;
		}
		
		@Override
		public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups) {
			for (int i=0; i< site.size(); i++){
				// A speed limit of 5.0 or less at any position is invalid.
				if (site.getPosition(i).getSpeed() <= 5.0)
					return true;
			}
			return false;
		}
	},
	INVALID_ROUTE("wrongrte",true,"Invalid route"){
		@Override
		public final boolean needsLocations(){
			return false;
		}
		
		@Override
		public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups) {
			return site.getPostedRouteNumber() == null;
		}
	},
	HAS_LRS_NO_SECLEN("lrsnoslen", true, "LRS ID and no section length"){
		@Override
		public final boolean needsLocations(){
			return false;
		}
		
		@Override
		public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups){
			return site.getLRSId() != null && site.getLRS_SegmentLengthKm() == 0.0;
		}
	},
	HAS_LRS_NO_ROUTE("lrsnorte", true, "LRS ID and no route"){
		@Override
		public final boolean needsLocations(){
			return false;
		}
		
		@Override
		public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups){
			// Reuses the INVALID_ROUTE test, so both checks change together.
			return site.getLRSId() != null && INVALID_ROUTE.isInvalid(site, requestedGroups);
		}
	},
	HAS_LRS_NO_DFO("lrsnodfo", true, "LRS ID and no measure field"){
		@Override
		public final boolean needsLocations(){
			return false;
		}
		
		@Override
		public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups){
			return site.getLRSId() != null && site.getLRSDFO() == 0.0d;
		}
	},
	/**
	 * Permanent station has a parent station attached to it
	 */
	PERM_HAS_PARENT("permpar",false,"Permanent station has a parent",1771){
		public final boolean needsLocations(){
			return false;
		}

		@Override
		public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups) {
			return site.isContinuousMonitoring() && site.hasParentStation();
		}
	},
	/**
	 * A data point with no primary region
	 */	
	NO_PRIMARY_REG("noreg",true,"No primary region"){
		@Override
		public StationGroupCategory getRequestedGroups(){
			return StationGroupCategory.regn;
		}

		@Override
		public final boolean needsLocations(){
			return false;
		}
		
		@Override
		public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups){
			// Relies on the caller passing the groups for getRequestedGroups, here the region
			// category.
			return requestedGroups.size() == 0;
		}
	},
	/**
	 * A data point with wrong primary region
	 */	
	WRONG_REGION("wrongreg",true,"Wrong primary region"){
		@Override
		public StationGroupCategory getRequestedGroups(){
			return StationGroupCategory.regn;
		}

		@Override
		public final boolean needsLocations(){
			return false;
		}
		
		@Override
		public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups){
			// Always passes; it only requests region groups.
			return false;
		}
	};
	private String id;
	private String desc;
	public final int msgID;
	private final boolean pauCheck;
	
	/**
	 * <code>EnumStationQcChecks</code> constructor without a message id.
	 */
	private EnumStationQcChecks(String id, boolean pauCheck, String desc){
		// A message id of 0 marks checks without a message.
		this(id,pauCheck,desc,0);
	}
	
	/**
	 * Default <code>EnumStationQcChecks</code> constructor.
	 */
	private EnumStationQcChecks(String id, boolean pauCheck, String desc, int msgID){
		this.id = id;
		this.pauCheck = pauCheck;
		this.desc = desc;
		this.msgID = msgID;
	}

	@Override
	public String getId(){
		return id;
	}
	
	@Override
	public String getDescription(){
		return desc;
	}
	
	/**
	 * Return the {@link EnumStationQcChecks} member having input <code>key</code>.<br> 
	 * If no member contains the param <code>key</code> null is returned.
	 * @param key the id we are looking for in members of this enum
	 * @return the {@link EnumStationQcChecks} member having input <code>key</code>
	 */
	static public EnumStationQcChecks decode(String key){
		for (EnumStationQcChecks check:EnumStationQcChecks.values()){
			if (check.id.equals(key))
				return check;
		}
		// Unknown or null keys give null; callers must check it.
		return null;
	}
	
	static public String[] getKeys(){
		String[] result = new String[EnumStationQcChecks.values().length];
		for (int idx=0; idx < EnumStationQcChecks.values().length; idx++){
			result[idx] = EnumStationQcChecks.values()[idx].id;
		}
		return result;
	}
	
	/**
	 * Returns all data point level checks which might affect PAU commit
	 * @return all data point level checks which might affect PAU commit
	 */
	static public EnumStationQcChecks[]getPAUCommandChecks(){
		ArrayList<EnumStationQcChecks> checks = new ArrayList<EnumStationQcChecks>();
		for (EnumStationQcChecks qc:EnumStationQcChecks.values()){
			if (qc.pauCheck)
				checks.add(qc);
		}
		EnumStationQcChecks[] result = new EnumStationQcChecks[checks.size()];
		checks.toArray(result);
		return result;
	}

	/**
	 * Return true if this quality control items is a valid or not
	 * @param site input site in QA
	 * @param requestedGroups groups listed for requested group category if any
	 * {@link #getRequestedGroups()}
	 * @return true if this quality control item <code>QC</code> is a valid or not; 
	 * i.e. site has no error due to breaching this condition <code>QC</code>
	 */
	public final boolean isValid(TrafficMonitoringStation site, SiteGroupList requestedGroups){
		return !isInvalid(site, requestedGroups);
	}

	abstract public boolean isInvalid(TrafficMonitoringStation site, SiteGroupList requestedGroups);
	
	/**
	 * Returns true if qc tests require station points in order to be processed
	 * @return true if qc tests require station points in order to be processed
	 */
	abstract public boolean needsLocations();
	
	/**
	 * Returns a {@link StationGroupCategory} if this QC test requires a certain
	 * grouping on station, or null if no field group is needed
	 * @return the desired {@link StationGroupCategory} for this QC test
	 */
	public StationGroupCategory getRequestedGroups(){
		return null;
	}
}
