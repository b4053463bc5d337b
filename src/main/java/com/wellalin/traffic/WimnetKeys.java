/*
 * Defines shared string constants used as parameter and tag names, grouping selectors, stream and
 * display identifiers, and line endings, plus a set of mutable page file names used to build
 * browser links. The final constants never change, so code that matches on them must use the exact
 * strings shown; several of them differ only by a leading underscore or share one value. The
 * non-final link fields start with defaults. setBrowserLinkConfiguration can later overwrite them
 * all together, and TCDB_JSP builds a link from one of them, so code that reads them before that
 * call sees the defaults. The static initializer replaces EOL_PLATFORM once, when the class is
 * loaded.
 */
package com.wellalin.traffic;

import java.security.AccessController;

/**
 * Every member is static, so one set of values is shared by the whole class loader: the final
 * fields are fixed strings and the non-final fields are process-wide settings.
 */
public class WimnetKeys
{
	public static final String BLANK = "";
	
	public static final String VALUE_ON = "on";
	
	//<systemtag>
	public static final String KEY_UPDATECONTEXT = "_updatecontext";  //json supplied dimension substitutions (flexible lists usually)
	//the tag _datatype or datatype is complicated because there are several different reports that have similar tables
	public static final String KEY_DRILLDATATYPE = "datatype"; //only for data drill reports
	public static final String KEY_DATA_TYPE = "_datatype"; //even for modules that handle data type dynamically (flex reports for example) don't use type since it can mask json overrides!
	public static final String KEY_DESCRIPTION = "_description";

	public static final String KEY_GROUPNAME = "groupname";
	public static final String KEY_GROUPDESC = "groupdesc";
	public static final String KEY_GROUPCAT = "groupcat";
	
	public static final String KEY_LOCATIONS = "locations";
	public static final String KEY_REPORTNAME = "reportname";
	public static final String KEY_TEMPLATEID = "templateid";
	public static final String KEY_TEMPLATERESULT = "result"; //generated template short name that gets stored in repindex table and accessed in reports
	public static final String KEY_SITEID = "siteid";
	public static final String KEY_OWNERSITEID = "ownersiteid"; //sites can be system wide, this is owner of site, assignable on site maint.
	/**
	 * Underscore-prefixed keys such as this one are distinct from their bare forms, so "_key" and
	 * "key" never match each other.
	 */
	public static final String KEY_KEY = "_key";
	public static final String KEY_INDEX = "_index"; //careful!!!
	public static final String KEY_LANGUAGE = "_language";
	public static final String KEY_UNITS = "units";
	public static final String KEY_TAGID = "tagid";
	public static final String KEY_FILEID = "fileid";
	public static final String KEY_TALLYID = "tallyid";
	public static final String KEY_VEHID = "vehid";
	public static final String KEY_VEHICLEIDS = "vehicleids";
	public static final String KEY_VEHIMGID = "imgid";

