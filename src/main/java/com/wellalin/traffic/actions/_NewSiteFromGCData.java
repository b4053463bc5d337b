package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.caldelin.wim.wellalin.WellalinPRNDecoder;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.upload.SitesUpload;
import com.wellalin.traffic.actions.upload._SiteListener;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import solvedex.traffic.formats.Intersection;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataHeader;

/**
 * <h4>WIMNET web action</h4>
 * 
 * Used ONLY by STATION FINDER to create a new station from GC
 * Barcode type data. This data doesn't include direction or location,
 * so they need some consolidation from the map screen.
 *
 * Does not create standard volume and class profile.
 * Use the dummy group.
 * 
 * Importation can handle consolideating site specific data
 * and general stuff.
 * 
 */

public class _NewSiteFromGCData extends GCDataAction {

  /**
   * {@inheritDoc}
   */
	@Override
	public String doProcess(final Application app, final BIASServletRequestWrapper request, final WimnetProgressMeter meter) throws Exception {
		// extract parameters
		_SiteFromGCDataParams params = new _SiteFromGCDataParams();
		params.setForCreate(request, this);
		// override any "defaults" sent to us
		params.sg = super.getWimnetService().newPrivateStationGroupManager(request.getUser()).getForStationFinder(true);

		// actually create
		_SiteListener.StationImport_OneResult result = getWimnetService().getImportStation().pumpOneSite(//
				request.getUser(),//
				params.station,//
				params.sg.getName(),//
				params.mode, //
				params.checkLicense,//
				params.addToPrimaryRegion,//
				meter);

		// Roadway geometry is stored only after the station is created, and only when the
		// intersection has turn paths.
		if (params.hasIntersectionGeometry()) {
			result.addedPathways = getWimnetService().getPs().getPsIntersections().storeRoadwaysGeometry(request.getUser(), params.intersection);
		}

		return Integer.toString(result.siteid);
	}

	/** Assemble parameters */
	public static class _SiteFromGCDataParams {

		SiteGroup sg;
		SitesUpload.MODE_CREATE mode;

		String data;

		boolean useDefaults = true; // doResetSite
		boolean overwriteExisting = false;
		boolean checkLicense = true;
		boolean addToPrimaryRegion = true;
		protected RawTrafficData rtd;

		private Intersection intersection;
		public TrafficMonitoringStation	station;

		private boolean hasIntersectionGeometry() {
			if (this.intersection != null && intersection.getGeometry().hasTurnPaths()) {
				return true;
			}

			return false;
		}

		/**
		 * @param request
		 * @param parent the station importation machinery
		 *          (specifically decoding)
		 * @throws Exception
		 */
		void setForCreate(final BIASServletRequestWrapper request, final GCDataAction parent) throws Exception {
			// A missing "mode" parameter defaults to id 1.
			this.mode = SitesUpload.MODE_CREATE.fromID(request.getParameter("mode", 1));
			this.data = request.assertString("data");
			this.rtd = parent.decode(this.data);

			// The header alone decides whether the data describes an intersection.
			if (Intersection.isIntersection(rtd.header.S)) {
				this.intersection = new Intersection(rtd.header.S);
			}

			final WellalinPRNDecoder decoder = new WellalinPRNDecoder();
			this.station = decoder.createStationFromData(rtd);

			// these fields aren't going to be entered by the user
			// in the new screen so we need to add them if we can.
			String stationID = request.getParameter("ownersiteid");
			// A non-empty owner id from the request replaces the id decoded from the data.
			if (stationID != null && stationID.length() > 0) {
				station.setClientID(stationID);
			}

			// user could have just selected a Primary site group
			// which replaces ours as the station group.
			{
				String siteGroupID = request.getParameter("_sitegroup");
				if (siteGroupID != null && siteGroupID.length() > 0) {
					// The requested group becomes the primary region only when the decoded data
					// names none.
					if (station.getPrimaryRegionName() == null) {
						station.setDefaultPrimaryRegion(siteGroupID, null);
					}
				}
			}
		}

		/**
		 * @param request
		 * @param parent
		 *          reference to the decoder
		 * @return the decoded header, could be used for further processing in the PRN
		 *          case.
		 * @throws Exception
		 */
		RawTrafficDataHeader setForUpdateLocations(final BIASServletRequestWrapper request, final GCDataAction parent) throws Exception {
			this.data = request.assertString("data");
			this.rtd = parent.decode(this.data);

			// these fields aren't going to be entered by the user
			// in the new screen so we need to add them if we can.
			String stationID = request.getParameter("ownersiteid");
			if (stationID != null && stationID.length() > 0) {
				// Here the id is written into the raw header rather than onto a station.
				rtd.header.S.SI.set(stationID);
			}

			return rtd.header;
		}

	}
}
