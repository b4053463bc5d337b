/*
 * Rebuilds a site's configuration from standard defaults. These cover QA and logger properties at
 * site and logging-position level, load factors, and a vehicle classifier when none is set. The
 * site is then saved, followed by each of its logging positions. overwriteExisting decides whether
 * defaults replace existing properties or only fill names that have no value. The request entry
 * point also resets the session's location context when it points at the reset site.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.adt.ADTFactory;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.queries.FileReadersQuery;

import java.util.Iterator;
import java.util.Properties;

public class _ResetSite extends WIMNetAction {

	public _ResetSite() {
	}

	/*
	 * params:
	 * siteid		int
	 * overwriteexisting boolean
	 */
	public String doProcess(Application app, BIASServletRequestWrapper request,WimnetProgressMeter meter)  throws Exception{
		User user = request.getUser();
		int siteid = request.assertInt("siteid");
        // overwriteexisting defaults to true, so existing properties are replaced unless the
        // request says otherwise.
        doProcess(app,user,siteid,request.getParameter("overwriteexisting", true));

        // Any failure while refreshing the location context is swallowed, so the reset result is
        // still returned.
        try {
	        //update location context, if required
            LocationContext lc = request.getLocationContext();
            if (lc.getSiteId() == siteid) {
                // Only a context already on this site is reset. A context on another site is left
                // alone.
                lc.reset(false,true);
            }
        }
        catch (Exception ex) { /* ignore */ }
        return Integer.toString(siteid);
	}






    public TrafficMonitoringStation doProcess(Application app, User user, int siteid, boolean overwriteExisting) throws Exception{
        UnitFormatter unitFormat = UnitFormatter.create(user);
        //get the site
        TrafficMonitoringStation site = getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID,siteid,true);
        // Coordinates are captured before any change and passed to modifyStationProperties, so the
        // stored values can be compared with the updated site.
        double[] oldCoordinates = site.getLatLng();

        //properties
        updateQAProps(site,unitFormat, overwriteExisting);

        updateLoggerProps(site,unitFormat, overwriteExisting);


        //load factors
        site.setLoadFactors(getWimnetService().getFileReaders().doQueryLoadFactors(unitFormat));

        //vehicle classifier
        if (site.getVehicleClassifier().length() < 2) {
            // A classifier shorter than two characters, including an empty one, counts as unset
            // and is replaced by the program option.
            site.setVehicleClassifier(getWimnetService().getConfiguration().getProgramOptions().getVehicleClassifier());
        }

        //modify
        getWimnetService().getPs().getPsSite().modifyStationProperties(user, site, oldCoordinates);


        // Logging positions are saved separately after the station, because their QA and logger
        // properties were changed in place above.
        for (int i = 0; i < site.size(); i++) {
            LoggingPosition lp = site.getPosition(i);
            //update
            getWimnetService().getPs().getPsSite().updateLocation(user, lp, true, true);
        }

        return site;
    }

    /**
     * Site-level QA defaults come from the standard VBV query. Position-level defaults come from
     * the site's volume estimation method. Both follow the same overwrite-or-fill rule.
     */
    private void updateQAProps(TrafficMonitoringStation site,UnitFormatter unitFormat,boolean overwriteExisting) throws Exception {
        //QA props
        Properties siteQAProps = getWimnetService().getFileReaders().doQueryStandardSiteVBVQAParams(unitFormat);
        if (overwriteExisting) {
            site.addQAProperties(siteQAProps);
        }
        else {
            //only set props we don't already have values for
            Iterator<Object> it = siteQAProps.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next().toString();
                // A name counts as present whenever getQAProperty with a null default returns
                // non-null, so existing values survive even when they differ from the default.
                if (site.getQAProperty(name, null) == null) {
                    site.setQAProperty(name, siteQAProps.getProperty(name));
                }
            }
        }

        //default props of the volume estimator
        Properties qaprops = ADTFactory.getEstimator(site.getVolumeEstimationMethod()).getDefaultProperties();

        //set QA props on each logging position
        for (int i = 0; i < site.size(); i++) {
            LoggingPosition lp = site.getPosition(i);
            if (overwriteExisting) {
                lp.addQAProperties(qaprops);
            }
            else {
                //only set props we don't already have values for
                Iterator<Object> it = qaprops.keySet().iterator();
                while (it.hasNext()) {
                    String name = it.next().toString();
                    if (lp.getQAProperty(name, null) == null) {
                        lp.setQAProperty(name, qaprops.getProperty(name));
                    }
                }
            }
        }

    }
    
    /**
     * Static, so it reaches the service through WimnetWebHelper rather than the instance. Defaults
     * depend on the site's file format reader, at site level and for every logging position.
     */
    public static void updateLoggerProps(TrafficMonitoringStation site,UnitFormatter unitFormat,boolean overwriteExisting) throws Exception {
         //logger props
        Properties siteLoggerProps = new Properties();
        FileReadersQuery frq = WimnetWebHelper.getWimnetService().getFileReaders();
        frq.doQueryLoggerSiteQAParams(site.getFileFormatReader(), unitFormat, siteLoggerProps);
        if (overwriteExisting) {
            site.addLoggerProperties(siteLoggerProps);
        }
        else {
            Iterator<Object> it = siteLoggerProps.keySet().iterator();
            while (it.hasNext()) {
                String name = it.next().toString();
                if (site.getLoggerProperty(name, null) == null) {
                    site.setLoggerProperty(name, siteLoggerProps.getProperty(name));
                }
            }
        }
        Properties locationLoggerProps = frq.doQueryLocationQAParams(site.getFileFormatReader(), unitFormat);
        for (int i = 0; i < site.size(); i++) {
            LoggingPosition lp = site.getPosition(i);
            if (overwriteExisting) {
                lp.addLoggerProperties(locationLoggerProps);
            }
            else {
                Iterator<Object> it = locationLoggerProps.keySet().iterator();
                while (it.hasNext()) {
                    String name = it.next().toString();
                    if (lp.getLoggerProperty(name, null) == null) {
                        lp.setLoggerProperty(name, locationLoggerProps.getProperty(name));
                    }
                }
            }
        }



    }


    
    /**
     * Returns a new copy of orig with prependNameStr in front of each key; orig is not changed.
     * For {speed=80} and prefix "qa." the result is {qa.speed=80}.
     */
    public static Properties getProperties(Properties orig,String prependNameStr) {
    	Properties result = new Properties();
    	Iterator<Object> it = orig.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next().toString();
            result.setProperty(prependNameStr + name, orig.getProperty(name));
        }
        return result;
    }

}
