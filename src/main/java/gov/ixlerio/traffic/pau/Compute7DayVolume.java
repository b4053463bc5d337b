/*
 * Defines a system command with empty help and info hooks, whose doPerform reads none of its
 * command, environment, console or meter arguments.
 */
package gov.ixlerio.traffic.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;

public class Compute7DayVolume extends WellalinSystemCommand
{
	@Override
	public void printHelpUsage(User user, MonitorDisplay out) {
	}
	
	@Override
	protected void initInfo(WellalinSystemCommandInfo result) {
	}

	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception {
		// The result string is null and nothing else happens.
		return null;
	}

}
