/*
 * A script command that reads an object type, an object name and, for most types, a
 * semicolon-separated list of key=value properties, then routes to one update routine per target
 * kind: a single station, one location found by numeric id or by owner client id, all locations of
 * a station or of one direction in it, every station or location of a station group, station-group
 * relationship comments, a rotation of all lane directions, or a north-south/east-west assignment.
 * Each routine loads records through the PsSite or PsSiteGroup services, changes them in memory
 * and writes them back. Location writes first sort each key into basic or extended with
 * StationV5CompatibilityBridge, so the save call is told which parts changed. The public
 * updateSiteGroupByName and updateLocationPropsInGroup methods run the group paths for one
 * property from other code.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.StationPropertyChangeInformation;
import com.wellalin.traffic.actions.StationPropertyCodeEditor;
import com.wellalin.traffic.actions._NewSite;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SetStationProperty extends WellalinSystemCommand {

	public static final String COMMAND = "setstationprop";

	/**
	 * The command string here is a literal copy of COMMAND, so the two must be changed together.
	 */
	public void initInfo(WellalinSystemCommandInfo result) {
		result.since = 55;
		result.command = "setstationprop";
		result.summaryInfo = "Sets a property of a station or location";
		result.printResultOnCompletion = CompletionPrintOperation.printok;
		result.addHelpTopicLink("topic", "_codestationprops", null);
	}

	/**
	 * The examples build their first word from EnumSetPropObjectType constants, so the help text
	 * follows any rename of a constant.
	 */
	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "object_type,object_name,properties");
		out.printHelpParameter("object_type", ParamRequiredStatus.always, "Must be one of the object types", null, EnumSetPropObjectType.values());
		out.printHelpParameter("object_name", ParamRequiredStatus.always, "The name of the station id, locationid or station group, depending on the object_type chosen");
		out.printHelpParameterAsProperties("properties", ParamRequiredStatus.depends, "New properties of the record (station or location) being added/modified", null);
		out.println("More property/value pairs can be appended using the ';' delimiter, with no spaces");
		out.println("Property (Key) options for stations are available in help on the Edit Station screen");

		out.printExample(getCommand(), EnumSetPropObjectType.station + ",010123,logger_myprop=12.0;ref_roadno=SH0023", "This sets 'logger_myprop=12.0' and route number to 'SH0023' in station 010123", null);

		out.printExample(getCommand(), EnumSetPropObjectType.stationgroup + ",My Group,ref_description=New description", "This sets the description field of each station to 'New description' for all stations in 'My Group'", null);
		out.printExample(getCommand(), EnumSetPropObjectType.locstationgroup + ",My Group,ref_speed=100", "This sets the speed limit of all lanes in 'My Group' to 100 kph", null);

		out.printExample(getCommand(), EnumSetPropObjectType.location + ",7354,clientid=hp-800-1;ref_lane=1", "This sets the client id of location 7354 to 'hp-800-1' and its lane number to 1", null);
		out.printExample(getCommand(), EnumSetPropObjectType.locationc + ",hp-800-1,ref_dir=7;ref_mfr=2", "This updates the location with client id 'hp-800-1': setting the direction 'West' and lane purpose to 'Ramp On'", null);
								 
		out.printExample(getCommand(), EnumSetPropObjectType.sgrcomment + ",230001,PATR=@2 Out of service;My group=This comment", "This sets the station group relationship comments for two groups that station '230001' is a member of.", "The first sets the 'PATR' group to '@2 Out of service' and the second sets the relationship comnment for 'My group' to 'This comment'");

		out.printExample(getCommand(), EnumSetPropObjectType.locationinstationdir + ",1490|3,ref_speed=80;clientid=785", "This updates any East bound locations of station '1490': setting the speed to 80 kph and client id to '785'", null);

		out.printExample(getCommand(), EnumSetPropObjectType.rotate90 + ",013", "Rotate station 013 by 90 degrees clockwise", null);
		out.printExample(getCommand(), EnumSetPropObjectType.rotate180 + ",013", "Rotate station 013 by 180 degrees clockwise", null);

		out.printExample(getCommand(), EnumSetPropObjectType.setdirections + ",013,NS", "Sets station 013 to be a North/South station", "North=1, South=5");

	}

	/**
	 * Parameter 0 must match an enum constant name exactly, since valueOf throws
	 * IllegalArgumentException for anything else.
	 */
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		EnumSetPropObjectType objectType = EnumSetPropObjectType.valueOf(command.getParam(0));
		String objectName = command.getParam(1);
		Map<String, String> props = null;
		// Types whose needsProperties is false (the rotations and setdirections) leave props null,
		// and none of their branches reads it.
		if (objectType.needsProperties) props = command.getParamAsMap(2);

		// Every branch returns null, so the command produces no result text of its own.
		switch (objectType) {
			case station: {
				updateSite(env.getUser(), objectName, props, env.getUnits(), PsSiteSingleStationSearchKey.BY_STATIONID);
				return null;
			}
			case station2: {
				updateSite(env.getUser(), objectName, props, env.getUnits(), PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID_TMGID);
				return null;
			}
			case location: {
				// A non-numeric location id makes Integer.parseInt throw NumberFormatException
				// before any lookup.
				updateLocation(env.getUser(), Integer.parseInt(objectName), props);
				return null;
			}
			case locationc: {
				updateLocationC(env.getUser(), objectName, props);
				return null;
			}
			case locationinstation: {
				updateLocationsInStation(env.getUser(), objectName, props, env.getUnits());
				return null;
			}
			case locationinstationdir: {
				// The name carries station and direction joined by '|': for "1490|3" the station
				// id is "1490" and dirID is 3.
				String[] stationId_DirID = RawFmtUtils.split(objectName, '|');
				String stationID = stationId_DirID[0];
				int dirID = Integer.parseInt(stationId_DirID[1]);
				updateLocationsInStationDir(env.getUser(), stationID, dirID, props, env.getUnits());
				return null;
			}
			case sgrcomment: {
				updateStationGroupRelationshipComment(env.getUser(), objectName, props);
				return null;
			}
			// The last argument counts clockwise 45-degree steps: 1 is 45, 2 is 90, 4 is 180 and 6
			// is 270 degrees.
			case rotate45: {
				rotateStation(env.getUser(), objectName, 1);
				return null;
			}
			case rotate90: {
				rotateStation(env.getUser(), objectName, 2);
				return null;
			}
			case rotate180: {
				rotateStation(env.getUser(), objectName, 4);
				return null;
			}
			case rotate270: {
				rotateStation(env.getUser(), objectName, 6);
				return null;
			}
			case setdirections: {
				// Parameter 2 is read here as a plain string rather than a property map,
				// defaulting to "N" when it is absent.
				String directionality = command.getParam(2, "N");
				setDirections(directionality, env, objectName);
				return null;
			}
			// Only stationgroup and locstationgroup reach this branch; the object name is matched
			// against the group description, not the group name.
			default: {
				SiteGroup grp = getService().getPs().getPsSitegroup().getSiteGroupByDescription(objectName);
				updateItemsInGroup(env.getUser(), objectType, grp, props, consoleOut, meter);
				return null;
			}
		}
	}


	/**
	 * Runs one full pass over the group for each property, so two properties mean every member is
	 * written twice, and a count line is printed per property when a console is given. Object
	 * types other than the two group types change nothing here.
	 */
	private void updateItemsInGroup(User user, EnumSetPropObjectType objectType, SiteGroup grp, Map<String, String> props, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		for (Iterator<Entry<String, String>> it = props.entrySet().iterator(); it.hasNext();) {
			Entry<String, String> e = it.next();
			String propertyName = e.getKey().toString();
			String propertyValue = e.getValue().toString();
			if (objectType == EnumSetPropObjectType.stationgroup) {
				int result = updateStationsInGroup(user, grp, propertyName, propertyValue, meter);
				if (consoleOut != null) consoleOut.println("Updated " + result + " stations with " + propertyName + "=" + propertyValue);
			} else if (objectType == EnumSetPropObjectType.locstationgroup) {
				int result = updateLocSiteGroup(user, grp.getName(), propertyName, propertyValue, meter);
				if (consoleOut != null) consoleOut.println("Updated " + result + " lanes with " + propertyName + "=" + propertyValue);
			}
		}
	}

	/**
	 * Unlike the command path, this looks the group up by its name rather than its description,
	 * and passes a null console so no count line is printed.
	 */
	public void updateLocationPropsInGroup(User user, String groupName, String propertyName, String propertyValue, WimnetProgressMeter meter) throws Exception {
		SiteGroup grp  = getService().getPs().getPsSitegroup().getSiteGroup(groupName);
		Map<String, String> props = new HashMap<String, String>();
		props.put(propertyName, propertyValue);
		updateItemsInGroup(user, EnumSetPropObjectType.locstationgroup, grp, props, null, meter);
	}

	/**
	 * The station is found by station id; each map key is a group description and its value the
	 * comment to store on that station's relationship with the group.
	 */
	private void updateStationGroupRelationshipComment(User user, String stationId, Map<String, String> props) throws Exception {
		PsSiteGroup psG = getService().getPs().getPsSitegroup();
		TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, false);
		for (Entry<String, String> e : props.entrySet()) {
			SiteGroup sg = psG.getSiteGroupByDescription(e.getKey());
			psG.setStationRelationshipComment(user, station.getId(), sg.getName(), e.getValue());
		}
	}
	/**
	 * Loads the station, rotates each logging position's direction by the given number of
	 * 45-degree steps with Compass.rotate, and saves each position with only the basic-properties
	 * flag set.
	 */
	private void rotateStation(User user, String stationID, int rotations45) throws Exception {
		TrafficMonitoringStation station = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
		//first pass only computes each rotation without applying it
		for (LoggingPosition lp : station.getLoggingPositions()) {
			Compass.rotate(lp.getDirection(), rotations45);
		}
		//then really do it.
		for (LoggingPosition lp : station.getLoggingPositions()) {
			Compass c = Compass.rotate(lp.getDirection(), rotations45);
			lp.setDirection(c);
			getService().getPs().getPsSite().updateLocation(user, lp, true, false);
		}
	}
	
	/**
	 * _NewSite.setDirections changes the station's positions in memory; nothing is stored until
	 * each position is saved in the loop below.
	 */
	private void setDirections(String directionality, ScriptExecutionEnvironment env, String stationID) throws Exception {
		TrafficMonitoringStation site = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
		_NewSite.setDirections(site, directionality);
		for (LoggingPosition lp : site.getLoggingPositions()) {
				getService().getPs().getPsSite().updateLocation(env.getUser(), lp, true,false);
			}
	}

	public int updateSiteGroupByName(User user, String groupName, String propertyName, String propertyValue, WimnetProgressMeter meter) throws Exception {
		SiteGroup grp = getService().getPs().getPsSitegroup().getSiteGroup(groupName);
		return updateStationsInGroup(user, grp, propertyName, propertyValue, meter);
	}
	/**
	 * Rewrites two keys before use: a non-empty "parent" value is read as a station id and
	 * replaced by that station's client id, and "proc_datevalid" is parsed as yyyy/MM/dd and
	 * replaced by its epoch milliseconds as a string, so a value in another format fails the whole
	 * call with a parse exception.
	 */
	private int updateStationsInGroup(User user, SiteGroup grp, String propertyName, String propertyValue, WimnetProgressMeter meter) throws Exception {
		PsSite psSite = getService().getPs().getPsSite();
		if (propertyName.equals("parent")) {
			if (propertyValue != null && propertyValue.length() > 0) {
				TrafficMonitoringStation parentStation = psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, propertyValue, false);
				propertyValue = parentStation.getClientID();
			}
		} else if (propertyName.equals("proc_datevalid")) {
			// convert date to 'long'
			propertyValue = Long.toString(TimeUtils.simpleDateFormat("yyyy/MM/dd").parse(propertyValue).getTime());
		}
		meter.action(grp.getName(), "Find station ids");
		// Station ids are collected by the group's name; the returned count is the number of
		// stations in the group, not the number that actually changed.
		int[] stationids = psSite.getLoggerSiteIDs(grp.getName());
		PsSite.ModifyStationPropertyTransaction mt = psSite.modifyStationProperties(user);
		// The transaction is closed in finally, so it is released even when one modify call throws
		// partway through the list.
		try {
			for (int i = 0; i < stationids.length; i++) {
				mt.modify(stationids[i], propertyName, propertyValue);
			}
		} finally {
			mt.close();
		}
		return stationids.length;
	}

	/**
	 * Returns the total number of locations in the group, including those the bridge left
	 * unchanged.
	 */
	private int updateLocSiteGroup(User user, String groupName, String propertyName, String propertyValue, WimnetProgressMeter meter) throws Exception {
		meter.action(groupName, "Find locations");
		PsSite ps = getService().getPs().getPsSite();
		LoggingPositionList locations = ps.getLoggingPositionList(groupName);
		meter.setProgressTarget(locations.size());
		
		SiteXMLParser.StationV5CompatibilityBridge bridge = new SiteXMLParser.StationV5CompatibilityBridge();
		// The basic/extended choice depends only on the property name, so it is made once for the
		// whole group instead of per location.
		boolean updateBasicProperties = false;
		boolean updateExtendedProperties = false;
		if (bridge.isLocationBasicProperty(propertyName)) {
			updateBasicProperties = true;
			updateExtendedProperties = false;
		} else {
			updateBasicProperties = false;
			updateExtendedProperties = true;
		}
		
		for (int i=0; i<locations.size(); i++) {
			LoggingPosition lp = locations.getPosition(i);
			boolean isUpdated = bridge.updateProperty(lp, propertyName, propertyValue);
			// Only locations the bridge reports as changed are written back, which avoids a save
			// for members already holding the value.
			if (isUpdated) {
				ps.updateLocation(user, lp, updateBasicProperties, updateExtendedProperties);
			}
			// Progress is reported as i+1 so the meter reaches the target set from
			// locations.size() on the last item.
			meter.progress(i+1);
		}
		return locations.size();
	}

	/**
	 * Finds the location by its numeric id and applies every property through the shared
	 * updateLocation below.
	 */
	private void updateLocation(User user, int locid, Map<String, String> props) throws Exception {
		LoggingPosition lp = getService().getPs().getPsSite().getLoggingPosition(locid);
		updateLocation(user, lp, props, getService().getPs().getPsSite());
	}

	/**
	 * Same as above, but the location is found by the client id of its owner.
	 */
	private void updateLocationC(User user, String ownerClientId, Map<String, String> props) throws Exception {
		LoggingPosition lp = getService().getPs().getPsSite().getLoggingPositionFromOwnerId(ownerClientId);
		updateLocation(user, lp, props, getService().getPs().getPsSite());
	}

	/**
	 * First sorts every key into basic or extended using the bridge, so a mix such as one basic
	 * and one extended key sets both save flags.
	 */
	private void updateLocation(User user, LoggingPosition lp, Map<String, String> props, PsSite ps) throws Exception {
		boolean shouldUpdateBasicProps = false;
		boolean shouldUpdateExtraProps = false;
		getService().getLicense().hasFHWA();
		SiteXMLParser.StationV5CompatibilityBridge bridge = new SiteXMLParser.StationV5CompatibilityBridge();
		
		for (Iterator<Entry<String, String>> it = props.entrySet().iterator(); it.hasNext();) {
			Entry<String, String> e = it.next();
			String propertyName = e.getKey();
			if (bridge.isLocationBasicProperty(propertyName)) {
				shouldUpdateBasicProps = true;
			} else {
				shouldUpdateExtraProps = true;
			}
		}
		
		// Defaults so the bridge receives the location's current client id and channel when no
		// override is given.
		String clientId = lp.getClientID();
		int channel = lp.getChannel();
		// The "channel" and "clientid" keys are removed from a copy of the map, so the bridge below
		// does not see them, while later locations sharing the caller's map still get every key.
		props = new HashMap<String, String>(props);
		// "channel" and "clientid" are pulled out only when at least one key counts as basic;
		// otherwise they stay in the map and reach the bridge like any other key.
		if (shouldUpdateBasicProps) {
			channel = lp.getChannel();
			if (props.containsKey("channel")) {
				// A non-numeric channel value makes Integer.parseInt throw before anything is
				// saved.
				channel = Integer.parseInt(props.remove("channel"));
			}
			if (props.containsKey("clientid")) {
				clientId = props.remove("clientid");
			}
			// The new position is built from the old one with the chosen channel and replaces lp,
			// so both the bridge and the save below work on it.
			LoggingPosition locationBasicProps = new LoggingPosition(lp, channel);
			lp = locationBasicProps;
		}
		
		// The bridge receives only the keys left after the removals, with the chosen client id
		// passed separately.
		bridge.updateProperties(lp, props, clientId, false);
		
		ps.updateLocation(user, lp, shouldUpdateBasicProps, shouldUpdateExtraProps);
	}

	/**
	 * The station's coordinates are captured before any edit so the save receives both the old and
	 * the new position; each property goes through StationPropertyCodeEditor with the caller's
	 * unit formatter. The station is saved only when at least one change was counted, and that
	 * count is returned.
	 */
	private int updateSite(User user, String stationId, Map<String, String> props, UnitFormatter format, PsSiteSingleStationSearchKey searchKey) throws Exception {
		StationPropertyCodeEditor spce = new StationPropertyCodeEditor();
		PsSite ps = getService().getPs().getPsSite();
		TrafficMonitoringStation station = ps.getStation(searchKey, stationId, true);
		double[] oldCoordinates = station.getLatLng();
		StationPropertyChangeInformation.PropertyChangeCountSummary changes = new StationPropertyChangeInformation.PropertyChangeCountSummary(station.getId());
		for (Iterator<Entry<String, String>> it = props.entrySet().iterator(); it.hasNext();) {
			Entry<String, String> e = it.next();
			String propertyName = e.getKey().toString();
			String propertyValue = e.getValue().toString();
			StationPropertyChangeInformation changeInfo = spce.updateProperty(station, propertyName, propertyValue, format);
			changes.update(changeInfo);
		}
		if (changes.totalChanges() > 0) ps.modifyStationProperties(user, station, oldCoordinates);
		return changes.totalChanges();
	}

	/**
	 * Only positions whose getDirection(true) equals dirID are updated; for "1490|3" that is each
	 * position of station 1490 with direction 3.
	 */
	private void updateLocationsInStationDir(User user, String stationID, int dirID, Map<String, String> props, UnitFormatter format) throws Exception {
		PsSite ps = getService().getPs().getPsSite();
		TrafficMonitoringStation station = ps.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, true);
		for (LoggingPosition lp : station.getLoggingPositions()) {
			if (lp.getDirection(true) == dirID) updateLocation(user, lp, props, ps);
		}
	}
		
	/**
	 * Applies the same property map to every logging position of the station, one save per
	 * position.
	 */
	private void updateLocationsInStation(User user, String stationId, Map<String, String> props, UnitFormatter format) throws Exception {
		PsSite ps = getService().getPs().getPsSite();
		TrafficMonitoringStation station = ps.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, true);
		for (LoggingPosition lp : station.getLoggingPositions()) {
			updateLocation(user, lp, props, ps);
		}
	}

	/**
	 * Each constant carries the help description and the needsProperties flag that decides whether
	 * doPerform parses parameter 2 as a property map; getId returns the constant name, which is
	 * also what valueOf accepts.
	 */
	enum EnumSetPropObjectType implements NameDescriptionInterface {
		station("station", "station ID", true),
		station2("first station", "station ID or Monitoring Device ID or TMG ID", true),
		location("location", "locid", true),
		locationc("location", "client location ID", true),
		locationinstation("all locations in a station", "station ID", true),
		locationinstationdir("all locations with a direction in a station", "station ID|direction", true),
		stationgroup("all stations in a station group", "group description", true),
		locstationgroup("all locations in a station group", "group description", true),
		/**
		 * This and the constants below use the one-text constructor, so their description is given
		 * in full instead of being built from a match object and rule.
		 */
		sgrcomment("changes are made to the comment field attached to a station group relationship. The station ID is 'object_name' and the station group name is the left side of the first parameter", true),
		rotate45("rotates a station's directionality by 45 degrees clockwise (eg North becomes NorthEast). The station ID is 'object_name'", false),
		rotate90("rotates a station's directionality by 90 degrees clockwise (eg North becomes East). The station ID is 'object_name'", false),
		rotate180("rotates a station's directionality by 180 degrees clockwise (eg North becomes South). The station ID is 'object_name'", false),
		rotate270("rotates a station's directionality by 90 degrees anticlockwise (eg North becomes West). The station ID is 'object_name'", false),
		setdirections("makes a station either north-south or east-west. If the station has an odd number of lanes the 'extra' lane is assigned to the north / east direction. The station ID is 'object_name'", false);


		EnumSetPropObjectType(String desc, boolean needsProps) {
			this.needsProperties = needsProps;
			this.desc = desc;
		}
		/**
		 * Builds the description from its parts: station gives "changes are made to: station that
		 * matches station ID = 'object_name'".
		 */
		EnumSetPropObjectType(String matchObject, String matchRule, boolean needsProps) {
			this("changes are made to: " + matchObject + " that matches " + matchRule + " = 'object_name'", needsProps);
		}
		public String getDescription() {
			return desc;
		}
		public String getId() {
			return this.name();
		}
		private String desc;

		public final boolean needsProperties;
	}

}
