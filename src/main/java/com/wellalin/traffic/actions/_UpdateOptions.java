/*
 * Saves the program-wide options form: doProcess writes every submitted field into the
 * Configuration_ProgramOptions held by the Wimnet service, then logs the change under the
 * request's user. updateToContentDB reads the request in a fixed order: scalar options, indexed
 * ESRI layer and station-finder rows, presentation and default-report settings, relay settings,
 * then the option items declared by each feature and by the customization factory, and saves in a
 * finally block. updateOneOption applies the same setters to one option at a time, keyed by a
 * TSProgramOption name and a string value parsed per option, and calls refresh instead of saving.
 * TSProgramOption names those options and carries a localized description for most of them.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.Configuration_ProgramOptions.StandardTimeFilterEnum;
import com.wellalin.traffic.ScreensAndActionsExtension;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.StringTool;

import java.util.Iterator;
import java.util.List;

public class _UpdateOptions extends WIMNetAction
{
	@Override
	public String doProcess(Application app,BIASServletRequestWrapper request,WimnetProgressMeter meter)throws Exception
	{
		// The options are written and saved before the log call, so an exception from any setter
		// or from save propagates and no updateoptions entry is logged.
		updateToContentDB(request);
		log(request.getUser(),"updateoptions","");
		return "ok";
	}

	private void updateToContentDB(BIASServletRequestWrapper request)throws Exception
	{
		Configuration_ProgramOptions options=super.getWimnetService().getConfiguration().getProgramOptions();
		// Every setter targets the one options object fetched above; the try/finally makes save
		// run even when a setter or parse throws partway, so the fields already set by then are
		// kept.
		try
		{
			// Where a second argument is given it is the current option value here and a fixed
			// number further down, while calls such as thresholdcalculatorclass, vbvdbhome, state,
			// routefmt and perm_naming use the one-argument form with no fallback of their own.
			options.setVehicleClassifier(request.getParameter("vehicleclassifierclass",options.getVehicleClassifier()));
			options.setTareCalculatorClass(request.getParameter("tarecalculatorclass",options.getTareCalculatorClass()));
			options.setGroupThresholdCalculatorClass(request.getParameter("thresholdcalculatorclass"));
			options.setESALCalculatorClass(request.getParameter("esacalculatorclass",options.getESALCalculatorClass()));
			options.setRoadFCSystem(request.getParameter("roadfcsystem",options.getRoadFCSystem()));
			options.setDriveRightOrLeft(request.getParameter("drive_right",options.getDriveRightOrLeft()));
			options.setUseTMG2013ClassGroups(request.getParameter("tmg16classgroups",options.getUseTMG2013ClassGroups()));
			options.setLockedStationProps(request.getParameter("lockedstationprops",options.getLockedStationProps()));
			// From this point several fields pass fixed numbers rather than the stored value as
			// the second argument, for example 366 for max_export_days, 8 for max_actual_years,
			// 200 for mepdg_maxprep, 10 for paustationthresh and 2 for surv_recountmonths.
			options.setMaxExportDays(request.getParameter("max_export_days",366));
			// The LRS type is passed as the id string from getLRSType().getId(), the same string
			// form that updateOneOption hands to setLRSType.
			options.setLRSType(request.getParameter("lrs_type",options.getLRSType().getId()));
			options.setLRSConfig(request.getParameter("lrs_config",options.getLRSConfig()));
			options.setMaxYearsOfActualData(request.getParameter("max_actual_years",8));
			options.setCanLoadRawDataViaWeb(request.getParameter("canloadrawdataviaweb",false));
			options.setCanAssignUDVCToStations(request.getParameter("canudvcstation",false));
			// Download protection is set per DownloadProtection constant; this form sets only
			// stationcontentisprotected, with true as its second argument.
			options.setDownloadIsProtected(Configuration_ProgramOptions.DownloadProtection.stationcontentisprotected,request.getParameter("stationcontentisprotected",true));
			options.setCanEditWeights(request.getParameter("caneditweights",false));
			options.setMaxNumberOfStationsInMEPDGPrepare(request.getParameter("mepdg_maxprep",200));
			options.setPAUMaxStationEditThreshold(request.getParameter("paustationthresh",10));
			options.setSurveyRecountDefaultMonths(request.getParameter("surv_recountmonths",2));
			// The provisional data year's second argument is computed at request time: if
			// TimeUtils.currentYear() returns N, the value passed is N minus 2.
			options.setProvisionalDataYear(request.getParameter("provisionaldatayear",TimeUtils.currentYear() - 2));
			options.setMaxNumberOfYearsForNoCountEstimate(request.getParameter("maxyearsfornocount",3));
			options.setShouldBackupStations(request.getParameter("shouldbackupstations",true));
			options.setShowChannelsInReports(request.getParameter("includchannelinreport",false));
			// The data loader root is passed as the absolute path string of the current root,
			// since setDataloaderRoot is given a string here.
			options.setDataloaderRoot(request.getParameter("dlroot",options.getDataloaderRoot().getAbsolutePath()));
			options.setVBVDBDir(request.getParameter("vbvdbhome"));
			options.setState(request.getParameter("state"));
			options.setRouteNumberingFormatTokens(request.getParameter("routefmt"));
			options.setMapRenderingEngine(request.getParameter("map_engine"));
			// map_maxautozoom uses -1 and both default map coordinates use 0.0 as second
			// arguments.
			options.setMapMaxAutoZoom(request.getParameter("map_maxautozoom",-1));
			options.setDefaultLat(request.getParameter("map_default_lat",0.0));
			options.setDefaultLng(request.getParameter("map_default_lng",0.0));		
			options.setCustomizationDriverConfig(request.getParameter("customconfig",options.getCustomizationDriverConfig()));
			options.setFieldTeamGroupname(request.getParameter("ftgroupname",options.getFieldTeamGroupname()));
			options.setPermStationIdSystem(request.getParameter("perm_naming"));
		//ESRI
			String desc,server;
			int ids;
			// Layer rows are read by position for as many slots as numberOfESRILayers reports;
			// slot 2, for example, reads layer_2_desc, layer_2_server and layer_2_ids.
			for(int regIndex=0;regIndex<options.numberOfESRILayers();regIndex++)
			{
				desc=request.getParameter("layer_"+regIndex+"_desc");
				server=request.getParameter("layer_"+regIndex+"_server");
				// Only the numeric layer id has a second argument, 0; description and server use
				// the one-argument form.
				ids=request.getParameter("layer_"+regIndex+"_ids",0);
				options.setESRILayer(regIndex,desc,server,ids);
			}
		//ESRI -- station finder search
			String layerName,dbfieldname,dbfielddesc,stype;
			int dbfieldtype;
			// Station-finder rows follow the same pattern with the sfsearch_<index>_ prefix,
			// bounded by numberOfStationFinderQueries.
			for(int sfIndex=0;sfIndex<options.numberOfStationFinderQueries();sfIndex++)
			{
				layerName=request.getParameter("sfsearch_" + sfIndex + "_layerdesc");
				dbfieldname=request.getParameter("sfsearch_" + sfIndex + "_dbfieldname");
				dbfieldtype=request.getParameter("sfsearch_" + sfIndex + "_dbfieldtype",0);
				stype=request.getParameter("sfsearch_" + sfIndex + "_stype");
				dbfielddesc=request.getParameter("sfsearch_" + sfIndex + "_dbfielddesc");
				// The setter takes description before search type and the integer field type last,
				// which differs from the order the parameters are read in.
				options.setESRISearchCriteria(sfIndex,layerName,dbfieldname,dbfielddesc,stype,dbfieldtype);
			}

			// Presentation settings live on a sub-object fetched again on each line; the numeric
			// and boolean ones carry second arguments 15, 25 and true.
			options.getPresentationOptions().setStateFlagBannerImg(request.getParameter("pres_bannerimg"));
			options.getPresentationOptions().setStateFlagBannerImgOffsetPx(request.getParameter("pres_bannerimgoffset",15));
			options.getPresentationOptions().setStationListDescriptionLength(request.getParameter("pres_slistdesclen",25));
			options.getPresentationOptions().setStationListFields(request.getParameter("pres_stafields"));
			options.getPresentationOptions().setShowSurveyIdOrDeviceId(request.getParameter("pres_stasurvid",true));
			options.getPresentationOptions().setSurveyAnalysisShowsCompletedSurveys(request.getParameter("pres_survanlscs",true));
			options.getPresentationOptions().setShowHintsWithoutText(request.getParameter("pres_showhints",true));
			options.getPresentationOptions().setPublicationsFields(request.getParameter("pres_pubfields"));
			options.getPresentationOptions().setReportDisclosure(request.getParameter("pres_repdisc"));
			// brand_id passes an explicit null as its second argument.
			options.setCurrentBranding(request.getParameter("brand_id",null));

			options.getDefaultReportData().setStationGroup_Permanent(request.getParameter("sg_perm"));
			options.getDefaultReportData().setStationGroup_WIM(request.getParameter("sg_wim"));
			options.getDefaultReportData().setStationGroup_Review(request.getParameter("sg_review"));
			// One time filter is read per StandardTimeFilterEnum constant from a parameter named
			// tf_ plus that constant's id, so the set of filters read here follows the enum
			// without further code.
			for(StandardTimeFilterEnum stf : StandardTimeFilterEnum.values())
				options.getDefaultReportData().setTimeFilter(stf,request.getParameter("tf_"+stf.getId()));

			options.setRelaySupplyChainID(request.getParameter("gcrelaychainid"));
			options.setRelaySupplyChainToken(request.getParameter("gcrelaytoken"));

		//extension custom options
			ApplicationFeature.ProgramOptionItem item;
			String value;
			// Each registered ApplicationFeature may declare extra option items; features with no
			// screens-and-actions extension, or with a null or empty item list, are skipped.
			Iterator<ApplicationFeature> extIt=super.getWimnetService().getFeatures().iterator();
			while(extIt.hasNext())
			{
				ApplicationFeature afc=extIt.next();
				ScreensAndActionsExtension saae=afc.getScreensAndActions();
				if(saae==null)continue;
				List<ApplicationFeature.ProgramOptionItem> afcpo=saae.getProgramOptions();
				if(afcpo==null || afcpo.size()<=0)continue;
				Iterator<ApplicationFeature.ProgramOptionItem> it=afcpo.iterator();
				while(it.hasNext())
				{
					item=it.next();
					// Each item's varName serves both as the request parameter name and as the key
					// passed to setFeatureOption.
					value=request.getParameter(item.varName);
					options.setFeatureOption(item.varName,value);
				}
			}

		//customization
			try
			{
				// Customization items are handled like feature items, but the whole lookup chain
				// sits in its own try with an empty catch, so any exception here, such as a null
				// anywhere in the getter chain, is discarded and the outer save still runs.
				List<ApplicationFeature.ProgramOptionItem> customizationOptions=super.getWimnetService().getApplicationCustomizationFactory().getScreensAndActions().getProgramOptions();
				if(customizationOptions!=null)
				{
					Iterator<ApplicationFeature.ProgramOptionItem> it=customizationOptions.iterator();
					while(it.hasNext())
					{
						item=it.next();
						value=request.getParameter(item.varName);
						options.setFeatureOption(item.varName,value);
					}
				}
			}
			catch(Exception ex)
			{
			}
		}
		finally
		{
			// save is the only persistence step for the form; because it runs in finally it also
			// executes after an exception in an earlier setter, and that exception then continues
			// to the caller.
			options.save();
		}
	}
	/**
	 * Applies one option from a name and a string value without saving. optionId must be a
	 * TSProgramOption constant name, because Enum.valueOf throws IllegalArgumentException
	 * otherwise; numeric options go through Integer.parseInt or Double.parseDouble, which throw
	 * NumberFormatException on bad text, and Boolean.parseBoolean yields false for any text other
	 * than true in any letter case, including null.
	 */
	public void updateOneOption(String optionId,String value,Configuration_ProgramOptions result)throws Exception//for programmatic updates of single options
	{
		TSProgramOption option=TSProgramOption.valueOf(optionId);
		// Constants with no case here, such as lockedstationprops, leave result unchanged, and
		// refresh below still runs.
		switch(option)
		{
			case vehicleclassifierclass:result.setVehicleClassifier(value);break;
			case tarecalculatorclass:result.setTareCalculatorClass(value);break;
			case thresholdcalculatorclass:result.setGroupThresholdCalculatorClass(value);break;
			case steerweightclassid:result.setSteerWeightClassID(value);break;
			case esacalculatorclass:result.setESALCalculatorClass(value);break;
			case roadfcsystem:result.setRoadFCSystem(value);break;
			case drive_right:result.setDriveRightOrLeft(Boolean.parseBoolean(value));break;
			case tmg16classgroups:result.setUseTMG2013ClassGroups(Boolean.parseBoolean(value));break;
			case max_export_days:result.setMaxExportDays(Integer.parseInt(value));break;
			case max_actual_years:result.setMaxYearsOfActualData(Integer.parseInt(value));break;
			case segmentscurrentyear:result.setSegmentsCurrentYear(Integer.parseInt(value));break;
			case canloadrawdataviaweb:result.setCanLoadRawDataViaWeb(Boolean.parseBoolean(value));break;
			case canudvcstation:result.setCanAssignUDVCToStations(Boolean.parseBoolean(value));break;
			case stationcontentisprotected:result.setDownloadIsProtected(Configuration_ProgramOptions.DownloadProtection.stationcontentisprotected,Boolean.parseBoolean(value));break;
			case caneditweights:result.setCanEditWeights(Boolean.parseBoolean(value));break;
			case surv_recountmonths:result.setSurveyRecountDefaultMonths(Integer.parseInt(value));break;
			case mepdg_maxprep:result.setMaxNumberOfStationsInMEPDGPrepare(Integer.parseInt(value));break;
			case mepdg_maxyears:result.setMaxNumberOfYearsInMEPDGPrepare(Integer.parseInt(value));break;
			case paustationthresh:result.setPAUMaxStationEditThreshold(Integer.parseInt(value));break;
			case provisionaldatayear:result.setProvisionalDataYear(Integer.parseInt(value));break;
			case maxyearsfornocount:result.setMaxNumberOfYearsForNoCountEstimate(Integer.parseInt(value));break;
			case shouldbackupstations:result.setShouldBackupStations(Boolean.parseBoolean(value));break;
			case dlroot:result.setDataloaderRoot(value);break;
			case vbvdbhome:result.setVBVDBDir(value);break;
			case sqlv_maxrec:result.setSQLViewerMaxRecords(Integer.parseInt(value));break;
			case state:result.setState(value);break;
			case routefmt:result.setRouteNumberingFormatTokens(value);break;
			case map_engine:result.setMapRenderingEngine(value);break;
			case map_default_lat:result.setDefaultLat(Double.parseDouble(value));break;
			case map_default_lng:result.setDefaultLng(Double.parseDouble(value));break;
			case map_maxautozoom:result.setMapMaxAutoZoom(Integer.parseInt(value));break;
			case customconfig:result.setCustomizationDriverConfig(value);break;
			case ftgroupname:result.setFieldTeamGroupname(value);break;
			case openconnapi:result.setOpenConnapi(Boolean.parseBoolean(value));break;
			case brand_id:result.setCurrentBranding(value);break;
			case showregroutedc:result.setShowRegionAndRouteOnDataCoverage(Boolean.parseBoolean(value));break;
			case pres_bannerimg:result.getPresentationOptions().setStateFlagBannerImg(value);break;
			case pres_bannerimgoffset:result.getPresentationOptions().setStateFlagBannerImgOffsetPx(Integer.parseInt(value));break;
			case pres_slistdesclen:result.getPresentationOptions().setStationListDescriptionLength(Integer.parseInt(value));break;
			case pres_stafields:result.getPresentationOptions().setStationListFields(value);break;
			case pres_stasurvid:result.getPresentationOptions().setShowSurveyIdOrDeviceId(Boolean.parseBoolean(value));break;
			case pres_survanlscs:result.getPresentationOptions().setSurveyAnalysisShowsCompletedSurveys(Boolean.parseBoolean(value));break;
			case pres_pubfields:result.getPresentationOptions().setPublicationsFields(value);break;
			case pres_repdisc:result.getPresentationOptions().setReportDisclosure(value);break;
			case sg_perm:result.getDefaultReportData().setStationGroup_Permanent(value);break;
			case sg_wim:result.getDefaultReportData().setStationGroup_WIM(value);break;
			case sg_bike:result.getDefaultReportData().setStationGroup_Bike(value);break;
			case sg_review:result.getDefaultReportData().setStationGroup_Review(value);break;
			case tf_vol:result.getDefaultReportData().setTimeFilter(StandardTimeFilterEnum.vol,value);break;
			case tf_cls:result.getDefaultReportData().setTimeFilter(StandardTimeFilterEnum.cls,value);break;
			case tf_wim:result.getDefaultReportData().setTimeFilter(StandardTimeFilterEnum.wim,value);break;
			case tf_hol:result.getDefaultReportData().setTimeFilter(StandardTimeFilterEnum.hol,value);break;
			case tf_pmi:result.getDefaultReportData().setTimeFilter(StandardTimeFilterEnum.pmi,value);break;
			case tf_wfl:result.getDefaultReportData().setTimeFilter(StandardTimeFilterEnum.wfl,value);break;
			case tf_bal:result.getDefaultReportData().setTimeFilter(StandardTimeFilterEnum.bal,value);break;
			case gcrelaychainid:result.setRelaySupplyChainID(value);break;
			case gcrelaytoken:result.setRelaySupplyChainToken(value);break;
			// esrilayer expects desc|server|id, for example Roads|host|3; the triple goes into the
			// first slot for which hasESRILayer is false, and if every slot is taken nothing is
			// set.
			case esrilayer:
				String[] args=StringTool.split(value,'|');
				for(int regIndex=0;regIndex<result.numberOfESRILayers();regIndex++)
				{
					if(!result.hasESRILayer(regIndex))
					{
						// The value must have at least three fields and the third must be an
						// integer, or the array access or parseInt throws.
						result.setESRILayer(regIndex,args[0],args[1],Integer.parseInt(args[2]));
						break;
					}
				}
				break;
			case esrilayerquery:
				String[] args2=StringTool.split(value,'|');
				// A single field means removal by index, so 4 removes the search criteria at index
				// 4; otherwise the value is layerdesc|dbfieldname|dbfieldtype|stype|dbfielddesc
				// and is stored in the next free criteria slot, with field 2 parsed as the integer
				// type and fields 3 and 4 swapped in the setter call.
				if(args2.length==1)
					result.removeESRISearchCriteria(Integer.parseInt(args2[0]));
				else
				{
					int sindex=result.getNextAvailableStationFinderSearchCriteria();
					result.setESRISearchCriteria(sindex,args2[0],args2[1],args2[4],args2[3],Integer.parseInt(args2[2]));
				}
				break;
			case lrs_type:result.setLRSType(value);break;
			case lrs_config:result.setLRSConfig(value);break;
		}
		// refresh follows whichever case ran; saving is left to the caller, unlike
		// updateToContentDB, which saves itself.
		result.refresh();
	}

	/**
	 * Options accepted by updateOneOption; most constant names match the request parameter names
	 * read in updateToContentDB, and getId returns that name.
	 */
	public static enum TSProgramOption implements NameDescriptionInterface,MessageLabel
	{
		vehicleclassifierclass(201),
		tarecalculatorclass(1423),
		thresholdcalculatorclass(1427),
		steerweightclassid,
		esacalculatorclass(1426),
		roadfcsystem(1424),
		drive_right(1980),
		tmg16classgroups(2232),
		lockedstationprops(2259),
		max_export_days(548),
		max_actual_years(1422),
		segmentscurrentyear,
		canloadrawdataviaweb(1621),
		canudvcstation,
		stationcontentisprotected(2168),
		caneditweights(1746),
		surv_recountmonths(2035),
		mepdg_maxprep(2036),
		mepdg_maxyears,
		paustationthresh(2124),
		provisionaldatayear(1421),
		maxyearsfornocount,
		shouldbackupstations(2171),
		dlroot(1673),
		vbvdbhome(559),
		sqlv_maxrec,
		state(782),
		routefmt(1761),
		map_engine(1425),
		map_default_lat(950),
		map_default_lng(951),
		map_maxautozoom(1425),
		customconfig(2229),
		ftgroupname,
		openconnapi(2233),
		brand_id(1795),
		showregroutedc(2258),
    pres_bannerimg(1306),
    pres_bannerimgoffset(1727),
    pres_slistdesclen(1923),
    pres_stafields(1953),
    pres_stasurvid(1739),
    pres_survanlscs(1964),
    pres_pubfields(1941),
    pres_repdisc(2030),
    sg_perm(1463),
    sg_wim(1706),
    sg_bike(2267),
    sg_review(1713),
    tf_vol(1708),
    tf_cls(1709),
    tf_wim(1706),
    tf_hol(1788),
    tf_pmi(2055),
    tf_wfl(2194),
    tf_bal(2255),
    gcrelaychainid,
    gcrelaytoken,
    esrilayer,//special updater: desc|server|id
    esrilayerquery,//special updater: removal uses just the id field
    lrs_type(2196),
    lrs_config(2195)
	;
		/**
		 * msgID stays 0 and msg stays null for constants declared without a number, such as
		 * steerweightclassid.
		 */
		private int msgID=0;
		private String msg;
		TSProgramOption(){}
		TSProgramOption(int msgId)
		{
			this.msgID=msgId;
			// The localized text is looked up once per numbered constant, when the enum constants
			// are created at class initialization.
			this.msg=LanguageLabel.getMessage(msgId,null);
		}
	//NameDescriptionInterface
		public String getId(){return this.name();}
		/**
		 * Falls back to the constant name when no message is stored, so gcrelaytoken describes
		 * itself as gcrelaytoken.
		 */
		public String getDescription(){return this.msg!=null?this.msg:this.name();}
	//MessageLabel
		public int getMessageID(){return msgID;}
	}
}