	/**
	 * The stored string is "_orderby" rather than one derived from the field name, so callers
	 * should refer to the constant and not spell the key by hand.
	 */
	public static final String KEY_SORTORDER = "_orderby";
	public static final String KEY_SORTBY = "sortby";
	public static final String KEY_GROUPBY = "groupby";
	public static final String KEY_PASSWORD = "_password";
	/**
	 * These bounds ("_from", "_to") are separate keys from the date-specific "_datefrom"/"_dateto"
	 * and the year, month, day and hour ranges below, so each range is read under its own pair.
	 */
	public static final String KEY_FROM = "_from";
	public static final String KEY_TO = "_to";
	public static final String KEY_FROMHOUR = "fromhour"; //for hourly volume report
	public static final String KEY_TOHOUR = "tohour";
	public static final String KEY_BINS = "bins"; //array for hourly volume report
	public static final String KEY_BINSTART = "binstart";
	public static final String KEY_BINWIDTH = "binwidth";
	public static final String KEY_BINLENGTH = "binlength";  //for axle spacing and length bins report
	public static final String KEY_TRAPLENGTH = "traplength";
	public static final String KEY_TIMETOLERANCEMIN = "timetolerancemin";
	public static final String KEY_MASSTOLERANCE = "masstolerance";
	public static final String KEY_STARTUNITS = "startunits";
	public static final String KEY_TARGETVEHICLE = "targetvehicle"; //used for summary statistics to compare similar vehicles
	public static final String KEY_TARGETVALUE = "targetvalue";
	public static final String KEY_EXCLUDEZEROWEIGHTS = "excludezeroweights";  //exclude incomplete records from daily reports and other special filtering
	public static final String KEY_DAYBINWIDTH = "daybinwidth";
	public static final String KEY_SPEEDSTART = "speedstart";
	public static final String KEY_SPEEDEND = "speedend";
	public static final String KEY_MASSSTART = "massstart";
	public static final String KEY_METHOD = "method";
	public static final String KEY_ACTUAL_OR_ALL = "actualorall";
	public static final String KEY_LOG = "log";
	public static final String KEY_GVMMIN = "gvmmin";
	public static final String KEY_MASSBINS = "massbins";
	public static final String KEY_MINGROUPS = "mingroups"; //vehicle repetitions - used by various algorithms and rule editor.
	public static final String KEY_VEHGVM = "vehgvm";
	public static final String KEY_COLS = "cols";
	public static final String KEY_NUMAXLES = "numaxles";
	public static final String KEY_NUMGROUPS = "numgroups";
	public static final String KEY_MAXNUMBER = "maxnumber";
	public static final String KEY_USETAGGEDVEHS = "usetaggedvehs";
	public static final String KEY_CLASSCOUNT = "classcount"; //used to split the analyze file transaction fan out
	public static final String KEY_BASESPEED = "basespeed";
	public static final String KEY_RECORDEDMINVEHLENGTH = "recordedminvehiclelength"; //can be smaller than pay length for concurrent vehicle remedy
	public static final String KEY_BASEGVM = "basegvm";
	public static final String KEY_TOLERANCE_HOURS = "tolerancehrs";
	public static final String KEY_TEMPFILE = "tempfile";
	public static final String KEY_SPECIALFILTERING = "specialfiltering"; //used in Templates for vehicle emulation
	public static final String KEY_VEHCLASSFILTERING = "vehclassfiltering"; //for non standard vehicle classes, like report class, can perform analysis with different class
	public static final String KEY_ALLOWEDCLASSES = "allowedclasses"; //array of allowed vehicle classes for filters (often used with vehclassfiltering tag)
	public static final String KEY_CLASSTYPE = "classtype"; //various uses for selecting a class of similar objects, like entity types, time series...
	public static final String KEY_CLASS_DS = "datasource"; //vehicle classification is the default source!
	public static final String KEY_MAXLISTSIZE = "maxlistsize";
	public static final String KEY_LOADRULE = "loadrule"; //triggers rulebook to be loaded - overrides default filter rules - special load rules, not to be confused with vif rules
	public static final String KEY_RULETYPE = "ruletype"; //for Template special filters
	
	public static final String KEY_DATEFROM = "_datefrom";
	public static final String KEY_DATETO = "_dateto";
	
	public static final String KEY_YEAR = "year";
	public static final String KEY_YEARS = "years";
	public static final String KEY_YEARFROM = "_yearfrom";
	public static final String KEY_YEARTO = "_yearto";
	public static final String KEY_MONTH = "month";
	public static final String KEY_MONTHFROM = "_monthfrom";
	public static final String KEY_MONTHTO = "_monthto";
	public static final String KEY_NUM_DAYS = "numdays"; //for viewing month from today
	public static final String KEY_DAY = "day";
	public static final String KEY_DAYFROM = "_dayfrom";
	public static final String KEY_DAYTO = "_dayto";
	public static final String KEY_HOURFROM = "_hourfrom";
	public static final String KEY_HOURTO = "_hourto";

	public static final String KEY_LOCID = "_locid";
	
