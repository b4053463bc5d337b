/*
 * Writes a text script of one-line commands for a remote command processor, with lines starting "#
 * " treated as comments. toRemoteFunction builds each command as a function name, a space and
 * comma-separated arguments, and addProperty packs multi-value arguments as name=value; pairs. The
 * to... methods return that text, while the write... and print... methods send it through the
 * inherited print/println. As a vehicle consumer it turns each vehicle or tally into a show
 * command and each station into a property update. beforeOpen prints header comments only when
 * header lines were set first, through setOptions or initAddress.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.Road;
import com.wellalin.traffic.common.RoadwayLayoutEncoding;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyCycle;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Class to print / save commands to Wimnet through PAU scripts and
 * remote presentation layer functions 
 */
public class PAURawDataWriter extends VehicleConsumer
{
  /**
   * Separates the function name from its arguments, and replaces commas and tabs inside argument
   * values.
   */
  private static final char SPACE_DELIM = ' '; 

	public PAURawDataWriter()
	{
		super(1,false);
	}
	
	/**
	 * Used by both doFilter overloads; when set, each show command is preceded by a comment with
	 * the record time and the summary's incoming vehicle count.
	 */
	private boolean _printCommentVBV  = true;  // if true print comment with LocId and VehicleId for each VBV
	/**
	 * When set, ",delete" is appended to each showvehicle and showtally command.
	 */
	private boolean _shouldDeleteVBV  = true;	// if true W&T should delete the VBV/Tally after extracting it
	/**
	 * Header comment lines; while this is null, beforeOpen prints no header at all, and null
	 * entries inside the array are skipped.
	 */
	private String[] _headerPurpose   = null;

	public void setOptions(boolean printCommentVBV, boolean shouldDeleteVBV, String headerPurpose)
	{
		_printCommentVBV = printCommentVBV;
		_shouldDeleteVBV = shouldDeleteVBV; 
		// A null headerPurpose keeps any header lines already set rather than clearing them.
		if(headerPurpose!=null)
			_headerPurpose = new String[]{headerPurpose};
	}
	
	private void printHeaders() throws Exception
	{
		SimpleDateFormat sdf = TimeUtils.simpleDateFormat("dd MMMM yyyy hh:mm");
		printComment("Platform Administration Utility Script File");
		printComment("Created by: Wellalin Traffic Server Build 176900");
		printComment("Date: " + sdf.format(new Date(TimeUtils.now(true) )));
		// If the licence lookup throws, the client line is left out and the rest of the header is
		// still printed.
		try {
			printComment("Client: " + WimnetWebHelper.getWimnetService().getLicense().getCompanyId());
		} 
		catch (Exception e)
		{
			
		}
		// Only reached when _headerPurpose is non-null, so the array itself needs no null check
		// here.
		for(String s : _headerPurpose)
			if(s!=null)
				printComment(s);
		// The blank line separates the header block from the commands that follow.
		super.println();
	}
	
	@Override
	public void beforeOpen() throws Exception
	{
		if(_headerPurpose!=null) 
			printHeaders();
	}
	
	/**
	 * Set output address, header lines and open the output
	 * @param address
	 * @param sourceOfData
	 * @param header1
	 * @param header2
	 * @throws Exception
	 */
	public void initAddress(Object address, String sourceOfData, String header1, String header2) throws Exception
	{
		super.setAddress(address); 
		// Turns off per-record comments and delete flags; the null argument leaves the old header
		// untouched, and the next line replaces it.
		setOptions(false,false,null);
		// header1 and header2 may be null, because printHeaders skips null lines.
		_headerPurpose = new String[] { 
				"Source: " + sourceOfData, 
				header1,
				header2
			};
		init((TrafficMonitoringStation) null); // opens the output, which prints the headers
	}	
	
	/**
	 * template method for concrete implementations to print out a comment/diagnostic information
	 * @param info
	 */
	public void printComment(String info)
	{
		super.println("# " + info);
	}

	public void printBlankLine()
	{
		super.println();
	}
	
