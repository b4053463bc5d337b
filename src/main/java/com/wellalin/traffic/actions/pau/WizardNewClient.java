package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.TrafficServerSecurityBroker;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeUtils;

import java.io.File;

public class WizardNewClient extends WellalinSystemCommand {

	protected void initInfo(WellalinSystemCommandInfo result) {
		result.command = "newclient";
		result.visibility = CommandVisibility.needsupport;
		result.summaryInfo = "Creates a client user group to use Traffic Server for traffic surveys";
		result.returnValue = "Datasource folder for the client";
	}

	protected String doPerform(
			PAUCommandStructure command,
			ScriptExecutionEnvironment env,
			MonitorDisplay consoleOut,
			WimnetProgressMeter meter) throws Exception {

		// Spaces in the client id become underscores, since the id is also a user name, an email
		// domain and a folder name; the client name is only trimmed.
		File result = createClient(command.getParam(0).replace(' ', '_'), command.getParam(1).trim() ,env.getUser(), consoleOut);
		return result.getAbsolutePath();
	}

	/**
	 * Creates a new client.
	 * first step is to create the necessary user and user group
	 * second step is to create a station group for that user
	 * third step is to create the data source folder for the client
	 */
	private File createClient(String clientId, String clientName, User caller, MonitorDisplay out) throws Exception {
		String clientAdminUsername = clientId;
		// The group name is the otheruser prefix plus the current millis with the first four
		// digits dropped, which keeps it short; two clients created in the same millisecond would
		// get the same name.
		String clientAdminGroupname = TrafficServerSecurityBroker.UserGroupType.otheruser.startsWith + Long.toString(System.currentTimeMillis()).substring(4);
		String clientStationGroupname = clientName + " stations";
		String trafficAdminGroupname = "admintraffic";

		User clientAdminUser = new User();
		clientAdminUser.setName(clientAdminUsername);
		clientAdminUser.setCreated(TimeUtils.now(true));
		// -1 is passed as the end time for an account that is still active.
		clientAdminUser.setEnded(-1);
		clientAdminUser.setFirstLastName(clientName, "Administrator");
		// A placeholder address built from the id; nobody checks that it works.
		clientAdminUser.setEmail("someone@" + clientId + ".com");

		//set the menu version for the new user
		clientAdminUser.getProfile().put("_menuversion", "4");

		// The client id is also passed as the third argument to addUser.
		int id = getService().getPs().getRealm().getElementManager().addUser(caller, clientAdminUser, clientId, TimeUtils.now(true));
		// Profile attributes are stored in a separate call that uses the id addUser returned, so
		// the menu version is saved only after the user exists.
		getService().getPs().getRealm().getElementManager().updateUserAttributes(caller, id, clientAdminUser.getProfile());
		out.println("Created user: " + clientAdminUsername);

		getService().getSecurityBroker().addUserGroup(caller, clientAdminGroupname, clientName);
		out.println("Created user group: " + clientAdminGroupname);

		getService().getSecurityBroker().addUserToUserGroup(caller, clientAdminUsername, clientAdminGroupname);
		// The new user also joins the shared "admintraffic" group, which must already exist.
		getService().getSecurityBroker().addUserToUserGroup(caller, clientAdminUsername, trafficAdminGroupname);

		//add the caller to the new user group as well
		getService().getSecurityBroker().addUserToUserGroup(caller, caller.getName(), clientAdminGroupname);

		out.println("Assigned '" + caller.getName() + "' to user group");

		//create a new empty station group owned by the new user and assigned to the new user group
		StationGroupCategory category = StationGroupCategory.other;
		// The station group is created after the group membership above, because it is assigned to
		// that user group.
		getService().getNewStationGroup().doProcessNoPolygon(clientId, clientStationGroupname, category, TimeUtils.currentYear(), true, clientAdminUser, clientAdminGroupname);
		out.println("Created new station group: " + clientStationGroupname);

		TrafficServerDirectoryOffset offset = TrafficServerDirectoryOffset.createAsOffset(clientId);
		File dsFolder = offset.getAbsoluteFile();
		// The mkdir result is ignored, so an existing folder is reused without error; the steps
		// before it are not rolled back if it fails.
		dsFolder.mkdir();

		return dsFolder;
	}

	public void printHelpUsage(User user, MonitorDisplay out) {
		out.printCommandSyntax(getCommand(), "clientid,clientname");
		out.printHelpParameter("clientid", ParamRequiredStatus.always, "The client identifier");
		out.printHelpParameter("clientname", ParamRequiredStatus.always, "The client name");
		out.println("This creates a new folder under: Data loader home/client name");
	}
}
