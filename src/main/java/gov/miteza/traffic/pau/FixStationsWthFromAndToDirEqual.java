/*
 * Scans stations, either all of them or those in one site group found by its description, for
 * lanes whose from and to directions carry the same compass code, and prints one row per matching
 * station. Each station must pass allLanesHaveValidFromAndToDirection, which requires both
 * directions to be numeric in 1..8, and then fromAndToDirEqual, which allows at most two positions
 * and requires equal codes on all of them. On each matching lane the from direction is set to the
 * opposite of the to direction. Only the fix action writes lanes back through updateLocation;
 * print changes the in-memory objects only.
 */
package gov.miteza.traffic.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.PAUCommandStructure;
import com.wellalin.traffic.actions.pau.ScriptExecutionEnvironment;
import com.wellalin.traffic.actions.pau.WellalinSystemCommand;
import com.wellalin.traffic.actions.pau.WellalinSystemCommandInfo;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;

public class FixStationsWthFromAndToDirEqual extends WellalinSystemCommand
{



	@Override
	protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command = "fixfromandtodir";
		result.summaryInfo = "Finds all 2 lane stations where both lanes have the same direction.  For example 1 is from North to North and the other lane is from South to South";
		result.printResultOnCompletion = CompletionPrintOperation.printnothing;
	}
	
	
	@Override
	protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		
		// The first parameter must match an Action constant name exactly, fix or print;
		// Enum.valueOf throws IllegalArgumentException for anything else, so a mistyped action
		// stops the command before any station is read.
		Action action = Action.valueOf(command.getParam(0));
		String sitegroup = command.getParam(1, null);
		
		consoleOut.printHeaderRow(new Object[] {"Station", "Lane 1", "Lane 2"}); 
		
		StationList sl = new StationList();
		int result = 0;

		if(sitegroup != null)
		{
			SiteGroup sg = getService().getPs().getPsSitegroup().getSiteGroupByDescription(sitegroup);
			getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), false, true, -1, sl);
		}
		else
		{
			getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, false, true, -1, sl);
		}
		
		for(TrafficMonitoringStation tms : sl)
		{
			if(allLanesHaveValidFromAndToDirection(tms))
			{
				// One column holds the client ID and there is one more per lane; only lanes whose
				// codes match fill a column, so unused slots stay null in the printed row.
				Object row[] = new Object[tms.size()+1];
				if(fromAndToDirEqual(tms))
				{
					row[0] = tms.getClientID();
					int lane = 1;
					for(LoggingPosition lp : tms.getLoggingPositions())
					{
						Compass toDir = lp.getDirection();
						if(toDir.isValid())
						{
							int fromDir = lp.getFromDirection().code();
							if(toDir.code() == fromDir)
							{
								row[lane++] = lp.getFromDirection().toLongString()+"/"+lp.getDirection().toLongString();
								// A lane whose to direction is North gets the opposite of North as
								// its from direction, so its codes no longer match.
								lp.setDirectionFrom(Compass.getOppositeDirection(toDir.code()));
								if(lp.getLaneAsInt() > 1)
								{
									lp.setLane(1);
								}
							}
							// Incremented once for every lane with a valid to direction in a
							// matching station, whether or not that lane was changed; this total
							// is what gets printed and returned.
							result++;
							if(action == Action.fix)
							{
								 getService().getPs().getPsSite().updateLocation(env.getUser(), lp, true, true);
							}
						}				
					}
					consoleOut.printBodyRow(row);
				}
			}
			else
			{
				consoleOut.println(tms.getClientID()+" has invalid lane directions skipping");
			}
		}
			
		consoleOut.println("Updated "+ result + " stations");
		return Integer.toString(result);
	}

	

	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "action,sitegroup");
		out.printHelpParameter("action",  ParamRequiredStatus.notrequired, "", "", Action.values());
		out.printHelpParameter("fixorprint", ParamRequiredStatus.always, "The station id");
		out.printExample(getCommand(), "print,Short Term Count Program", Action.print.getDescription(), "");
	}

	private boolean fromAndToDirEqual(TrafficMonitoringStation tms)
	{
		boolean result = true;
		for(LoggingPosition lp:tms.getLoggingPositions())
		{
			// A station with more than two logging positions is rejected on the first iteration,
			// and a station with no positions yields true.
			if(tms.getLoggingPositions().size() > 2)
			{
				return false;
			}
			if(lp.getDirection().code() != lp.getFromDirection().code())
			{
				result = false;
			}
		}
		return result;
	}
	private boolean allLanesHaveValidFromAndToDirection(TrafficMonitoringStation tms)
	{
		for(LoggingPosition lp : tms.getLoggingPositions())
		{
			try
			{
				// A null or non-numeric direction makes parseInt throw NumberFormatException and
				// marks the station invalid, as does any value outside 1..8; for example from 3
				// and to 9 fails.
				int from = Integer.parseInt(lp.getDirectionFrom());
				int to = Integer.parseInt(lp.getDirectionTo());
				if(from < 1 || from > 8 || to < 1 || to > 8)
				{
					return false;
				}

			}
			catch(NumberFormatException nfe)
			{
				return false;
			}
		}
		return true;
	}
	private enum Action implements NameDescriptionInterface
	{
		fix("Fixes the lanes, but setting the from direction 180 degrees from the to."),
		print("Prints a list of stations with errors, and their lanes.");

		private final String desc;

		private Action(String desc)
		{
			this.desc = desc;
		}

		@Override
		public String getId()
		{
			return name();
		}

		@Override
		public String getDescription()
		{
			return desc;
		}
	}
}