	public void printClient_DBAnalyze(String fileName, int typeOfAnalysis, int minutesOfAnalysis)
	{
		super.println("database analyze " + fileName + " " + typeOfAnalysis + " " + minutesOfAnalysis);
	}

	
	public void printDeletePublication(String stationId, int year)
	{
		// Example: station "S1" and year 2020 give the line "deletepub S1,2020".
		String result = toRemoteFunction("deletepub", new Object[]{stationId,year});
		super.println(result);
	}
	
	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception
	{
		if(_printCommentVBV) {
			printComment(TimeUtils.formatDateTime(new Date(vehicle.getTime())) + " " + this.getSummary().numberVehiclesIn);
		}
		// Built by hand rather than through toRemoteFunction, so IDs are not trimmed or
		// comma-scrubbed; location 12 and ID 345 with deletion on give "showvehicle
		// 12,345,delete".
		super.print("showvehicle " + vehicle.getLocId() + "," + vehicle.getId());
		if(_shouldDeleteVBV) super.print(",delete");
		super.println();
		
		return true;
	}

	@Override
	public boolean doFilter(WimnetTally tally) throws Exception
	{
		if(_printCommentVBV)
			printComment(TimeUtils.formatDateTime(new Date(tally.getTime())) + " " + this.getSummary().numberVehiclesIn);
		// Same layout as the vehicle case, but with showtally and the tally's location and ID.
		super.print("showtally " + tally.getLocId() + "," + tally.getId());
		if(_shouldDeleteVBV) super.print(",delete");
		super.println();
		return true;
	}

	@Override
	public boolean doFilterOther(Object o) throws Exception
	{
		// Only stations produce output; any other object is ignored, yet true is still returned.
		if(o instanceof TrafficMonitoringStation) writeStation((TrafficMonitoringStation)o);
		return true;
	}
	
	public void writeLoadDatasourceFile(String dsPropertiesFileName)
	{
		String f = toRemoteFunction("loadds", new Object[]{dsPropertiesFileName});	
		super.println(f);
	}

	/**
	 * Set survey cycles from table lookup to the properties on a site
	 * @param stationId
	 * @param surveyType 
	 * @param cycle
	 */
	public void writeSurveyCycle(String stationId, String surveyType, TrafficSurveyCycle cycle)
	{
		if(cycle==null) return;
		// Example: surveyType "class" sets the station property "proc_scycle_class" to the cycle's
		// code.
		String prop = "proc_scycle_" + surveyType;
		writeSetStationProperty(stationId, prop, cycle.getCycleCode());
	}

	/**
	 * Set survey cycle on all stations in a group
	 * @param stationGroupDesc
	 * @param surveyType
	 * @param cycle
	 */
	public void writeSurveyCycleForGroup(String stationGroupDesc, String surveyType, TrafficSurveyCycle cycle) {
		if(cycle==null) return;
		String prop = "proc_scycle_" + surveyType + "=" + cycle.getCycleCode();
		// "stationgroup" targets every station in the group named by its description, where
		// single-station methods pass "station". The property arrives already joined as
		// name=value, without the trailing ';' that addProperty adds.
		String result = toRemoteFunction("setstationprop", new Object[]{"stationgroup",stationGroupDesc,prop});		
		super.println(result);
	}
	
	/**
	 * Shared formatter for the year/month/day dates in survey and time-filter commands.
	 */
	private SimpleDateFormat sdf_yyyy_MM_dd = TimeUtils.simpleDateFormat("yyyy/MM/dd");
	/**
	 * Add schedule event for this survey
	 * @param survey
	 */
	public void writeSurveyEvent(TrafficSurvey survey)
	{
		// Only the first device ID of the survey's field data is sent.
		String result = toRemoteFunction("newsurveycount", new Object[]{ survey.getStationId(),
				sdf_yyyy_MM_dd.format(new Date(survey.getScheduledStartTime())),
				survey.getTypeOfSurvey(), 
				survey.getProjectId(), 
				survey.getDurationDays(), 
				survey.field.getDeviceId(0), 
				survey.field.tech_install
			});		
		super.println(result);
	}

