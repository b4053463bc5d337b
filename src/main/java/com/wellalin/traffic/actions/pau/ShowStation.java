/*
 * Implements the showstation console command, which looks up one traffic monitoring station by
 * station id or device id. It then either reports whether the station exists or prints a property
 * table for it. doPerform reads up to three positional parameters, picks a display mode from the
 * second, and routes to an existence check or to the short or long printer. Both printers load the
 * station, its public groups, related virtual stations, relationships and road sections within 0.1
 * km, then pass them all to printStation, which writes one table. The long form also appends the
 * raw property map, and the command returns the internal station id, or -1 for the existence mode
 * and for failed lookups.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactor;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficFactorsVehClass;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStationRelationship;
import com.wellalin.traffic.processor.StationFactorFinder;
import com.wellalin.traffic.ps.PsRoadwaySections;
import com.wellalin.traffic.ps.PsSectionSearchKey;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.tagext.laf.StationExistenceCheck;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShowStation extends WellalinSystemCommand
{
	/**
	 * Used by format for every time-factor value: three fixed decimals, so 0.9512 prints as 0.951.
	 */
	private DecimalFormat df3 = new DecimalFormat("0.000");
	
	public ShowStation()
	{
	}
	
	public void initInfo(WellalinSystemCommandInfo result)
	{
    	result.command = "showstation";
    	result.summaryInfo = "Shows the attributes of one traffic station";
	    result.contextInfo = "Use this to locate a station by either its station id or its device id";
    	result.returnValue = "Site id";
    	result.isLongRunning = false;	
    	result.shouldLog = false;
    	result.printResultOnCompletion = CompletionPrintOperation.printnothing;
	}

	/**
	 * Output modes are matched against the second parameter by exact, case-sensitive constant name
	 * through valueOf, so only exists, sh and ln are accepted; the help text lists them through
	 * values() with getId returning that same name.
	 */
	enum ShowStationDisplayOption implements NameDescriptionInterface
	{
		exists ("Tests for existence of the station"),
		sh ("Short list of station properties"),
		ln ("Long list of station properties");
		
		private String desc;
		
		ShowStationDisplayOption(String d)
		{
			desc = d;
		}
		
		public String getDescription()
		{
			return desc;
		}
		
		public String getId() 
		{
			return name();
		}
	}
	
	@Override
	public void printHelpUsage(User user, MonitorDisplay out)
	{
		out.printCommandSyntax(getCommand(), "stationid,outputtype,propertyprefix");
		out.printHelpParameter("stationid", ParamRequiredStatus.always, "The station id or monitoring device id.");
		out.printHelpParameter("outputtype", ParamRequiredStatus.notrequired, "The type of output", null, 
				ShowStationDisplayOption.values()
				);
		// The third parameter is shared: ln uses it as a property-name prefix, exists parses it as
		// a boolean, and sh ignores it.
		out.printHelpParameter("param", ParamRequiredStatus.depends,
				"This depends on the outputtype parameter. If using the long version, only station properties beginning with 'param' will be displayed. If checking for existence, param can be a boolean value indicating whether to use the station identification system or not"
				);
		out.printExample(this.getCommand(), "abc123," + ShowStationDisplayOption.exists + ",false", 
				"Tests whether the station 'abc123' exists. Only look for exact matches", null);
		out.printExample(this.getCommand(), "0134525," + ShowStationDisplayOption.ln + ",ref_", 
				"Displays all reference properties of station '0134525'", null);
	}	
	
	@Override
    protected String doPerform(PAUCommandStructure command, ScriptExecutionEnvironment env, MonitorDisplay out, WimnetProgressMeter meter) throws Exception
    {
        // A missing or unrecognised output type falls back to the short listing, because the
        // valueOf failure below is swallowed.
        ShowStationDisplayOption showProps = ShowStationDisplayOption.sh;
		String stationId = command.getParam(0);
		try
		{
			showProps = ShowStationDisplayOption.valueOf(command.getParam(1));
		}
		catch (Exception ex)
		{
		}
		
		// Both variables come from the same third parameter. parseBoolean yields true only for the
		// text true in any letter case, so a prefix such as ref_ leaves useStationIdSystem false.
		// If the parameter cannot be read, both keep these defaults, and a null prefix lists every
		// property in ln mode.
		boolean useStationIdSystem = false;
		String prefix = null;
		try
		{
			prefix = command.getParam(2);	// Applies only to "ln" option
			useStationIdSystem = Boolean.parseBoolean(prefix);  // Applies only to the "exists" option
		}
		catch (Exception ex) 
		{
		}
		
		// Stays -1 in exists mode, so that mode returns -1 whatever it finds; sh and ln replace it
		// with the internal id, or with their own -1 on failure.
		int stationid = -1;
		switch (showProps)
		{
		case exists:
			if (useStationIdSystem)
				printExists_UseStationIDSystem(stationId, out);
			else
				printExists_LiteralCheck(stationId, out);
			break;
		case sh:
			stationid = printShortVersion(stationId, out);
			break;
		case ln:
			stationid = printLongVersion(stationId, prefix, out);
			break;
		default:
			break;
		}
		return Integer.toString(stationid);
    }
	
	/**
	 * Normalises the requested id through the application's station identification scheme and
	 * regional hierarchy before searching, so the id searched for can differ from the one typed.
	 * On success the stored station id is reported; otherwise the normalised id that was searched
	 * for is reported.
	 */
	private void printExists_UseStationIDSystem(String requestedId, MonitorDisplay out) throws Exception
	{
		StationIdentification sidSystem = getService().getApplicationCustomizationFactory().newStationIdentification();
		sidSystem.decode(requestedId, 
				getService().getApplicationCustomizationFactory().getRegionalHierarchy());
		String searchedId = sidSystem.toStationId(0);

		StationExistenceCheck sec = new StationExistenceCheck(searchedId, requestedId,
				getService().getPs().getPsSite(),
				getService().getLicense().hasFHWA());
		if (sec.found())
			printExistsResult(out, true, requestedId, sec.existingStationId);
		else
			printExistsResult(out, false, requestedId, searchedId);
	}
	
	/**
	 * Looks the id up exactly as given, with the last lookup flag false. Any exception, including
	 * the NullPointerException a null station would cause, is reported as not found, with the
	 * requested id echoed in place of a station id.
	 */
	private void printExists_LiteralCheck(String requestedId, MonitorDisplay out)
	{
		try
		{
			TrafficMonitoringStation site = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, 
					requestedId, false);
			printExistsResult(out, true, requestedId, site.getClientID());
		}
		catch (Exception ex)
		{
			printExistsResult(out, false, requestedId, requestedId);
		}
	}
	
	/**
	 * Prints one space-separated line, e.g. abc123 true 0134525 when found or abc123 false abc123
	 * when not.
	 */
	private void printExistsResult(MonitorDisplay out, boolean wasFound, String requestedId, String otherID)
	{
		out.println(requestedId + " " + wasFound + " " + otherID);
	}
	
	/**
	 * Any exception, from the station lookup, from any follow-up query or from printing, is
	 * reported as a missing station and returns -1, so a failure after the table has started
	 * leaves partial output followed by that error.
	 */
	private int printShortVersion(String stationId, MonitorDisplay out)
	{
		try
		{
			TrafficMonitoringStation site = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, 
					stationId, true);
			SiteGroupList groups = getService().getPs().getPsSitegroup().getPublicStationGroups(site.getId());
			StationList relatedVirtuals = new StationList();
			getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_VIRTUALSTATIONS, site.getId(), false, false, -1, relatedVirtuals);
			List<TrafficMonitoringStationRelationship> relationships = getService().getPs().getPsSite().getRelationships(site.getClientID());
			// Road sections are gathered within 0.1 km of the station's coordinates.
			List<String> nearestRoadSections = getNearestLRS(site, 0.1);
			// The previous calendar year selects which factors printStation shows; the true flag
			// asks for logging positions.
			printStation(site, true, groups, relatedVirtuals, nearestRoadSections, TimeUtils.currentYear() - 1, relationships, out);
			return site.getId();
		}
		catch (Exception ex)
		{
			out.printError("Station does not exist: " + stationId);
			return -1;
		}
	}

	/**
	 * Builds the same table as printShortVersion, then lists raw properties after a separator.
	 * With a null prefix every entry is listed; otherwise only keys starting with the prefix are
	 * kept, compared case-sensitively, so ref_ keeps ref_count but not REF_count.
	 */
	private int printLongVersion(String stationId, String propPrefix, MonitorDisplay out)
	{
		try
		{
			TrafficMonitoringStation site = getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, 
					stationId, true);
			SiteGroupList groups = getService().getPs().getPsSitegroup().getPublicStationGroups(site.getId());
			StationList relatedVirtuals = new StationList();
			getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_VIRTUALSTATIONS, site.getId(), false, false, -1, relatedVirtuals);
			List<TrafficMonitoringStationRelationship> relationships = getService().getPs().getPsSite().getRelationships(site.getClientID());
			List<String> nearestRoadSections = getNearestLRS(site, 0.1);
			printStation(site, true, groups, relatedVirtuals, nearestRoadSections, TimeUtils.currentYear() - 1, relationships, out);
			out.println("-------------------------");
			Iterator<Map.Entry<String, String>> it = site._getAllProperties().entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String, String> entry = it.next();
				if (propPrefix != null)
				{
					if (entry.getKey().startsWith(propPrefix))
						out.println(entry.getKey() + " = " + entry.getValue());
				}
				else
					out.println(entry.getKey() + " = " + entry.getValue());
			}
			return site.getId();
		}
		catch (Exception ex)
		{
			out.printError("Station does not exist: " + stationId);
			return -1;
		}
	}
	
	/**
	 * Returns ids of roadway sections around the station, collected by the consumer. A first
	 * coordinate of exactly 0 is treated as having no position and yields an empty list without
	 * querying.
	 */
	private List<String> getNearestLRS(TrafficMonitoringStation site, double radiusKm)
	{
		double[] ll = site.getLatLng();
		MySectionConsumer out = new MySectionConsumer();
		if (ll[0] == 0)
			return out.result;
		try
		{
			// The search key is the two coordinates plus the radius in kilometres. A failed search
			// is ignored, and any sections consumed before the failure are still returned.
			getService().getPs().getPsRoadwaySections().getSections(PsSectionSearchKey.BY_CENTROID, new double[]{ll[0],ll[1],radiusKm}, -1, out);
		}
		catch (Exception ex)
		{			
		}
		return out.result;
	}
	
	/**
	 * Collects each section id as text in arrival order; consume returns true for every id.
	 */
	class MySectionConsumer implements PsRoadwaySections.SectionConsumer
	{
		List<String> result = new ArrayList<String>();
		
		public boolean consume(Object sectionID) throws Exception
		{
			result.add(sectionID.toString());
			return true;
		}
	}
	
	/**
	 * Renders one logging position as a single row: the location id in the first column, and
	 * channel, direction, purpose short id, lane and owner id joined in the second.
	 */
	private void printLocation(LoggingPosition lp, MonitorDisplay out)
	{
		out.printBodyRow(new Object[] {" Location " + lp.getId(), 
				"channel = " + lp.getChannel() + "; dir = " + lp.getDirectionTo() + "; purpose = " + lp.getMFR().getShortId() +
					"; lane = " + lp.getLane() + "; owner id = " + lp.getClientID()
		});
	}

	/**
	 * Writes one two-column table: fixed identity rows first, then optional blocks in a fixed
	 * order (positions, groups, virtual stations, road sections, factors, relationships), then
	 * closes it. A null list or a non-positive factor year skips its block, so callers can pass
	 * null for anything they did not load.
	 */
	public void printStation(TrafficMonitoringStation site, boolean printLocations, SiteGroupList groups, 
			StationList relatedVirtuals, List<String> nearestRoadSections, int showFactorYear, 
			List<TrafficMonitoringStationRelationship> relationships, MonitorDisplay out)
	{
		out.printHeaderRow(new String[] {"Property", "Value"});
		out.printBodyRow(new Object[] {"Wellalin Id", site.getId()});
		out.printBodyRow(new Object[] {"Station Id", site.getClientID()});
		out.printBodyRow(new Object[] {"Device Id", site.getLoggerSiteId()});
		out.printBodyRow(new Object[] {"Physicality", site.isPhysical() ? "Physical" : "Virtual"});
		out.printBodyRow(new Object[] {"Moni. Type", site.getMethodOfTrafficVolumeCounting()});
		out.printBodyRow(new Object[] {"Storage Type", site.getDataStorageType()});
		out.printBodyRow(new Object[] {"Region", site.getPrimaryRegionName()});
		out.printBodyRow(new Object[] {"RFC", site.getRoadClassAsInt(0)});
		out.printBodyRow(new Object[] {"LRS ID", site.getLRSId()});
		out.printBodyRow(new Object[] {"Route", site.getPostedRouteNumber()});
		out.printBodyRow(new Object[] {"Road", site.getRoad()});
		out.printBodyRow(new Object[] {"Description", site.getDescription()});
		out.printBodyRow(new Object[] {"Parent Station", site.getParentStationId()});
		
		if (printLocations)
		{		
			for (int i = 0; i < site.size(); i++)
			{
				printLocation(site.getPosition(i), out);
			}
		}
		
		if (groups != null)
		{
			for (int i = 0; i < groups.size(); i++)
			{
				SiteGroup group = groups.getGroup(i);  
				out.printBodyRow(new Object[] {"Group: " + group.getDescription(), group.getCategory().getDescription() + " : '" + group.getName() + "'"});
			}
		}
		
		if (relatedVirtuals != null)
		{
			for (int i = 0; i < relatedVirtuals.size(); i++)
			{
				TrafficMonitoringStation station = relatedVirtuals.get(i);  
				out.printBodyRow(new Object[] {"Virtual Station: " + station.getClientID(), station.getPostedRouteNumber()});
			}
		}

		if (nearestRoadSections != null)
		{
			for (String sectionID : nearestRoadSections)
			{
				out.printBodyRow(new Object[] {"LRS Section", sectionID});
			}
		}
		
		if (showFactorYear > 0)
		{
			// Factor errors are swallowed so the rest of the table still prints; rows written
			// before the failure stay in the output.
			try { printFactors(site, showFactorYear, out); } catch (Exception e) {}
		}
		
		if (relationships != null)
		{
			for (int i = 0; i < relationships.size(); i++)
			{
				TrafficMonitoringStationRelationship rel = relationships.get(i);
				out.printBodyRow(new Object[] {"Relationship: " + rel.id, rel.getRelType() + ": " + rel.getParentId() + " to " + rel.getChildId()});
			}
		}
		out.printCloseTable();
	}

	/**
	 * Resolves the annual-statistics factor set for the given year from the station and its parent
	 * station, then uses the station's road class to pick the vehicle-class factors. ACF reads
	 * index 0 of those, while growth reads the annual growth factors at the road-class index, e.g.
	 * class 3 reads growth value 3.
	 */
	private void printFactors(TrafficMonitoringStation site, int showFactorYear, MonitorDisplay out) throws Exception
	{
		StationFactorFinder sff = new StationFactorFinder(getService().getPs(), showFactorYear);
		TrafficFactorSet factors = sff.getFactorsForAnnualStats(site.getId(), site.getParentStationId());
		int rfc= site.getRoadClassAsInt(0);
		TrafficFactorsVehClass tfvc = factors.getClassFactors(rfc,0);
		out.printBodyRow(new Object[] {showFactorYear + " Factor: ACF", toRFCFactorString(tfvc.getACF(),0,rfc)});
		out.printBodyRow(new Object[] {showFactorYear + " Factor: Seasonal", toTimeFactorArrayString(factors.getSeasonalFactors())});
		out.printBodyRow(new Object[] {showFactorYear + " Factor: Daily", toTimeFactorArrayString(factors.getDailyFactors())});
		out.printBodyRow(new Object[] {showFactorYear + " Factor: Growth", toRFCFactorString(factors.getAnnualGrowthFactors(),rfc,rfc)});
	}

	/**
	 * Joins every value with single spaces via format, then appends origin and info, e.g. values
	 * 1.0, 0 and 0.9512 give 1.000 0 0.951 (origin : info).
	 */
	private String toTimeFactorArrayString(TrafficFactor factors)
	{
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < factors.size(); i++)
		{
			if (i > 0)
				result.append(' ');
			result.append(format(factors.getValue(i)));
		}
		result.append(" (");
		result.append(factors.getOrigin());
		result.append(" : ");
		result.append(factors.getInfo());
		result.append(")");
		return result.toString();
	}
	
	/**
	 * Prints only the value at factorIndex, unformatted, followed by origin, info and the road
	 * class in parentheses.
	 */
	private String toRFCFactorString(TrafficFactor factors, int factorIndex, int rfc)
	{
		StringBuilder result = new StringBuilder();
		result.append(factors.getValue(factorIndex));
		result.append(" (");
		result.append(factors.getOrigin());
		result.append(" : ");
		result.append(factors.getInfo());
		result.append(" : ");
		result.append(rfc);
		result.append(")");
		return result.toString();
	}

	/**
	 * Exact zero prints as a bare 0 rather than 0.000; all other values get three decimals.
	 */
	private String format(double value)
	{
		return value == 0 ? "0" : df3.format(value);
	}

}
