/*
 * Changes how one station stores raw data, chosen by the datatype parameter. doPerform loads the
 * station into a Params holder and dispatches on DataType. Switching between axles and tallies, or
 * from vbv to vbvnocars, edits the station in place and resaves it. Changing to vbv either edits
 * in place or, when VBV storage has a single location, gives the old station the retired ID and
 * creates a new vbv station under the original ID in the same public groups. Each branch returns
 * the resulting station's numeric ID as text.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._AddRemoveInSiteGroup;
import com.wellalin.traffic.actions._NewSite;
import com.wellalin.traffic.actions._UpdateSite;
import com.wellalin.traffic.actions.upload._SiteListener;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStation.DataStorageType;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.tagext.LanguageLabel;

/**
 * Changes how a station stores raw traffic data, e.g. from tallies to vbv.
 *
 */
public class ChangeStationFromStatsToVBV extends WellalinSystemCommand {
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "changestationdatatype";
		result.visibility = CommandVisibility.ispublic;
		result.summaryInfo = "Change how a station stores raw traffic data";
		result.returnValue = "Site id";
		result.since = 52;
	}
	
	@Override
	public void printHelpUsage(User _user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "datatype,stationid,retiredstationid");
		out.printHelpParameter("datatype", ParamRequiredStatus.always, "What to set the station's data type to", "New datatype", DataType.values());
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "The id of the tally station to alter");
		out.printHelpParameter("retiredstationid", ParamRequiredStatus.depends, "The id to give the old tally station, after the change. This is only used if the datatype is " + DataType.vbv.getId());
		out.println("This function will preserve published values in 'stationid'. The raw data will be moved to 'retiredstationid'.");
		out.println("Note that after this operation you will not be able to unload any raw traffic files loaded against 'stationid'.");
		out.println("Note this command can not be used to convert a vbv station to either a '" + DataType.axles + "' or '" + DataType.vehicletallies + "'.");
	}
	
	/**
	 * The constructor arguments only build the help description; the actual checks on the current
	 * type are made in the change methods.
	 */
	enum DataType implements NameDescriptionInterface {
		axles(TrafficMonitoringStation.DataStorageType.vehicletallies, TrafficMonitoringStation.DataStorageType.axles), 
		vehicletallies(TrafficMonitoringStation.DataStorageType.axles, TrafficMonitoringStation.DataStorageType.vehicletallies),
		vbv(TrafficMonitoringStation.DataStorageType.vehicletallies, TrafficMonitoringStation.DataStorageType.vbv),
		vbvnocars(TrafficMonitoringStation.DataStorageType.vbv, TrafficMonitoringStation.DataStorageType.vbvnocars)
		;
		private String desc;
		
		DataType(TrafficMonitoringStation.DataStorageType from, TrafficMonitoringStation.DataStorageType to) {
			this.desc = "Change " + LanguageLabel.getMessage(from, null) + " to " + LanguageLabel.getMessage(to, null);
		}
		
		@Override public String getId() {
			return name();
		}
		
		@Override public String getDescription() {
			return desc;
		}
	};
	
	@Override
	protected String doPerform(	PAUCommandStructure command,
								 	ScriptExecutionEnvironment env,
								 	MonitorDisplay consoleOut,
								 	WimnetProgressMeter meter) throws Exception {
		Params p = new Params(env.getUser());
		// valueOf throws IllegalArgumentException for an unknown datatype name, so the command
		// fails before any station is looked up.
		p.dataType = DataType.valueOf(command.getParam(0));
		p.stationid = command.getParam(1);
		// Every branch modifies and resaves this fetched station object.
		p.stn = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, p.stationid, true);
		switch (p.dataType) {
		case axles:
			{
				int siteID = changeAxlesToStatistics(p, DataStorageType.vehicletallies, DataStorageType.axles);
				return Integer.toString(siteID);
			}
		case vehicletallies:
			{
				int siteID = changeAxlesToStatistics(p, DataStorageType.axles, DataStorageType.vehicletallies);
				return Integer.toString(siteID);
			}
		case vbv:
			{
				// The retired ID parameter is read only on this path; the one-table path never
				// uses it.
				if (getService().getCompatibility().getVBVStorageType().hasMultipleLocations() == false) {
					// Raw vbv data stored as a new station
					p.retiredstationid = command.getParam(2);
					int siteID = changeStatisticsToVBV(p);
					return Integer.toString(siteID);
				}
				else {
					// Raw data stored with the station
					int siteID = changeStatisticsToVBVOneTable(p);
					return Integer.toString(siteID);
				}
			}
		case vbvnocars:
			{
				int siteID = changeVBVToNocars(p);
				return Integer.toString(siteID);
			}
		}
		// This is reached only if a DataType constant is given no case above.
		return "?";
	}

	/**
	 * This is the in-place switch: a station that is already VBV is rejected, and any other
	 * station is resaved with vbv storage and keeps its own ID.
	 */
	private int changeStatisticsToVBVOneTable(Params p) throws Exception {
		if (p.stn.isVBV()) {
			throwException("Station already has a VBV datatype", p.stn.getClientID());
		}
		p.stn.setDataStorageType(DataStorageType.vbv);
		return super.getService().getUpdateStation().doProcess(p.user, p.stn, p.unitFormatter, null);
	}

	private int changeStatisticsToVBV(Params p) throws Exception {
		_UpdateSite updateStation = super.getService().getUpdateStation();
		// A vbvnocars station is turned back into vbv in place, with no renaming and no retired
		// ID; this check must come before the isVBV rejection below.
		if (p.stn.getDataStorageType() == DataStorageType.vbvnocars) {
			p.stn.setDataStorageType(DataStorageType.vbv);
			return updateStation.doProcess(p.user, p.stn, p.unitFormatter, null);
		}
		
		if (p.stn.isVBV()) {
			throwException("Station already has a VBV datatype", p.stn.getClientID());
		}
		// Groups are read before the ID change so that the new station can be added to the same
		// public groups afterwards.
		SiteGroupList groups = super.getService().getPs().getPsSitegroup().getPublicStationGroups(p.stn.getId());
		// Give the existing station the retired id
		updateStation.changeStationID(p.user, p.stn.getId(), p.stationid, p.retiredstationid);
		// The same station object, now vbv and carrying the original client ID, is saved as a new
		// station, while the old record keeps its data under the retired ID.
		p.stn.setDataStorageType(DataStorageType.vbv);
		p.stn.setClientID(p.stationid);
		_SiteListener.StationImport_OneResult result = new _SiteListener.StationImport_OneResult();
		_NewSite newStation = getService().getNewStation();
		// The boolean flags are passed positionally, and the new site ID comes back in
		// result.siteid.
		newStation.doProcess(
				super.getService().getApplication(),
				p.user,
				p.stn,
				 null, null, false, true, false, true, result);
		// Now add the new station to the old station's station groups
		_AddRemoveInSiteGroup addToGroup = new _AddRemoveInSiteGroup();
		for(int i=0; i< groups.size(); i++) {
			SiteGroup grp = groups.getGroup(i);
			// Only public groups are copied, since only those were read above.
			addToGroup.doProcess(p.user, grp.getName(), grp.getCategory(), result.siteid, null, true, false);
		}
		// Return the id of the new station
		return result.siteid;
	}

	private int changeVBVToNocars(Params p) throws Exception {
		// Only a plain vbv station can become vbvnocars; any other type goes to throwException.
		if (p.stn.getDataStorageType() != DataStorageType.vbv) {
			throwException("Station does not have datatype " + DataStorageType.vbv.getId(), p.stn.getClientID());
		}
		p.stn.setDataStorageType(DataStorageType.vbvnocars);
		_UpdateSite updateStation = super.getService().getUpdateStation();
		updateStation.doProcess(p.user, p.stn, p.unitFormatter, null);
		// The ID is unchanged here, so the station's own ID is returned rather than the update's
		// result.
		return p.stn.getId();
	}
	
	/**
	 * Both the axles and the tallies directions use this; for example, datatype axles passes
	 * vehicletallies to axles, so a station that already stores axles is rejected.
	 */
	private int changeAxlesToStatistics(Params p, DataStorageType fromDT, DataStorageType toDT) throws Exception {
		if (p.stn.getDataStorageType() == fromDT) {
			// this is straightforward. Just modify the station and resave.
			p.stn.setDataStorageType(toDT);
			return super.getService().getUpdateStation().doProcess(p.user, p.stn, p.unitFormatter, null);
		}
		
		throwException("Station does not have datatype " + fromDT.getId(), p.stn.getClientID());
		// This is reached only if throwException returns instead of throwing.
		return -1;
	}
	
	/**
	 * Holds per-call state for the change methods; the unit formatter is created once from the
	 * user and passed to every station update.
	 */
	static class Params {
		final UnitFormatter unitFormatter;
		final User user;
		DataType dataType;
		String stationid;
		TrafficMonitoringStation stn;
		String retiredstationid;
		
		Params(User u) {
			user = u;
			unitFormatter = UnitFormatter.create(u);
		}
	}
}