	public void writeTimeFilterEvent(String tfdescription, String objectid, long date, boolean onoff, String information, int days)
	{
		String result = toRemoteFunction("updatetimefilter2", new Object[]{tfdescription, objectid, sdf_yyyy_MM_dd.format(new Date(date)), onoff, information, days});		
		super.println(result);
	}
	
	
	/**
	 * Write timestamp used to create a PAU script
	 */
	public void writeTimeStamp()
	{
		String result = toRemoteFunction("version", new Object[]{"time"});		
		super.println(result);		
	}
	
	/**
	 * Create trafficserver commands to import from a stations.xml file
	 * @param file
	 */
	public void writeImportStationXML(File file, int allowableFailures)
	{
		// A null file writes nothing.
		if(file==null) return;
		String result = toRemoteFunction("archiveimportxml", new Object[]{"stations",file.getAbsolutePath(),"false",allowableFailures});
		super.println(result);		
	}

	/**
	 * Create trafficserver commands to import from a publications.csv file
	 * @param file
	 */
	public void writeImportPublicationsCSV(File file, int allowableFailures, boolean overwrite)
	{
		if(file==null) return;
		// Same import function as the station import, with "publications" as the kind and an extra
		// overwrite flag.
		String result = toRemoteFunction("archiveimportxml",
				new Object[]{"publications",file.getAbsolutePath(),"false",allowableFailures,overwrite});
		super.println(result);		
	}
	
	
	public void writeAddStationPub(String stationId, String statistic, int year, double value, String comment, AnnualPublicationAccuracy accuracyid, boolean jobkeygenerator, boolean addToReview)
	{
		writeAddPub(stationId, statistic, year, value, comment, accuracyid, jobkeygenerator, addToReview, "station");		
	}

	public void writeAddDirectionPub(String stationId, Compass direction, String statistic, int year, double value_dir1, double value_dir2, String comment, AnnualPublicationAccuracy accuracyid, boolean jobkeygenerator, boolean addToReview)
	{
		// Writes two addpub lines with refid type "direction". Each reference is the station ID,
		// then ':' and a direction; value_dir1 goes to the given direction and value_dir2 to its
		// opposite.
		writeAddPub(stationId + ":" + direction.toString(), statistic, year, value_dir1, comment, accuracyid, jobkeygenerator, addToReview, "direction");		
		writeAddPub(stationId + ":" + direction.getOppositeDirectionCompass().toString(), statistic, year, value_dir2, comment, accuracyid, jobkeygenerator, addToReview, "direction");		
	}
		
	public void writeAddPub(String stationId, String statistic, int year, double value, String comment, AnnualPublicationAccuracy accuracyid, boolean jobkeygenerator, boolean addToReview, String refidtype)
	{
		// accuracyid must be non-null because its index is read here; the boolean flags are
		// written as true or false.
		String result = toRemoteFunction("addpub", new Object[]{stationId,year,statistic,value,comment,accuracyid.getIndex(),jobkeygenerator,addToReview,refidtype});		
		super.println(result);
	}

	public void writeExecPAU(File pau, int errorsBeforeExit)
	{
		// pau must not be null, since its absolute path is read.
		String result = toRemoteFunction("pauexec", new Object[]{pau.getAbsolutePath(), errorsBeforeExit});
		super.println(result);		
	}
	
	public void writeAssignStationToGroup(String stationId, String groupDescription)
	{
		// Writes nothing when either argument is null.
		if(stationId==null ||  groupDescription==null) return;
		String result = toRemoteFunction("assignstationgroup", new Object[]{stationId, groupDescription});		
		super.println(result);
	}

	public String toAddStationToGroup(TrafficMonitoringStation spn, String stationGroupDesc)
	{
		// Returns the command instead of printing it, and uses the station's client ID as the
		// station reference.
		return toRemoteFunction("assignstationgroup", new Object[]{spn.getClientID(), stationGroupDesc});
	}

	public void writeCreateGroup(SiteGroup group)
	{
		// A null group writes nothing.
		if(group==null) return;
		writeCreateGroup(group.getDescription(), group.getCategory(), group.getYear());
	}
	
