package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.DBSetup;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.upload._SiteListener;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.RoadwayLayoutEncoding;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.licensing.LicenseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * WIMNET web action
 * 
 * Used by importation code to create a new traffic station.
 * Station MAY BE passed in. OR may be created from data.
 * Does not create standard volume and class profile.
 * Importation can handle consolideating site specific data
 * and general props.
 * 
 * Also prevents duplicate site creation.
 */
public class _NewSite extends WIMNetAction {

	private final StationPropertyCodeEditor spce = new StationPropertyCodeEditor();

	private final PsSiteGroup psGroup;
	private final PsSite psSite;

	public _NewSite(final PsFactory ps) {
		this.psGroup = ps.getPsSitegroup();
		this.psSite = ps.getPsSite();
	}

  /**
   * {@inheritDoc}
   */
	@Override
	public String doProcess(final Application app, final BIASServletRequestWrapper request, final WimnetProgressMeter meter) throws Exception {
		// extract the site group information
		String stationid = request.assertString("_sitegroup");

		// check if the station exists or not
		TrafficMonitoringStation tms = null;
		try {
			// Looks the id up by station id or logger id. Any exception from the lookup counts as
			// "not found", so creation goes on.
			tms = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, stationid, false);
		} catch (Exception ex) {
			// exception means not found
		}
		if (tms != null) {
			ThrowWimnetException.siteExists(tms);
		}
		// end existence check

		final UnitFormatter format = UnitFormatter.create(request.getUser());
		String defaultState = this.getWimnetService().getConfiguration().getProperty("state", "none");

		int PHYSICALITY = request.getParameter("real", 0);

		final _SiteListener.StationImport_OneResult result = new _SiteListener.StationImport_OneResult();

