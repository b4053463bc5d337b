/*
 * Checks station referencing data for a command that either runs per-station QC checks or compares
 * a primary region group against the stations found spatially in its area. createParams turns the
 * parameters into a QCStationsParams. doPerform may first load the output group's current members
 * into an OutputData, then runs one of the two check paths. Both paths record failures in that
 * same OutputData: counts per check, plus a per-station message of check ids when an output action
 * was requested. treatErrors then prints a summary, lists the stations, or assigns them to a
 * station group, and the command returns "valid/invalid".
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.PrivateStationGroupManager;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.qa.EnumStationQcChecks;
import com.wellalin.traffic.tagext.laf.SiteFinderHelper;
import com.ixnovia.io.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class checks whether some of the referencing information of stations is missing or wrong.<br/>
 * There are two ways to use this command.<br/>
 * 1. (qctype),(inputgroup),(outputaction)<br/>
 * Perform the given QC checks (all checks except WRONG_REGION when none is given, or a standard set for STANDARD_QC)
 * on the stations of the input group, or on all stations.<br/>
 * Stations that are invalid will be treated the following way, depending on the output action<br/>
 * <ul>
 * 	<li>Print a summary of the failed checks to the screen (no output action)</li>
 * 	<li>Write a list of the failing stations to the screen</li>
 * 	<li>Add invalid stations to an existing station group</li>
 * 	<li>Add invalid stations to the Station Finder private group of the logged in user</li>
 * </ul>
 * <br/>
 * 2. WRONG_REGION,(regiondescription),(outputaction)<br/>
 * Look for stations located in the area of the primary region that are not assigned to it.<br/>
 * When using the WRONG_REGION parameter: the regiondescription parameter must be specified.<br/>
 */
public class QCStations extends WellalinSystemCommand
{
	@Override
	protected void initInfo(WellalinSystemCommandInfo result)
	{
		result.command="qcstations";
		result.summaryInfo="Perform QC checks on station referencing information";
		result.isLongRunning=true;
		// The string returned by doPerform, for example "120/5", is what gets printed when the
		// command completes.
		result.printResultOnCompletion=CompletionPrintOperation.printreturnvalue;
		result.returnValue="Stations valid/invalid";
		result.visibility=CommandVisibility.needsupport;
	}





	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.println("There are two ways to run this command");
		out.printCommandSyntax(getCommand(),"qctype,inputgroup,outputaction");
		// The list of selectable check ids shown in help comes from
		// EnumStationQcChecks.getPAUCommandChecks().
		out.printHelpParameter("qctype", WellalinSystemCommand.ParamRequiredStatus.notrequired, "The QC check to perform. You may enter a single check ID, a space separated list, or the word 'STANDARD_QC'. If no value is entered, perform all QC checks except "+EnumStationQcChecks.WRONG_REGION.getDescription(),null, EnumStationQcChecks.getPAUCommandChecks());
		out.printHelpParameter("inputgroup", WellalinSystemCommand.ParamRequiredStatus.notrequired, "The description of a station group to select stations for checking");
		out.printHelpParameter("outputaction", WellalinSystemCommand.ParamRequiredStatus.notrequired, "How to treat stations with QC issues",null,OutputActionType.values());
		// The example parameter is the check id, then the group description, then the
		// STATION_FINDER keyword taken from the enum's info field.
		out.printExample(getCommand(),
				EnumStationQcChecks.NO_LAT_LONG.getId()+",PATR,"+OutputActionType.group_stationfinder.info ,
				"Look for stations in the PATR group that do not have a GPS coordinate. Then assign them to the user's Station Finder group"
				,null);
		out.printExample(getCommand(),
				"STANDARD_QC" ,
				"Run a series of standard checks on stations and print results on screen"
				,null);
		out.printCommandSyntax(getCommand(),EnumStationQcChecks.WRONG_REGION.getId()+",regiondescription,outputaction");
		out.printHelpConstant(EnumStationQcChecks.WRONG_REGION.getId(), "This indicates you want to verify a primary region");
		out.printHelpParameter("regiondescription", "The description of a Primary Region station group");
		out.printHelpParameter("outputaction", WellalinSystemCommand.ParamRequiredStatus.notrequired, "How to treat stations with QC issues",null,OutputActionType.values());
		out.printExample(getCommand(),
				EnumStationQcChecks.WRONG_REGION.getId()+",Davis County" ,
				"Look for any station incorrectly assigned to 'Davis County' and print to the screen",
				"This uses spatial queries and may take a longer time to complete");