	/**
	 * The value "linkid" differs from the field name, so a parameter sent as "linkid" is the same
	 * key as KEY_SEGMENTID.
	 */
	public static final String KEY_SEGMENTID = "linkid";
	public static final String KEY_SITEGROUP = "_sitegroup";
	public static final String KEY_PACKAGE = "_package"; //a Template package context for conditional templates
	public static final String KEY_ORGANIZATION = "org";
	public static final String KEY_ROUNDINGTYPE = "_roundingtype";
	public static final String KEY_EXPORT_FILE_TYPE = "_filetype";
	/**
	 * KEY_FORMAT and KEY_FORMATX hold "_format" and "format", two distinct keys, and KEY_WRITER
	 * and KEY_WRITERX below follow the same pattern, so a value stored under one is not found
	 * under the other.
	 */
	public static final String KEY_FORMAT = "_format";
	public static final String KEY_FORMATX = "format";
	public static final String KEY_WRITER = "_writer";
	public static final String KEY_WRITERX = "writer";
	public static final String KEY_READER = "_reader";
	public static final String KEY_EMULATOR = "_emulator";
	public static final String KEY_CARE_ABOUT = "_careabout";
	public static final String KEY_MAP = "_map";
	public static final String KEY_STATUS = "_status";
	public static final String KEY_SEARCHBY = "searchby";
	public static final String KEY_QUERYTYPE = "_querytype";
	public static final String KEY_STARTS_WITH = "_startswith";
	public static final String KEY_ENDS_WITH = "_endswith";
	public static final String KEY_CONTAINS = "_contains";
	public static final String KEY_BATCHID = "batchid";
	public static final String KEY_NOTES = "notes";
	public static final String KEY_FIELDTECH = "fieldtech";
	public static final String KEY_FIELDTECH_RETRIEVE = "fieldtechb";
	public static final String KEY_INVOICEID = "invoiceid";
	public static final String KEY_NORMALSTATUS = "normalstatus";
	public static final String KEY_GETMONTHS = "getmonths";
	public static final String KEY_PERIOD = "period";
	public static final String KEY_PROFILE_DATATYPE = "datatype";
	public static final String KEY_TABLEINFO = "_tableinfo";
	public static final String KEY_PURPOSE = "_purpose";
	/**
	 * KEY_FILENAME ("_filename") and KEY_FILENAME2 ("filename") are likewise two separate keys.
	 */
	public static final String KEY_FILENAME = "_filename";
	public static final String KEY_FILENAME2 = "filename";
	public static final String KEY_TIMEOUT = "_timeout";
	public static final String KEY_TIMEINC = "timeinc";
	
	public static final String KEY_CHECKSUM = "_checksum";
	public static final String KEY_VEHCLASS = "vehclass";
	public static final String KEY_VEHCLASSLOW = "vehclasslow";
	public static final String KEY_VEHCLASSHIGH = "vehclasshigh";
	/**
	 * The string "qafiltering" is not the same as SZ_EVENTFILTER ("_qafilter"), so the two never
	 * collide in one map.
	 */
	public static final String KEY_EVENTFILTER_INCLUDE = "qafiltering";
	public static final String KEY_HOUR = "hour";
	public static final String KEY_VALIDDATEOVERRIDE = "usevaliddate";
	public static final String KEY_SOURCE = "source";   //class data source for granular event access
	public static final String KEY_POLYGON = "_polygon";
	public static final String KEY_INPUTFILE = "infilename";
	public static final String KEY_TAG_OR_UNTAG = "taguntag";
	public static final String KEY_DSNAME = "datasource_name";
	public static final String KEY_DSSUBDIR = "datasource_subdir";
	public static final String KEY_MENUVERSION = "_menuversion";
	public static final String KEY_LANDINGSCREEN = "_landingscreen";
	public static final String KEY_HOURS = "hours";
	public static final String KEY_ARCHIVE = "_archiveentry";
	/**
	 * Five property-related keys follow: "property", "_property", "properties", "_propertymatches"
	 * and "tallyproperty". All five strings differ, so each names its own entry.
	 */
	public static final String KEY_PROPERTY = "property";
	public static final String KEY_TALLYPROPERTY = "_property"; //careful!!!
	public static final String KEY_PROPERTIES = "properties";
	public static final String KEY_PROPERTY_MATCHES = "_propertymatches"; //TODO tie to PROPERTY for safety
	public static final String KEY_TALLY_PROPERTY = "tallyproperty"; //DO NOT use TALLYPROPERTY,which is internal tally browser context
	public static final String KEY_SUBPERIODS = "subperiods";
	public static final String KEY_SURVEYDATATYPE = "datatype";
	public static final String KEY_SURVEYDURATION = "duration";
	public static final String KEY_SURVEYDEVICEID = "surveydeviceid";
	public static final String KEY_SURVEYID = "surveyid";
	/**
	 * The field is named for status but its stored key is "surveyresult".
	 */
	public static final String KEY_SURVEYSTATUS = "surveyresult";
	public static final String KEY_SURVEYSEQUENCE = "surveyseq";
	public static final String KEY_SURVEYTMP = "surveytmp";
	public static final String KEY_SURVEYCLIENTID = "surveyclientid";
	public static final String KEY_SURVEYAREA = "surveyarea";
	public static final String KEY_PROJECTID = "projectid";
	public static final String KEY_SURVEYCOUNTGRAN = "countgranularity";