	public void writeCreateGroup(String description, StationGroupCategory category, int year)
	{
		String data = toRemoteFunction("createstationgroup", new Object[]{description, category, year});
		super.println(data);		
	}

	public String toCreateStationToGroup(SiteGroup group)
	{
		return toRemoteFunction("createstationgroup", new Object[]{group.getDescription(), group.getCategory(), group.getYear()});	
	}

	public String toCreateStation(TrafficMonitoringStation station, String primaryRegion)
	{
		// A null station yields null instead of a command.
		if(station==null) return null;
		
		// One decimal place is kept for the default limit, so 60 is sent as "60.0".
		DecimalFormat df = new DecimalFormat("0.0");

		RoadwayLayoutEncoding rle = new RoadwayLayoutEncoding();
		// The station's layout is encoded into the single location-code argument.
		String locCode = rle.encode(station);
		
		StringBuilder refProps = new StringBuilder();
		StringBuilder tmgProps = new StringBuilder();

		// only send lat/lng when a latitude is set
		double[] ll = station.getLatLng();
		// Latitude and longitude are sent together, gated only on a non-zero latitude; unlike
		// toSetStationProp, these keys carry no "ref_" prefix.
		if(ll[0]!=0) {
			addProperty(refProps,"latitude",ll[0]);
			addProperty(refProps,"longitude",ll[1]);
		}
		
		// set description and road
		addProperty(refProps, "description", station.getDescription());
		addProperty(refProps, "road", station.getRoad());
		// LRS values go into a second property bundle, kept apart from the reference properties.
		addProperty(tmgProps, TrafficMonitoringStation.TAG_LRSDFO, station.getLRS().getLRSDFO(-1));
		addProperty(tmgProps, TrafficMonitoringStation.TAG_LRSID, station.getLRS().getLRSId(-1));
		
		// Both StringBuilders are passed as objects; toRemoteFunction turns them into text, and an
		// empty bundle becomes the single-space placeholder.
		String data = toRemoteFunction("createstation", new Object[]{
				station.getClientID(), 
				station.size(), 
				locCode, 
				station.getVehicleClassifier(), 
				station.getDataStorageType(), 
				station.getState(), 
				df.format(station.getDefaultLimit()), 
				primaryRegion, 
				refProps, 
				tmgProps
			});
		return data;
	}

	public void writeCreateStation(TrafficMonitoringStation station, String primaryRegion)
	{
		super.println(toCreateStation(station, primaryRegion));
	}

	public void writeStation(TrafficMonitoringStation spn)
	{
		super.println(toSetStationProp(spn));
	}

	public String toTCDBAddStation(String orgId, TrafficMonitoringStation spn)
	{
		double[] ll = spn.getLatLng();
		// Latitude and longitude are sent even when zero, unlike the create and set-property
		// commands.
		return toRemoteFunction("tcdbaddstation", new Object[]{ orgId, spn.getClientID(), ll[0], ll[1], spn.size(), spn.getDescription(), spn.getPostedRouteNumber(), spn.getLRSDFO() });		
	}
	
	public void writeTCDBAddStation(String orgId, TrafficMonitoringStation spn)
	{
		super.println(toTCDBAddStation(orgId, spn));
	}
	
	public void writeCheckStationExists(String stationId, boolean useStationIdSystem)
	{
		String f = toRemoteFunction("showstation", new Object[]{stationId, "exists", useStationIdSystem});	
		super.println(f);
	}
	public void writeCloneStation(String oldStationId, String newStationId, String road)
	{
		String cmd = toRemoteFunction("stationclone", new Object[]{oldStationId, newStationId, road} );
		super.println(cmd);
	}