		// A "real" value of 1 takes the virtual path: a station with no logging positions of its
		// own. Any other value, including a missing parameter (default 0), builds a physical
		// station from the request fields.
		if (PHYSICALITY == 1) {
			this.doProcessVirtual(request.getUser(), request.assertString("ownersiteid"), request.assertString("_sitegroup"), request.assertString("_classifier"), request.assertString("sitedatatype").equals(TrafficMonitoringStation.DataStorageType.vbv.getId()), request.getParameterMap("ref_", true), true,
					result);
		} else {
			this.doProcess(
			/* app */app, //
			/* user */request.getUser(),
			/* fileformatreader */request.getParameter("fileformat"),
			/* numlocations */request.getParameter("numlocations", 1),
			/* directionality */request.assertString("directionality"),
			/* classifier id */request.assertString("_classifier"),
			/* dataStorageType */request.assertString("sitedatatype"),
			/* overrideClassification */request.assertBoolean("overrideclassification"),
			/* site owner id */request.assertString("ownersiteid"),
			/* state */request.getParameter("state", defaultState),
			/* speedlimit */format.parseSpeed(request.assertString("speedlimit")),
			/* sitegroup id */request.assertString("_sitegroup"),
			/* city */request.getParameter("ref_city", null),
			/* methodofvolCounting */request.getParameter(TrafficMonitoringStation.TAG_MONITYPE, 2),
			/* doResetSite */true,//
					request.getParameterMap("ref_", true),//
					request.getParameterMap("tmg_", true),//
					result);
		}
		// Logs the new site id, the file format and how many locations were created, joined with
		// ':'.
		log(request.getUser(), "addsite", result.siteid + ":" + request.getParameter("fileformat") + ":" + result.numberOfLocationsCreated);
		return Integer.toString(result.siteid);
	}

	/** Assemble parameters */
	public void doProcess(final Application app, //
			final User user,//
			final String formatReader,//
			final int numlocs, //
			final String directionality, //
			String vehClassifier,//
			final String siteStorageDataType,//
			boolean overrideClassification,//
			String ownersiteid,//
			final String state,//
			final double speedLimit, final String primaryRegionalId,//
			String city,//
			int methodOfVolCounting,//
			// public parameters
			boolean useDefaults, //
			Map<String, String> refProps, //
			Map<String, String> tmgProps, //
			final _SiteListener.StationImport_OneResult oneResult) throws Exception {
		// set up
		final UnitFormatter unitFormat = UnitFormatter.create(user);
		// start building site object.
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		site.setClientID(ownersiteid);

		site.setState(state);
		site.setFileFormatReader(formatReader);

		// valueOf needs the exact enum constant name and throws IllegalArgumentException on any
		// other text, so nothing is created.
		TrafficMonitoringStation.DataStorageType dst = TrafficMonitoringStation.DataStorageType.valueOf(siteStorageDataType);
		site.setDataStorageType(dst);
		site.setPhysicality(0); // coordinates
		site.setVehicleClassifier(vehClassifier);
		site.setOverrideIncomingClassification(overrideClassification);
		// Counting by class is allowed only when data is stored per vehicle or a classifier is
		// set.
		site.setMethodOfTrafficVolumeClassCounting(methodOfVolCounting, dst.isPerVehicleStorage() || vehClassifier != null);

		// TODO someday, createFlatFileStation
		spce.addReferenceProperties(refProps, unitFormat, site);
		// Reference properties are applied before TMG properties, so where both set the same
		// field, the TMG value wins.
		spce.addTMGProperties(tmgProps, unitFormat, site);

		site.setCity(city);

		// Using the number of locations to create the station properly.
		addDirections(site, numlocs, directionality, speedLimit);

		// No second group; reset, overwrite, licence check and primary-region assignment are
		// always requested here.
		doProcess(app, user, site, primaryRegionalId, null,// other sitegroup id
				useDefaults,// doResetSite
				true, // overwriteExistingDefaultproperties
				true, // checkLicense
				true, // addToPrimaryRegion
				oneResult);
	}

	/** Station may have been created from VBM data. */
	public void doProcess(//
			final Application app, //
			final User user, //
			final TrafficMonitoringStation station, //
			final String primaryRegionalId, //
			final String otherStationGroupId, //
			final boolean useDefaults, //
			final boolean overwriteExisting, //
			final boolean checkLicense,//
			final boolean addToPrimaryRegion, //
			final _SiteListener.StationImport_OneResult result) throws Exception {

		// validation
		station.setClientID(station.getClientID().trim());
		// The client id is trimmed before the duplicate check, so " A1 " and "A1" count as the
		// same site.
		this.assertSiteDoesNotExist(station.getClientID());

		if (checkLicense) {
			this.checkLicense(station);
		}

		// Business rules run after the licence check and before anything is stored; a rejection
		// leaves nothing persisted.
		getWimnetService().getApplicationCustomizationFactory().getStationBusinessRules().checkCreate(station);

		// Locations need the new site id, so the station is added first and its positions after.
		result.siteid = this.psSite.addStation(user, station);
		result.created = true;

		// add any locations
		for (int i = 0; i < station.size(); i++) {
			int locid = this.psSite.addLocation(user, station.getPosition(i), result.siteid);
			result.numberOfLocationsCreated++;
			// A failed VBV database is recorded on the result, not thrown, so the remaining
			// locations are still created.
			if (station.isVBV()) {
				DBSetup setup = getWimnetService().getDBSetup();
				try {
					setup.newVBV(locid);
				} catch (Exception ex) {
					result.failedToCreateVBVDb(locid, ex);
				}
			}
		}

		// Resetting the site applies default properties only after every location exists.
		if (useDefaults) {
			_ResetSite rs = new _ResetSite();
			rs.doProcess(app, user, result.siteid, overwriteExisting);
		}

		// A region that cannot be found or joined is ignored; the station stays created.
		try {
			if (addToPrimaryRegion) {
				this.addToPrimaryRegion(station, primaryRegionalId, result, user);
			}
		} catch (Exception ex) {
			// ignore
		}

		// The other group is skipped only when it is the same one the station already joined as
		// its primary region.
		if (otherStationGroupId != null && (result.addedToPrimaryRegion() == false || !otherStationGroupId.equals(result.addedToPrimaryRegionId))) {
			// otherwise, it's already in it
			psGroup.addStationsToGroup(user, new int[] { result.siteid }, otherStationGroupId, null, null);
			result.addedToOtherGroup = true;
		}
	}

	/** Adds the station to the given region, or to the one named by the station's primary region description. */
	private void addToPrimaryRegion(final TrafficMonitoringStation station, String primaryRegionalId, final _SiteListener.StationImport_OneResult result, User user) throws Exception {
		// With no explicit id, the region is found by the station's primary region name. With
		// neither, the station joins no region.
		if (primaryRegionalId == null) {
			// look for one
			String description = station.getPrimaryRegionName();
			if (description != null) {
				primaryRegionalId = psGroup.getSiteGroupByDescription(description).getName();
			}
		}

		if (primaryRegionalId != null) {
			this.psGroup.addStationsToGroup(user, new int[] { result.siteid }, primaryRegionalId, null, null);
			result.addedToPrimaryRegionId = primaryRegionalId;
		}
	}

	/** UTILITY */
	public static void setDirections(TrafficMonitoringStation site, String directionality) throws Exception {
		int numlocs = site.getLoggingPositions().size();
		/*
		 * first portion is unique site. NOT ANYMORE! NOW SENDING EMBEDDED INFO for logging positions!
		 */
		if (directionality.length() >= 5) {
			// A directionality of five or more characters is an encoded roadway layout. Anything
			// shorter is a single compass code or name.
			RoadwayLayoutEncoding re = new RoadwayLayoutEncoding();
			LoggingPositionList list = re.decode(directionality);
			for (int x = 0; x < list.size(); x++) {
				// Directions are written onto the site's existing positions by index, so the site
				// must hold at least as many positions as the decoded layout.
				site.getLoggingPositions().getPosition(x).setDirectionTo(list.getPosition(x).getDirection(true));
				site.getLoggingPositions().getPosition(x).setDirectionFrom(list.getPosition(x).getDirection(false));
			}
		} else {
			// Should only get here from legacy code.
			// but we still have to do something.
			int[] dirFrom = new int[numlocs];
			int[] dirTo = new int[numlocs];
			int[] lanes = new int[numlocs];
			// The count comes from the positions already on the site, not from any parameter.
			calculateDirections(numlocs, directionality, dirFrom, dirTo, lanes);

			for (int i = 0; i < numlocs; i++) {
				site.getLoggingPositions().getPosition(i).setDirectionFrom(dirFrom[i]);
				site.getLoggingPositions().getPosition(i).setDirectionTo(dirTo[i]);
			}
		}
	}

	/** UTILITY 
   * @throws Exception 
	 */
	public static void addDirections(TrafficMonitoringStation site, final int numlocs, final String directionality, final double speedLimit) throws Exception {
		/*
		 * first portion is unique site. NOT ANYMORE! NOW SENDING EMBEDDED INFO for logging positions!
		 */
		if (directionality.length() >= 5) {
			// Every decoded position takes the same speed limit.
			RoadwayLayoutEncoding re = new RoadwayLayoutEncoding();
			LoggingPositionList list = re.decode(directionality);
			for (int x = 0; x < list.size(); x++) {
				LoggingPosition lp = list.getPosition(x);
				lp.setSpeed(speedLimit);
			}
			// fast
			site._addPositions(list);
		} else {
			// Should only get here from legacy code.
			// but we still have to do something.
			int[] dirFrom = new int[numlocs];
			int[] dirTo = new int[numlocs];
			int[] lanes = new int[numlocs];
			calculateDirections(numlocs, directionality, dirFrom, dirTo, lanes);

			for (int i = 0; i < numlocs; i++) {
				// The position number runs 1..numlocs. The lane comes from calculateDirections.
				// Client ids get the suffix "-1", "-2", … after the site id.
				LoggingPosition lp = site.addPosition(-1, i + 1, lanes[i], dirFrom[i], dirTo[i]);
				// the clientID of a secondary site = primary + -1 etc
				lp.setClientID(site.getClientID() + "-" + (i + 1));
				lp.setSpeed(speedLimit);
			}
		}
	}

	private static void calculateDirections(final int numLocations, final String directionality, final int[] dirFrom, final int[] dirTo, final int[] lanes) {
		try {
			try {
				// A numeric code sends every location the same way, with lanes 1..n.
				Compass c = Compass.fromCode(Integer.parseInt(directionality));
				for (int i = 0; i < numLocations; i++) {
					dirTo[i] = c.code();
					dirFrom[i] = c.getOppositeDirection();
					lanes[i] = i + 1;
				}
				return;
			} catch (NumberFormatException nfe) {
				// A compass name splits the locations: the extra one on an odd count goes the
				// named way. For example, 5 locations give 3 one way (lanes 1-3) and 2 back (lanes
				// 1-2).
				Compass c = Compass.fromString(directionality);
				int numLanesOtherWay = (int) Math.floor(numLocations / 2d);
				int numLanesOneWay = numLocations - numLanesOtherWay;

				for (int i = 0; i < numLanesOneWay; i++) {
					dirTo[i] = c.code();
					dirFrom[i] = c.getOppositeDirection();
					lanes[i] = i + 1;
				}

				for (int i = numLanesOneWay; i < numLocations; i++) {
					dirTo[i] = c.getOppositeDirection();
					dirFrom[i] = c.code();
					lanes[i] = i - numLanesOneWay + 1;
				}
				return;
			}
		} catch (Exception ex) {
			// global default failover
			for (int i = 0; i < numLocations; i++) {
				dirFrom[i] = 1;
				dirTo[i] = 5;
			}
		}
	}

	/** virtual sites must be constructed piecewise, without MOST of the constructor parameters required in doProcess
	 * @throws Exception */
	private void doProcessVirtual(//
			User user, //
			String stationId, //
			String primaryRegionalId, //
			String classifier, //
			boolean storageTypeIsWIM,//
			Map<String, String> refProps, //
			boolean checkLicense, //
			_SiteListener.StationImport_OneResult result) throws Exception {
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID(stationId);
		station.setVehicleClassifier(classifier);
		// "Is WIM" selects per-vehicle (vbv) storage; otherwise the data is stored as vehicle
		// tallies.
		station.setDataStorageType(storageTypeIsWIM ? TrafficMonitoringStation.DataStorageType.vbv : TrafficMonitoringStation.DataStorageType.vehicletallies);

		final UnitFormatter unitFormat = UnitFormatter.create(user);

		// TODO someday, createFlatFileStation
		spce.addReferenceProperties(refProps, unitFormat, station);

		// Starts with an empty position list, so the virtual station begins with no locations.
		this.doProcessVirtual(user, station, new ArrayList<LoggingPosition>(), primaryRegionalId, checkLicense, result);
	}

	/** virtual sites must be constructed piecewise, without the parameters required in doProcess */
	public void doProcessVirtual(//
			User user, //
			TrafficMonitoringStation station, //
			List<LoggingPosition> locations, //
			String primaryRegionalId, //
			boolean checkLicense, //
			_SiteListener.StationImport_OneResult result) throws Exception {

		if (checkLicense) {
			this.checkLicense(station);
		}

		// Here the licence is checked before the duplicate check, the reverse of the physical
		// path.
		this.assertSiteDoesNotExist(station.getClientID());

		// Physicality 1 marks the station virtual; the physical path sets 0.
		station.setPhysicality(1);

		// Any positions are dropped before storing. The listed positions are then attached to the
		// new site by their existing ids.
		station.removeAllPositions();
		result.siteid = psSite.addStation(user, station);
		// get the newly created ids
		for (LoggingPosition lp : locations) {
			psSite.modifyLoggingPositionVirtualSite(user, lp.getId(), result.siteid, lp.getDirectionTo(), lp.getLane(), lp.getDescription(), true);
		}

		try {
			this.addToPrimaryRegion(station, primaryRegionalId, result, user);
		} catch (Exception ex) {
			// ignore
		}
	}

	public void assertSiteDoesNotExist(String siteownerid) throws Exception {
		TrafficMonitoringStation site = null;

		try {
			site = this.psSite.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, siteownerid, false);
		} catch (Exception ex) {
			// A lookup exception is taken as "no such site".
			return;
		}
		if (site != null) {
			ThrowWimnetException.siteExists(site);
		}
	}

	/** check if the license condition is going to be changed with the
   * addition of this stations
   */
	public void checkLicense(TrafficMonitoringStation newSite) throws Exception {
		StationList list = new StationList();
		list.add(newSite);
		this.checkLicense(list);
	}

	/** check if the license condition is going to be changed with the
   * addition of this list of stations
   */
	public void checkLicense(StationList newSites) throws Exception {
		// The licence getters are given -1 as the default that means no limit.
		int NO_RESTRICTION = -1;

		// VBV
		int maxvbv = this.getWimnetService().getLicense().getMaxVBVStations(NO_RESTRICTION);

		// WIM stations are counted only when a limit exists and the batch contains at least one
		// VBV station.
		if (maxvbv != NO_RESTRICTION) {
			int countCurrentVBV = 0;
			int countIncomingVBV = 0;

			for (int i = 0; i < newSites.size(); i++) {
				if (newSites.get(i).isVBV()) {
					countIncomingVBV++;
				}
			}

			// dont' count VBV if we aren't adding VBV
			if (countIncomingVBV > 0) {
				countCurrentVBV = this.getWimnetService().getPs().getPsDBRegistry().countVBVDB();

				// For example, a limit of 10, with 9 already registered and 2 incoming, is over
				// the limit and throws.
				if (countIncomingVBV + countCurrentVBV > maxvbv) {
					throw new LicenseException("This will exceed your licensed number of WIM stations: " + maxvbv);
				}
			}
		} else {
			// With no WIM limit, the total below allows only maxcc stations.
			maxvbv = 0;// we just want to be explicit here...
		}

		// count limit
		int maxcc = this.getWimnetService().getLicense().getMaxCountStations(NO_RESTRICTION);

		if (maxcc == NO_RESTRICTION) {
			return;
		}

		// Every incoming station counts toward the total, VBV or not.
		int countIncomingCC = newSites.size();
		int countCurrentCC = this.psSite.numberOfSites(null, null);

		// The total limit is the count limit plus the WIM limit. For example, maxcc 50 and maxvbv
		// 5 allow 55 sites in all.
		if (countIncomingCC + countCurrentCC > maxcc + maxvbv) {
			throw new LicenseException("This will exceed your licensed number of stations: " + (maxcc + maxvbv));
		}

	}

}