	public static final String KEY_REQUESTEDIT = "edit";
	/**
	 * The plural station list travels under "sites", which is a different key from the single
	 * KEY_SITEID ("siteid").
	 */
	public static final String KEY_STATIONIDS = "sites";
	public static final String KEY_DAYOFWEEK = "dayofweek";
	public static final String KEY_PEAKHOUR_OR_ALL = "usepeakhour";
	public static final String KEY_MAXGROWTH = "maxgrowth"; //forecast
	public static final String KEY_ERRORSTOEXIT = "exitaftererrors";
	public static final String KEY_VALIDATE = "validate";
	public static final String KEY_VOLUMEBANDS = "_bands";
	public static final String KEY_CONVERTTO = "convertto";
	public static final String KEY_RELOADDSSUMMARY = "reloaddssummary";
	public static final String KEY_MESSAGE = "messagebody";
	public static final String KEY_OVERWRITE = "overwrite";
	public static final String KEY_REQUESTTYPE = "_requesttype";
	public static final String KEY_COMBINE = "combine"; //profile combines over custom period
	public static final String KEY_HOUR_OR_PCT = "hrorpct";
	
	public static final String KEY_BANNER_IMAGE = "_bannerimage";
	public static final String KEY_BANNER_FONT_COLOR = "_bannerfontcolor";
	public static final String KEY_BANNER_SHOWNAME = "_bannershowname";
	public static final String KEY_TABLE_HEADER_COLOR = "_tableheadercolor";
	public static final String KEY_TABLE_CELLPADDING = "_tablecellpadding";
	public static final String KEY_TABLE_HEAD_FONT_COLOR = "_tableheadfontcolor";
	public static final String KEY_LINK_COLOR = "_linkcolor";
	public static final String KEY_PAU_COLOR_BACK = "_paucolor";
	public static final String KEY_PAU_COLOR_FONTSCREEN = "_paufontcolorscreen"; //screen message
	public static final String KEY_PAU_COLOR_FONTTITLE = "_paufontcolortitle";
	/**
	 * The help-parameter font colour uses the bare "_paufontcolor", while the other font colours
	 * carry a suffix ("screen", "title", "helpconst").
	 */
	public static final String KEY_PAU_COLOR_FONTHELPPARAM = "_paufontcolor";
	public static final String KEY_PAU_COLOR_FONTHELPCONST = "_paufonthelpconst";

	//</systemtag>
	public static final String BY_FORMAT = "by_format";
	/**
	 * Every BY_ value begins with "by_" followed by the grouping name, such as "by_site" or
	 * "by_status".
	 */
	public static final String BY_FORMATGROUP = "by_formatgroup";
	public static final String BY_FORMATGROUPS = "by_formatgroups";
	public static final String BY_DATA_TYPE = "by_datatype";
	public static final String BY_SITEGROUP = "by_sitegroup";
	public static final String BY_DATASOURCE = "by_datasource";
	public static final String BY_SITE = "by_site";
	public static final String BY_JOBKEY = "by_jobkey";
	public static final String BY_MAP = "by_map";
	public static final String BY_STATUS = "by_status";
	public static final String BY_PUBLICATION = "by_publication";
	
	/**
	 * The STREAM_ values are stream identifiers; two of them, "reportindex" and "maps", have no
	 * "ud_" prefix.
	 */
	public static final String STREAM_VSGROUPS = "ud_locgroup"; //should match table name?!
	public static final String STREAM_TEMPLATES = "ud_template";
	public static final String STREAM_REPORTS = "reportindex";
	public static final String STREAM_STUDYFOLDER = "studyfolder";
	public static final String STREAM_MAPS = "maps";

	public static final String DISPLAY_NAVIGATION = "navigation";
	public static final String DISPLAY_MODE = "_displaymode";
	public static final String DISPLAY_MAP = "map";
	public static final String DISPLAY_REPRESULTBLOCK = "reportresultblock";
	public static final String DISPLAY_UDVCSELECT = "udvcselect";
	public static final String DISPLAY_DATADRILL = "datadrill";

	/**
	 * The SZ_ keys are underscore-prefixed and separate from similarly named KEY_ entries, for
	 * example "_qafilter" as opposed to "qafiltering".
	 */
	public static final String SZ_VEHICLECLASSIFIER = "_classifier";
	public static final String SZ_TIMEFILTER = "_timefilter";
	public static final String SZ_TIMEFILTERMODE = "_timefiltermode";
	public static final String SZ_EVENTFILTER = "_qafilter";
	
