package com.wellalin.traffic.actions.upload;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.actions._DeleteSite;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/** uploads site information encoded in WIM-NET XML format, or in another format handled by a site reader,
    to the system.
 */
public class SitesUpload extends UploadableItem {
	/** the application */
	private final Application app;
	/** site persistence */
	public final PsSite ps;
	/** site group persistence */
	public final PsSiteGroup psg;

	/**
	 * ctor.
	 * @param	svc		WIM-NET service implementation
	 */
	public SitesUpload(WimnetServiceImpl svc) {
		this.app = svc.getApplication();
		this.ps = svc.getPs().getPsSite();
		this.psg = svc.getPs().getPsSitegroup();
	}

    /**
     * The ordinal is the numeric mode id sent by clients, so reordering constants changes what
     * each id means.
     */
    public enum MODE_CREATE {
        _0_CREATE_OVERWRITE_WITHDEFAULT,
        _1_IGNORE_IF_EXISTS,
        _2_REPLACE_CHANNELS_AND_PROPS,
        _3_CREATE_OR_UPDATE
        ;
        
        public int getID() {
            return ordinal();
            }
        
        public static MODE_CREATE fromID(int id) {
            // An id outside 0..3 throws ArrayIndexOutOfBoundsException.
            return MODE_CREATE.values()[id];
        }
    }    
    