	public void writeCreateVirtualByLocId(String NewStationId, String[] LocClientId, String primaryRegion)
	{
		// Built by hand, so values are not trimmed or comma-scrubbed; "locids" is the first
		// argument after the function name.
		StringBuilder result = new StringBuilder();
    result.append("createvirtualstation locids");
    result.append(',');
    result.append(primaryRegion);
    result.append(',');
    result.append(NewStationId);
    result.append(',');
		boolean one = false;
		// Only the first two entries of LocClientId are read, so the array needs at least two
		// elements; null entries are skipped without leaving an empty slot. Region "R", station
		// "V1" and {null,"B"} give "createvirtualstation locids,R,V1,B".
		if(LocClientId[0]!=null){
      result.append(LocClientId[0]);
      one = true;
		}
		if(LocClientId[1]!=null){
			if(one) result.append(',');
      result.append(LocClientId[1]);
		}
		super.println(result.toString());
	}
	
	public String toDeleteStation(String stationId, boolean deletePubs)
	{
		return toRemoteFunction("deletestation", new Object[]{stationId,deletePubs});
	}
	
	/**
	 * Set a single station property to value
	 * @param stationId
	 * @param propName
	 * @param propValue
	 */
	public void writeSetStationProperty(String stationId, String propName, Object propValue)
	{
		super.println(toSetStationProp(stationId, propName, propValue));
	}

	public void writeSetStationProperty(String stationId, StationFieldEnum property, Object value)
	{
		// The enum supplies the full property code that is used as the property name.
		writeSetStationProperty(stationId, property.getPAUStationCodeFull(), value);
	}
	
	public void writeSetStationLatLng(String stationId, double lat, double lng)
	{
		StringBuilder result = new StringBuilder();
		// Both coordinates are written with the "ref_" prefix, even when they are zero.
		addProperty(result, "ref_latitude", lat);
		addProperty(result, "ref_longitude", lng);
		String f = toRemoteFunction("setstationprop", new Object[]{"station", stationId, result.toString()});	
		super.println(f);
	}
	
	public void writeSetLocationProp(int locid, LanePurpose lp)
	{
		StringBuilder result = new StringBuilder();
		// The lane purpose is stored under "mfr" as its numeric index.
		addProperty(result, "mfr",        lp.getIndex());
		String f = toRemoteFunction("setstationprop", new Object[]{"location", locid, result.toString()});	
		super.println(f);
	}

	public void writeDeleteLocation(int locId) {
		String f = toRemoteFunction("deletelocation", new Object[]{locId});	
		super.println(f);
	}
	
	public String toAddRoute(Road r)
	{
		// r.getRouteNumber() must be non-null; the route system is sent as its ID.
		return toRemoteFunction("addroute", new Object[]{ 
				r.getRouteNumber().getSystemCode().getId(),
				r.getRouteNumber().getNumber(),
				r.getClientId(),
				r.getDescription()
			});		
	}

	// Format properties with primary key
	public String toSetStationProp(String stationId, String propName, Object propValue)
	{
		StringBuilder props = new StringBuilder();
		// A null or empty value leaves props empty, so the command ends in a placeholder: station
		// "S1" gives "setstationprop station,S1, ".
		addProperty(props, propName, propValue);
		return toRemoteFunction("setstationprop", new Object[]{"station", stationId, props.toString()});
	}

	public String toSetStationProp(TrafficMonitoringStation spn)
	{
    final StringBuilder result = new StringBuilder();
		// The station's raw properties go first, and the "ref_" fields below are appended after
		// them.
		Map<String,String> p = spn._getAllProperties();
		for (final Map.Entry<String, String> e : p.entrySet())
			addProperty(result, e.getKey(), e.getValue());

    addSecretRef("description", spn.getDescription(), result);
    addSecretRef("roadno", spn.getPostedRouteNumber(), result);
    // Road class and LRS DFO are sent only when positive. Latitude and longitude are each checked
    // for zero on their own, not together as in toCreateStation.
    if(spn.getRoadClassAsInt()>0) addSecretRef("roadclass", spn.getRoadClassAsInt(), result);
    addSecretRef("road", spn.getRoad(), result);
    addSecretRef("city", spn.getCity(), result);
    addSecretRef(TrafficMonitoringStation.TAG_LRSID, spn.getLRSId(), result);
		if(spn.getLRSDFO()>0) addSecretRef(TrafficMonitoringStation.TAG_LRSDFO, spn.getLRSDFO(), result);
    
		double ll[] = spn.getLatLng();
		if(ll[0]!=0) addSecretRef("latitude", ll[0], result);
		if(ll[1]!=0) addSecretRef("longitude", ll[1], result);
		return toRemoteFunction("setstationprop", new Object[]{ "station", spn.getClientID(), result.toString()});
	}