	/**
	 * This is the standard charset name, accepted by name wherever Java takes an encoding string.
	 */
	public static final String UTF_ENCODING = "UTF-8";
	public static final String EOL_WIN = "\r\n"; //!!! only used as default for (posix based) parsing!!!
	public static final String EOL_UNIX = "\n";
	/**
	 * Fixed to CR LF whatever the server platform is, unlike EOL_PLATFORM, which follows the
	 * running JVM.
	 */
	public static final String EOL_CLIENT = EOL_WIN;
	/**
	 * An HTML line break, for text that is rendered in a page rather than written to a file.
	 */
	public static final String EOL_WEB = "<br />";
	/**
	 * Non-final so that the static initializer can replace this EOL_WIN starting value with the
	 * JVM's own separator, for example "\n" on a Unix host.
	 */
	public static String EOL_PLATFORM = EOL_WIN;
	/**
	 * The page names from here on are mutable, and setBrowserLinkConfiguration rewrites most of
	 * them with a new extension, so code should read them when it builds a link rather than
	 * caching them early.
	 */
	public static String INDEX_JSP = "index.jsp";
	public static String IP_JSP = "ip.jsp";
	public static String IPX_JSP = "ipx.jsp"; //javascript version of ip.jsp
	/**
	 * Holds a directory path with no page name; TCDB_JSP appends the query string to it.
	 */
	public static String _TCDB_JSP = "./public/countbooks/";
	public static String OPERATION_JSP = "operation.jsp";
	public static String EXPORT_JSP = "exportexec.jsp";
	public static String CONNECTOR_JSP = "xml.jsp";
	public static String STYLESHEET_JSP = "stylesheet.jsp";
	public static String BIASGATEWAY_JSP = "bias_gateway.jsp";
	public static String ACTIVITYMONITOR_JSP = "activitymonitor.jsp";
	public static String MAPPOPUPRETURN_JSP = "mappopupreturn.jsp";
	public static String ARCGIS_CONNECTOR_JSP = "arcgis.jsp";
	/**
	 * ESRI_MAP_FLEX, PROTOCOL and DOCTYPE are not touched by setBrowserLinkConfiguration and keep
	 * these values unless they are assigned directly.
	 */
	public static String ESRI_MAP_FLEX = "EsriMapFlex";
	public static String PROTOCOL = "http";
	public static String RES_DIR = "res/";
	public static String DOCTYPE = "html";
	
	/**
	 * The private constructor prevents instances, since every member is static.
	 */
	private WimnetKeys() {}
	
	/**
	 * Static initializers run in textual order when the class is first loaded, so this block runs
	 * after EOL_PLATFORM's field initializer and its result is the one that stays.
	 */
	static
	{
		//replace the default with the platform line separator, read with privileges
		EOL_PLATFORM = (String)AccessController.doPrivileged(new GetPropertyAction("line.separator"));
	}
	
	/**
	 * Rebuilds the link fields from an extension and a resource folder; a null argument falls back
	 * to the matching default. For example, ("php", null, "static") gives INDEX_JSP "index.php",
	 * CONNECTOR_JSP "xml.php" and RES_DIR "static/".
	 */
	public static void setBrowserLinkConfiguration(String szExtension, String szAppFolder, String szResFolder)
	{
		// With every argument null, the defaults "jsp" and "res" reproduce the initial field
		// values exactly.
		if (szExtension == null)
			szExtension = "jsp";
		if (szAppFolder == null)
			szAppFolder = "traffic";
		if (szResFolder == null)
			szResFolder = "res";

		// The extension is joined after a dot with no checking, so an empty string gives names
		// such as "index." and an extension that starts with a dot gives "index..php".
		INDEX_JSP = "index."+szExtension;
		IP_JSP = "ip."+szExtension;
		IPX_JSP = "ipx."+szExtension;
		// This path takes no argument and is set back to its initial value on every call.
		_TCDB_JSP = "./public/countbooks/";
		OPERATION_JSP = "operation."+szExtension;
		EXPORT_JSP = "exportexec."+szExtension;
		CONNECTOR_JSP = "xml."+szExtension;
		STYLESHEET_JSP = "stylesheet."+szExtension;
		BIASGATEWAY_JSP = "bias_gateway."+szExtension;
		ACTIVITYMONITOR_JSP = "activitymonitor."+szExtension;
		MAPPOPUPRETURN_JSP = "mappopupreturn."+szExtension;
		ARCGIS_CONNECTOR_JSP = "arcgis."+szExtension;
		// A trailing slash is always appended, so a folder passed as "res/" ends up as "res//".
		RES_DIR = szResFolder+"/";
	}
	
	/**
	 * Joins the current _TCDB_JSP with the site id as a query parameter, for example "17" gives
	 * "./public/countbooks/?stationid=17". String concatenation turns a null id into the text
	 * "null", and the id is inserted without any encoding.
	 */
	public static String TCDB_JSP(String szSiteID) { return _TCDB_JSP+"?stationid="+szSiteID; }
}