		out.printExample(getCommand(), EnumStationQcChecks.WRONG_REGION.getId()+",Cardinia,Cardinia" ,
				"Look for any station incorrectly assigned to 'Cardinia' and correct it",
				"This uses spatial queries and may take a longer time to complete");
	}





/**
 * info is the text a user types as the third parameter to pick the action; print_to_screen has an
 * empty info because a blank parameter selects it.
 */
enum OutputActionType implements NameDescriptionInterface
{
	group_userdefined("Station group description","Enter the description of any station group to assign stations that fail"),
	group_stationfinder("STATION_FINDER","This will assign stations to your Station Finder private group"),
	list_to_screen("LIST","List stations in the console window"),
	print_to_screen("","Leave blank to print summary results to the console window");
	private final String info;
	private final String description;
	OutputActionType(String _info,String _desc)
	{
		this.info=_info;
		this.description=_desc;
	}
	public String getId()
	{
		return this.info;
	}
	public String getDescription()
	{
		return this.description;
	}
	/**
	 * Matching runs in order and ignores case: null or blank gives print_to_screen,
	 * "STATION_FINDER" gives group_stationfinder, and "LIST" gives list_to_screen. Any other text,
	 * such as "Cardinia", gives group_userdefined, and the text is then used as a group
	 * description.
	 */
	public static OutputActionType fromParam(String param)
	{
		if(param==null || param.trim().length()==0)
		{
			return print_to_screen;
		}
		if(param.equalsIgnoreCase(group_stationfinder.info))
		{
			return group_stationfinder;
		}
		if(param.equalsIgnoreCase(list_to_screen.info))
		{
			return list_to_screen;
		}
		return group_userdefined;
	}
}

	@Override
	protected String doPerform(PAUCommandStructure command,ScriptExecutionEnvironment env,MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		QCStationsParams params=createParams(command,env.getUser());
		// Every action except the summary keeps per-station details, so list_to_screen also counts
		// as storing here.
		boolean storeInStationGroup=params.outputAction!=OutputActionType.print_to_screen;
		OutputData output=new OutputData(storeInStationGroup);

		if(storeInStationGroup)
		{
			// The output group's current members are streamed into OutputData before any check
			// runs, so addQC can mark stations that are already in the group and keep their
			// existing comments.
			super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP,params.sgToStoreFails.getName(), false, false, -1, output);
		}
		if(params.checkIsForWrongRegion())
		{
			checkRegion(params.inputGroup,output,params.sgToStoreFails,consoleOut,meter);
		}
		else
		{
			checkAllOtherQC(params,output,consoleOut,meter);
		}
		// For example, 120 stations passing and 5 failing gives "120/5".
		return output.validStations+"/"+output.invalidStations;
	}

	private QCStationsParams createParams(PAUCommandStructure command, User user) throws Exception
	{
		QCStationsParams result=new QCStationsParams();
		// which checks should be performed
		String ch_param=command.getParam(0,null);
		if(ch_param!=null)
		{
			if(ch_param.equalsIgnoreCase("STANDARD_QC"))
			{
				result.addCheck(EnumStationQcChecks.NO_LAT_LONG);
				result.addCheck(EnumStationQcChecks.NO_RFC);
				result.addCheck(EnumStationQcChecks.INVALID_ROUTE);
				result.addCheck(EnumStationQcChecks.HAS_LRS_NO_ROUTE);
				result.addCheck(EnumStationQcChecks.HAS_LRS_NO_SECLEN);
				result.addCheck(EnumStationQcChecks.HAS_LRS_NO_DFO);
			}
			else
			{
				// Ids are separated by spaces and decoded one at a time. addCheck throws if
				// WRONG_REGION appears after another id.
				String[] chParams=StringTool.split(ch_param, ' ');
				for(String chParam:chParams)
				{
					EnumStationQcChecks qc=EnumStationQcChecks.decode(chParam);
					result.addCheck(qc);
				}
			}
		}
		else
		{
			for(EnumStationQcChecks qc:EnumStationQcChecks.values())
			{
				if(qc!=EnumStationQcChecks.WRONG_REGION)
				{
					result.addCheck(qc);
				}
			}
		}
		// where should the non-matches be posted?
		result.outputAction=OutputActionType.fromParam(command.getParam(2, null));
		// an input station group?
		String inGrp=command.getParam(1, null);
		// For WRONG_REGION the second parameter names the primary region group, so inputGroup
		// doubles as the region to verify.
		if(inGrp!=null)
		{
			result.inputGroup=super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(inGrp);
		}

		// create or update the output group
		switch(result.outputAction)
		{
		case group_userdefined:
			// In this case the third parameter is itself the description of the group that
			// receives the failures.
			result.sgToStoreFails=super.getService().getPs().getPsSitegroup().getSiteGroupByDescription(command.getParam(2));
			break;
		case group_stationfinder:
			PrivateStationGroupManager psgm=super.getService().newPrivateStationGroupManager(user);
			// The user's Station Finder private group is obtained through a
			// PrivateStationGroupManager built for that user.
			result.sgToStoreFails=psgm.getForStationFinder(true);
			break;
		case list_to_screen:
			// This group is empty; treatErrors prints a station table instead of assigning when
			// the group's name is null.
			result.sgToStoreFails=new SiteGroup();
			break;
		case print_to_screen:
			// A null group makes treatErrors print only the per-check summary.
			result.sgToStoreFails=null;
			break;
		}
		return result;
	}
	/**
	 * Parsed command options that are shared by both check paths; needsLocations decides whether
	 * station loading fetches location data.
	 */
	class QCStationsParams
	{
		OutputActionType outputAction;
		SiteGroup inputGroup=null;
		SiteGroup sgToStoreFails=null;
		boolean needsLocations=false;
		boolean needsPrimaryRegions=false;
		final ArrayList<EnumStationQcChecks> checks=new ArrayList<EnumStationQcChecks>();
		/**
		 * WRONG_REGION cannot be added after any other check
		 */
		void addCheck(EnumStationQcChecks qc) throws Exception
		{
			// WRONG_REGION is accepted only while the list is still empty, and it returns early so
			// it sets neither flag.
			if(qc==EnumStationQcChecks.WRONG_REGION)
			{
				if(this.checks.size()>0)
				{
					throw new Exception("You must check for a wrong region independantly of any other checks");
				}
				this.checks.add(qc);
				return;
			}
			if(qc.needsLocations())
			{
				this.needsLocations=true;
			}
			if(qc.getRequestedGroups()==StationGroupCategory.regn)
			{
				this.needsPrimaryRegions=true;
			}
			this.checks.add(qc);
		}

		/**
		 * True only when WRONG_REGION is the one and only check, which sends doPerform to
		 * checkRegion.
		 */
		public boolean checkIsForWrongRegion()
		{
			return this.checks.size()==1 && this.checks.get(0)==EnumStationQcChecks.WRONG_REGION;
		}
	}
	private void checkAllOtherQC(QCStationsParams params, OutputData output, MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		// The progress target is the size of the input group, or the total number of sites when no
		// input group was given.
		int numberOfCheckedStations=(params.inputGroup==null) ? super.getService().getPs().getPsSite().numberOfSites(null,null) : super.getService().getPs().getPsSitegroup().getNumberOfStationsInGroup(params.inputGroup.getName());
		meter.setProgressTarget(numberOfCheckedStations);
		meter.setAddProgressUpdatesToHistory(false);
		StationRecordValidator out=new StationRecordValidator(params.checks,output,meter);
		if(params.inputGroup!=null)
		{
			// Stations are streamed into the validator rather than collected first; location data
			// is requested only if a selected check needs it.
			super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP,params.inputGroup.getName(), false, params.needsLocations, -1, out);
		}
		else
		{
			super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL,null, false, params.needsLocations, -1, out);
		}
		// Failures are handled only after every station has passed through the validator.
		treatErrors(output,params.sgToStoreFails,consoleOut,meter);
	}

	private void checkRegion(SiteGroup primaryRegionGroup, OutputData output, SiteGroup _sgToStoreFails,MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		// The region group's current members are loaded first, then compared with the stations
		// that a spatial lookup on the group's GIS field value places in its area.
		meter.action("Selecting existing stations",primaryRegionGroup.getDescription());
		StationList primaryRegionStations=new StationList();
		super.getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP,primaryRegionGroup.getName(),false,false,-1,primaryRegionStations);
		meter.action("Selecting stations in area",primaryRegionGroup.getGISFieldValue(true));
		StationList stationsInArea=SiteFinderHelper.getByPrimaryRegionName(meter.getUser(),primaryRegionGroup.getGISFieldValue(true));
		// It is an error only when the group has members but the area yields none. If the group is
		// empty, every station in the area is counted as invalid.
		if(primaryRegionStations.size()>0 && stationsInArea.size()==0)
		{
			this.throwException("No stations found in area", primaryRegionGroup.getGISFieldValue(true));
		}
		for(TrafficMonitoringStation correctStation:stationsInArea)
		{
			// Only stations inside the area but missing from the group are flagged. Group members
			// outside the area are never examined. For example, area {1,2,3} and group {2,3,9}
			// give 1 invalid, 2 valid, and 9 ignored.
			if(!primaryRegionStations.hasSiteFromId(correctStation.getId()))
			{
				output.addQC(EnumStationQcChecks.WRONG_REGION, correctStation.getId(), correctStation.getClientID(), correctStation.getLatLng());
				output.invalidStations++;
			}
			else
			{
				output.validStations++;
			}
		}
		treatErrors(output,_sgToStoreFails,consoleOut,meter);

	}

	private void treatErrors(OutputData output, SiteGroup _sgToStoreFails,MonitorDisplay consoleOut, WimnetProgressMeter meter) throws Exception
	{
		// With no output group, the summary table always covers every enum check, including those
		// that were not requested, which show their zero counts.
		if(_sgToStoreFails==null)
		{
			// if we don't have an output group print the results to the screen
			printValidator(consoleOut,EnumStationQcChecks.values(),output.invalidChecks,output.validStations);
		}
		else
		{
			// A nameless group means list mode: one row per failing station, with site id, station
			// id, latitude and longitude.
			if(_sgToStoreFails.getName()==null)
			{
				consoleOut.printHeaderRow(new Object[]{"Site ID","Station ID","Latitude","Longitude"});
				for(OutputDataOneStation station:output)
				{
					consoleOut.printBodyRow(new Object[]{station.ID,station.stationID,station.latLng[0],station.latLng[1]});
				}
				consoleOut.printCloseTable();
			}
			else
			{
				// assign any invalid stations to _sgToStoreFails
				if(output.size()==0)
				{
					return;
				}
				// The progress target is the total number of failing stations, and the shared
				// counter i advances across both loops below until it reaches it.
				meter.action("Updating errors",output.size());
				meter.setProgressTarget(output.size());
				PsSiteGroup psG=getService().getPs().getPsSitegroup();
				int i=0;
				// assign stations that aren't linked to the output site group
				PsSiteGroup.StationStationGroupAssignment ssgA=psG.newBulkAssignment(meter.getUser(),true,false);
				try
				{
					for(OutputDataOneStation error:output)
					{
						if(!error.alreadyInGroup)
						{
							ssgA.addStationToGroup(error.ID,_sgToStoreFails.getName(), error.message.toString());
							meter.progress(i++);
						}
					}
				}
				finally
				{
					// Closing in finally releases the bulk assignment even when adding a station
					// throws.
					ssgA.close();
				}
				// assign stations that are already linked to the output site group
				for(OutputDataOneStation error:output)
				{
					// Stations already in the group are not re-added; only their relationship
					// comment is replaced with the merged message.
					if(error.alreadyInGroup)
					{
						psG.setStationRelationshipComment(meter.getUser(),error.ID,_sgToStoreFails.getName(), error.message.toString());
						meter.progress(i++);
					}
				}
			}
		}
	}

	/**
	 * Prints a summary of what wasn't found
	 */
	public static void printValidator(MonitorDisplay consoleOut,EnumStationQcChecks[] allchecks, int[] invalidChecks, int validStations)
	{
		// Each row pairs a check's description with its failure count, looked up by the check's
		// ordinal in invalidChecks.
		consoleOut.printHeaderRow(new String[]{"Validity Check","Stations"});
		for(EnumStationQcChecks c:allchecks)
		{
			consoleOut.printBodyRow(new Object[]{c.getDescription(),invalidChecks[c.ordinal()]});
		}
		consoleOut.printCloseTable();
	}

	/**
	 * This class runs the requested QC checks on every station it receives
	 * and records the failing checks and the valid/invalid counts in the output data.
	 */
	private class StationRecordValidator extends VehicleFilter
	{
		/**
		 * Applies the selected checks to each station streamed from the site query and writes the
		 * results into the shared OutputData.
		 */
		private final List<EnumStationQcChecks> allchecks;
		private WimnetProgressMeter meter;
		private int progress=0;
		private OutputData output;


		public StationRecordValidator(List<EnumStationQcChecks> _checks,OutputData out, WimnetProgressMeter meter)
		{
			this.allchecks=_checks;
			this.output=out;
			this.meter=meter;
		}
		@Override
		protected boolean doFilterOther(Object object) throws Exception
		{
			// Progress advances for every object received, including objects that are not
			// stations.
			meter.progress(progress++);
			if(object instanceof TrafficMonitoringStation)
			{
				return this.doFilter((TrafficMonitoringStation)object);
			}
			else
			{
				// Objects that are not stations are not checked and not counted.
				return true;
			}
		}
		protected boolean doFilter(TrafficMonitoringStation tms) throws Exception
		{
			boolean noError=true;
			for(EnumStationQcChecks c:this.allchecks)
			{
				// A station with two failing checks adds one to each check's count but adds only
				// one to invalidStations.
				if(c.isInvalid(tms, null))
				{
					this.output.addQC(c, tms.getId(), tms.getClientID(), tms.getLatLng());
					noError=false;
				}
			}
			if(noError)
			{
				output.validStations++;
			}
			else
			{
				output.invalidStations++;
			}
			return true;
		}
	}
	/**
	 * Equivalent to a Map<Station,List<Errors>>
	 */