    /**
     * uploads station information encoded in WIM-NET XML format or another supported format
     */
    @Override
    public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter meter) 
            throws Exception {
        return receive(files.get(0), request, meter);
    }
    
    
    private String receive(File file, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
        String sitegroup = request.getParameter("_sitegroup", null);
        String format = request.getParameter("_format", "wimnetxml");
        boolean demangleStation = request.getParameter("demangle", false);
        // "mode" is required; the others default, and the error limit defaults to unlimited.
        MODE_CREATE mode = MODE_CREATE.fromID(request.assertInt("mode"));
        int numberOfErrorsBeforeFailure = request.getParameter("exitaftererrors", Integer.MAX_VALUE);
        boolean checkLicense = getService().getLicense().hasFHWA();
        String[] userParams = new String[] {
          request.getParameter("param0"), request.getParameter("param1"), request.getParameter("param2"),
          request.getParameter("param3", null), request.getParameter("param4", null)  
        };
        // do the import
        final _SiteListener.StationImport_AllResults result =	doProcess(request.getUser(), 
                    format, 
                    userParams, 
                    sitegroup, 
                    file, 
                    mode, 
                    demangleStation,
                    checkLicense,
                    numberOfErrorsBeforeFailure,
                    meter);
        // Logged here with the import summary, which is also the response body; selfLogging()
        // prevents a second log entry.
        log(request.getUser(), "pumpsites", sitegroup, file, result.toString());
        return result.toString();
    }
    

    @Override
    public boolean selfLogging() {
        return true;
    }

    
    /**
     * Imports stations from <code>file</code>.
     *
     * @param	user		the user to assign new site to
     * @param	format		determines the station file reader; accepts either "wimnetxml" or other format handled by
     * the station format query
     * @param	userParams	user parameters that are passed to the site reader
     * @param	sitegroup	optional site group that new stations will be assigned to, or <code>null</code>
     * @param	file		file to import stations from
     * @param	mode		determines the insertion behavior when a station is present in the database
     * @param	demangleStation	passed on to the import
     * @param	checkLicense	<code>true</code> to enforce site license check
     * @param	numberOfErrorsBeforeFailure	number of errors after which XML parsing terminates
     * @param	meter		progress meter
     * @return	results of the import
     */
    public _SiteListener.StationImport_AllResults doProcess(User user, String format, String[] userParams, String sitegroup, 
            File file, MODE_CREATE mode, boolean demangleStation, boolean checkLicense, 
            int numberOfErrorsBeforeFailure, WimnetProgressMeter meter) throws Exception {
		// if document is in our native wimnetxml format
		if (format.equalsIgnoreCase("wimnetxml")) {
			// The native format is streamed through the XML parser; every other format is first
			// read fully into a list by its reader.
			return pumpSitesXML(user, file, sitegroup, mode, demangleStation, checkLicense,
			        numberOfErrorsBeforeFailure, meter);
		}
		// else we use the general parsing scheme; we parse all items in and
		// then use pumpSitesList() to add them
		SiteReader sfr = super.getService().getStationFormatQuery().getReaderObject(format);
		StationList list = sfr.read(file, userParams);
		return pumpSitesList(user, list, sitegroup, mode, demangleStation, checkLicense, meter);  
    }
    
	/**
	 * Chops the input site XML file into individual traffic monitoring stations, then inserts stations
	 * into <code>stationGroupId</code> site group.
	 * 
	 * @param 	user		user performing import.
	 * @param 	file		XML file to parse
	 * @param 	mode determines the insertion behavior when a station is present in the database; one of:<ul>
		 			 <li> 0 - create, overwrite site information with default values
		 			 <li> 1 - create, ignore site if exists
		 			 <li> 2 - replace channels and properties
		 			 <li> 3 - create or update
		 			 </ul>
	 * @param numberOfErrorsBeforeFailure if the parsing process encounters so many errors it just terminates
	 * @return results of the import
	 * @throws Exception
	 */
	public _SiteListener.StationImport_AllResults
	    pumpSitesXML(User user, File file, String stationGroupId, MODE_CREATE mode, boolean demangleStation,
	                                    boolean checkLicense, int numberOfErrorsBeforeFailure, WimnetProgressMeter meter) throws Exception {
		final InputStream stream = new FileInputStream(file);
		try {
            final SiteXMLParser parser = new SiteXMLParser();
            // create filter, bind filter to parser...
            final _SiteListener filter = new _SiteListener(user, stationGroupId, mode, demangleStation, this, checkLicense,
                                                                            numberOfErrorsBeforeFailure,
                                                                            getService().getNewStationGroup(), meter);
            // ...and start input stream parsing
            parser.parse(stream, filter);
            // get parsing result
            return filter.getResult();
		} finally {
			stream.close();
		}
	}

    /**
     * pumps a list of stations into the system. each station is individually processed,
     * and given a specific response
     * @param user
     * @param list
     * @param mode determines the insertion behavior when a station is present in the database; one of:<ul>
                    <li> 0 - create, overwrite site information with default values
                    <li> 1 - create, ignore site if exists
                    <li> 2 - replace channels and properties
                    <li> 3 - create or update
                    </ul>
     * @param meter
     * @throws Exception
     */
    public _SiteListener.StationImport_AllResults pumpSitesList(User user, StationList list, String selectedGroup, MODE_CREATE mode,
            boolean demangleStation, boolean checkLicense, WimnetProgressMeter meter)
                throws Exception {
        // The license is checked once for the whole list before any station is imported, so a
        // failing check imports nothing.
        if (checkLicense) getService().getNewStation().checkLicense(list);		
        // create one concerted output response to represent result of ALL import operations
        final _SiteListener.StationImport_AllResults result = new _SiteListener.StationImport_AllResults();
        meter.setProgressTarget(list.size());
        
        // add all stations obtained
        for (int i = 0; i < list.size(); i++) {
            // Each station is processed independently, with license checking off per station
            // because it was done above.
            meter.progress(i);
            TrafficMonitoringStation site = list.get(i);
            // do import
            final _SiteListener.StationImport_OneResult oneResult = pumpOneSite(
                    user,
                    site,
                    selectedGroup,
                    mode,
                    false,
                    true, meter);
            result.add(oneResult);
        }
        return result;
    }

	/**
	 * Inserts station <code>newsite</code> into group <code>selectedGroup</code>, handling an already existing
     * station according to <code>mode</code>.
 
	 * @param user user that initiated import from client
	 * @param newsite station to insert
	 * @param mode determines the insertion behavior when a station is present in the database; one of:<ul>
		 			 <li> 0 - create, overwrite site information with default values
		 			 <li> 1 - create, ignore site if exists
		 			 <li> 2 - replace channels and properties
		 			 <li> 3 - create or update
		 			 </ul>
     * @param checkLicense <code>true</code> to enforce site license check; otherwise <code>false</code>
     * @param addToPrimaryRegion passed on when creating the station
	 * @return result of the import of this station
	 * @throws Exception
	 */
	public _SiteListener.StationImport_OneResult 
        pumpOneSite(User user, TrafficMonitoringStation newsite, 
          String selectedGroup, MODE_CREATE mode, boolean checkLicense,
          boolean addToPrimaryRegion, WimnetProgressMeter meter)
                                    throws Exception {
        // get old site
        TrafficMonitoringStation oldsite = null;
        // Lookup errors are ignored and treated as "no existing station", so the station is then
        // created anew.
        try {
            oldsite = ps.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, 
                newsite.getClientID(), true);
        } catch (Exception e) {}

        final _SiteListener.StationImport_OneResult result = new _SiteListener.StationImport_OneResult();        

        //check creation conditions
        if (oldsite != null) {
        	double[] oldCoordinates = oldsite.getLatLng();
        	
			//site exists. Behaviour depends on value of mode
        	
			//add existing station to the selected group
			if (selectedGroup != null)
                psg.addStationsToGroup(user, new int[] { oldsite.getId() }, 
                        selectedGroup, null, null);
			result.siteid = oldsite.getId();
			result.existed = true;
			final _DeleteSite ds = new _DeleteSite();
			switch (mode) {
				case _0_CREATE_OVERWRITE_WITHDEFAULT:
					//delete old, create new
                    ds.doProcess(user,
				            oldsite.getId(),
						    true,
						    true,
							true,
							meter);
                    getService().getNewStation().doProcess(
							app,
						    user,
							newsite,
						    null,
							selectedGroup,
							true,
							false,
							checkLicense,
							addToPrimaryRegion,
							result);
                    updateLocationsFromOld(oldsite, newsite, user, ps); 
				break;
				case _1_IGNORE_IF_EXISTS:
					//do nothing
                    return result;
				// Mode 2 replaces all logging positions and merges properties, then keeps old
				// values wherever the new station leaves them empty.
				case _2_REPLACE_CHANNELS_AND_PROPS:
					//delete all loggingpositions
					for (LoggingPosition lp : oldsite.getLoggingPositions())
						ds.deleteLocation(lp.getId(), 
						        oldsite.isVBV(), user);
					
					//add all loggingpositions from new site
					for (LoggingPosition lp : newsite.getLoggingPositions()) {
					    ps.addLocation(user, lp, oldsite.getId());
					    result.numberOfLocationsCreated++;
					}
					//add all properties from new site
					oldsite._addAllProperties(newsite._getAllProperties());
					newsite._addAllProperties(oldsite._getAllProperties());
					// The new station takes the old id so modifyStationProperties updates the
					// existing record.
					newsite.setId(oldsite.getId());
                    // fill entries missing in the new site with old site data
                    if (newsite.getLatLng()[0] == 0)
                        newsite.setLatLng(oldCoordinates[0], oldCoordinates[1]);				    
				    if (newsite.getDescription() == null) newsite.setDescription(oldsite.getDescription());
				    if (newsite.getRoad() == null) newsite.setRoad(oldsite.getRoad());
                    if (newsite.getPostedRouteNumber() == null) newsite.setPostedRouteNumber(oldsite.getPostedRouteNumber());
                    if (newsite.getCity() == null) newsite.setCity(oldsite.getCity());
                    if (newsite.getPrimaryRegionID() == null) {
                        newsite.setDefaultPrimaryRegion(oldsite.getPrimaryRegionID(), 
                                oldsite.getPrimaryRegionName());
                    }
                    ps.modifyStationProperties(user, newsite, oldCoordinates);
                    result.created = false;
				break;
				case _3_CREATE_OR_UPDATE:
					//add all properties from new site
					oldsite._addAllProperties(newsite._getAllProperties());
                    ps.modifyStationProperties(user, oldsite, oldCoordinates);
                    result.created = false;
                    // overwrite the old station locations with the new site's ones
                    updateLocationsFromOld(oldsite, newsite, user, ps);
                break;
            }
        } else {
            //create new site
            result.existed = false;
            getService().getNewStation().doProcess(
									app,
								    user,
									newsite,
								    null,
									selectedGroup,
									true,
									false,
									checkLicense,
									addToPrimaryRegion,
									result);
        }  
        return result;                
    }


    /**
     * Every old position's channel must exist in the new station; a missing channel gives null and
     * a NullPointerException on setId.
     */
    private void updateLocationsFromOld(TrafficMonitoringStation oldStation, 
            TrafficMonitoringStation newStation, User user, PsSite ps) throws Exception {
        // copy over old location ids to new locations with the same channel
        LoggingPosition[] newlps = new LoggingPosition[oldStation.size()];
        for (int j = 0; j < oldStation.size(); j++) {
            final int channelid = oldStation.getPosition(j).getChannel();
            newlps[j] = newStation.getPositionFromChannel(channelid);
            newlps[j].setId(oldStation.getPosition(j).getId());
        }
        // update locations to system
        for (int j = 0; j < newlps.length; j++) {
            ps.updateLocation(user, newlps[j], true, true);
        }
    }

}