	private boolean addSecretRef(String REF_FIELD, Object value, StringBuilder result)
	{
		// Skips null values and prefixes the name with "ref_"; it still returns true when
		// addProperty drops a value whose text is empty.
		if(value==null) return false;
		addProperty(result, "ref_" + REF_FIELD,   value);
		return true;
	}

	public String toSetLocationProp(LoggingPosition lp)
	{
    final StringBuilder result = new StringBuilder();
		addProperty(result, "clientid",   lp.getClientID());
		addProperty(result, "channel",    lp.getChannel());
    try 
    {
      // If reading the direction throws, the dir property is left out and the rest is still sent.
      addProperty(result, "dir", lp.getDirection().code());
    }
    catch (Exception e)
    { 
    	;
    }
		return toRemoteFunction("setstationprop", new Object[]{"location", lp.getId(), result.toString()});
	}

	public void writeSetVariable(String key, String value)
	{
		String f = toRemoteFunction("set", new Object[]{key, value});	
		super.println(f);
	}
	
	public void writeDeleteFile(String format, String key, String fileid) {
		String f = toRemoteFunction("deletefile", new Object[]{format, key, fileid});	
		super.println(f);		
	}

	public void writeDeleteRawFileByDatasource(String dsName, String offset) {
		// Uses the "bydatasource" format, with the data source name as key and the offset as file
		// ID.
		writeDeleteFile("bydatasource", dsName, offset);
	}

  public void writeMoveRawFileBetweenDatasources(String dsOrigin, String dsDest, String fileOffset) {
		String f = toRemoteFunction("movedsfile", new Object[]{dsOrigin, dsDest, fileOffset});	
		super.println(f);		
  }

	/**
	 * Print out a line of text designed to be piped to wimcmd as a list of comma separate values
	 * @param function
	 * @param params
	 */
	public void printRemoteFunction(String function, Object[] params)
	{
		// Public entry for sending any function through the same argument formatting.
		String result = PAURawDataWriter.this.toRemoteFunction(function, params);
		super.println(result);		
	}

	
	private void addProperty(final StringBuilder result, Object name, Object value)
	{
		// A null value, or one whose text is empty, leaves the property out entirely. Each pair
		// ends with ';', so name "road" with value "A1" gives "road=A1;".
		if(value==null) return;
		// skip properties whose value is empty
		String v = value.toString();
		if(v.length()==0) return;
		result.append(name);
		result.append('=');
		result.append(convertSpacesAndDelim(v));
		result.append(';');
	}

	/**
	 * Process a set of parameters into a function that Wimcmd can process
	 * @param function
	 * @param params
	 * @return the command line
	 */
  private String toRemoteFunction(String function, Object[] params)
  {
    final StringBuilder result = new StringBuilder();
    result.append(function);
    result.append(SPACE_DELIM);
    for (int i = 0; i < params.length; i++) 
    {
      // Every argument keeps its slot: function "f" with {"a", null, "b"} gives "f a, ,b", so
      // positions after an empty argument do not shift.
      if (i > 0) result.append(',');  // add a comma between arguments
      boolean wasAdded = false;
      if (params[i] != null) 
      {
        final String p = params[i].toString();
        if (p.length() > 0){
          result.append(convertSpacesAndDelim(p));  // clean up params
          wasAdded = true;
        }
      }
      if(wasAdded == false){
        result.append(" ");  // placeholder for an empty argument
      }
    }
    return result.toString();
  }

  /**
   * Trim the value and replace commas and tabs with spaces
   * @param value
   * @return String
   */
  private String convertSpacesAndDelim(String value)
  {
    // commas separate params, so they can't appear inside a value
    return value.trim().replace(',', SPACE_DELIM).replace('\t', SPACE_DELIM);
  }  
	
}