class OutputData extends VehicleFilter implements Iterable<OutputDataOneStation>
{
	/**
	 * Failing stations keyed by site id, so each station appears once however many checks it
	 * fails.
	 */
	public final HashMap<Integer,OutputDataOneStation> errors=new HashMap<Integer,OutputDataOneStation>();
	/**
	 * Comments that already exist on output group memberships, keyed by site id; they are filled
	 * while the group is preloaded.
	 */
	private final HashMap<Integer,String> existingComments=new HashMap<Integer,String>();
	private final StationList existingStations=new StationList();
	/**
	 * One counter per enum check, indexed by ordinal.
	 */
	public final int[] invalidChecks=new int[EnumStationQcChecks.values().length];
	public int validStations;
	public int invalidStations;
	/**
	 * When false, which is the summary mode, only the per-check counts are kept.
	 */
	private boolean keep;
	private OutputData(boolean _keep)
	{
		this.keep=_keep;
	}
	/**
	 * Called for each member of the output group during doPerform's preload; the object is cast
	 * directly to a station.
	 */
	@Override
	public boolean doFilterOther(Object obj)
	{
		TrafficMonitoringStation station=(TrafficMonitoringStation)obj;
		this.existingStations.add(station);
		if(station.getCommentForGroupEntry()!=null)
		{
			this.existingComments.put(station.getId(), station.getCommentForGroupEntry());
		}
		return true;
	}
	public void addQC(EnumStationQcChecks check,int siteID, String stationID,double[] latLng)
	{
		// The count is taken before the keep test, so the summary table works even when no station
		// details are stored.
		this.invalidChecks[check.ordinal()]++;
		if(!this.keep)
		{
			// nothing in here because we didn't ask for it!
			return;
		}
		// The first failure for a site creates its entry, seeded with any comment that site
		// already had in the output group.
		OutputDataOneStation outStation=this.errors.get(siteID);
		if(outStation==null)
		{
			outStation=new OutputDataOneStation(siteID,stationID,latLng,this.existingComments.get(siteID));
			this.errors.put(siteID,outStation);
		}
		// The alreadyInGroup flag decides whether treatErrors bulk-adds the station or only
		// updates its comment.
		if(existingStations.hasSiteFromId(siteID))
		{
			outStation.alreadyInGroup=true;
		}
		outStation.addToMessage(check);
	}
	public int size()
	{
		return this.errors.size();
	}

	public Iterator<OutputDataOneStation> iterator()
	{
		return this.errors.values().iterator();
	}
}
class OutputDataOneStation
{
	/**
	 * Check ids are separated by spaces, appended after any existing group comment.
	 */
	final StringBuilder message=new StringBuilder();
	public final int ID;
	public final String stationID;
	public final double[] latLng=new double[2];
	public boolean alreadyInGroup;

	public OutputDataOneStation(int _id,String _stationID,double[] _latLng,String existingMessage)
	{
		this.ID=_id;
		this.stationID=_stationID;
		// Only the first two coordinates are copied, so the array passed in must have at least two
		// elements.
		this.latLng[0]=_latLng[0];
		this.latLng[1]=_latLng[1];
		if(existingMessage!=null)
		{
			message.append(existingMessage);
		}

	}

	/**
	 * For example, message "A" plus check B gives "A B", and adding B again changes nothing. The
	 * duplicate test searches the whole message text, including any earlier comment.
	 */
	private void addToMessage(EnumStationQcChecks check)
	{
		if(message.length()>0)
		{
			if(message.indexOf(check.getId())>-1)
			{
				return;
			}
			message.append(" ");
		}
		message.append(check.getId());
	}

}
}
