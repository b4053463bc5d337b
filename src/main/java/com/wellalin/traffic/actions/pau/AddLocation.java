/*
 * Adds a location to a station by building a LoggingPosition from the command parameters and
 * handing it to _CloneLocation with the station id and its VBV flag. The new location id comes
 * back as text. When the station already has positions, the first one supplies the default speed
 * and the class and WIM flags copied onto the new location.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._CloneLocation;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.tagext.LanguageLabel;

public class AddLocation extends WellalinSystemCommand {

	@Override
	public void initInfo(WellalinSystemCommandInfo result) {
		result.command = "addlocation";
		result.summaryInfo = "Adds a location to an existing traffic monitoring station";
		result.contextInfo = "A location represents a point on the road monitored for traffic. This is often a single lane but may also be a set of lanes in a single direction";
		result.returnValue = "Location id";
	}

	@Override
	public void printHelpUsage(User user, MonitorDisplay consoleOut) {
		consoleOut.printCommandSyntax(this.getCommand(), "stationid,channelid,dirto,lane,purpose,speedkph,clientid");
		consoleOut.printHelpParameter("stationid", ParamRequiredStatus.always, "Station Id");
		consoleOut.printHelpParameter("channelid", ParamRequiredStatus.always, "Location channel Id");
		consoleOut.printHelpParameter("dirto", ParamRequiredStatus.always, "Travel direction of the new location: 1 = North; 7 = West etc. Or you can use N S E or W");
		consoleOut.printHelpParameter("lane", ParamRequiredStatus.always, "Lane Id of the new location");
		LanePurpose[] lps = LanePurpose.values();
		String[] keys = new String[lps.length];
		String[] desc = new String[keys.length];
		// Help keys are each purpose's getIndex value, described by its label in the user's
		// language.
		for(int i=0;i<lps.length;i++) { keys[i]=""+lps[i].getIndex();
		desc[i]=LanguageLabel.getMessage(lps[i],user); }
		consoleOut.printHelpParameter("purpose", ParamRequiredStatus.always, "Purpose of the lane monitored by the location", keys, desc);
		consoleOut.printHelpParameter("speedkph", ParamRequiredStatus.notrequired, "Speed in kph of the new location. If set to 0, the speed will be copied from a location already in the station record");
		consoleOut.printHelpParameter("clientid", ParamRequiredStatus.notrequired, "Your identifier");
		
		consoleOut.printExample(this.getCommand(), "012,3,1,2,0", "Adds a location as channel 3, north bound, lane 2, main lane", "The speed limit is taken from the other location in the station");
	}
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		String stationId = command.getParam(0);
		TrafficMonitoringStation spn = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, true);
		double defaultSpeed = 0;
		boolean hasClass=false;
		boolean hasWIM=false;
		// With no existing positions the defaults stay at zero speed and no class or WIM, so an
		// omitted speed then gives 0.
		if(spn.size()>0) {defaultSpeed=spn.getPosition(0).getSpeed(); hasClass=spn.getPosition(0).hasClass();hasWIM=spn.getPosition(0).hasWIM(); }
		int channelId = command.getParamAsInt(1);
		Compass dirTo = Compass.fromString(command.getParam(2));
		int lane = command.getParamAsInt(3);
		// The purpose number indexes LanePurpose.values() directly, so a number outside the array
		// throws ArrayIndexOutOfBoundsException.
		LanePurpose purpose = LanePurpose.values()[command.getParamAsInt(4)];
		double speedkph = command.getParam(5, defaultSpeed);
		// A missing, zero or negative speed falls back to the first position's speed; for example
		// 0 with an existing 80 kph location gives 80.
		if(speedkph<=0) speedkph=defaultSpeed;
		// The client ID stays null when the seventh parameter is not given.
		String clientID = command.getParam(6,null);
		LoggingPosition pos = new LoggingPosition(0, channelId);
		pos.setLane(lane);
		pos.setDirection(dirTo);
		pos.setMainFrontRamp(purpose);
		pos.setSpeed(speedkph);
		pos.setHasClassWIM(hasClass, hasWIM);
		pos.setClientID(clientID);
		_CloneLocation action = new _CloneLocation();
		int locid = action.doProcess(env.getUser(), pos, spn.getId(),spn.isVBV());
		return Integer.toString(locid);
	}
}
