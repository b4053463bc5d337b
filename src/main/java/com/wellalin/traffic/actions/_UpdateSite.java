/*
 * Handles the edit-station form. It loads the station by site id, may record a restore point, then
 * applies the three form dates and every submitted property through a StationPropertyCodeEditor.
 * For WIM stations that check mass, it also reads per-group load limits and overload adjustments.
 * The edited station is validated and persisted under its original client id, and only then
 * renamed through a separate key-change transaction. The request-level doProcess returns the site
 * id as text and refreshes the session's location context when that context points at this site.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.caldelin.wim.culway.CulwayGroupOverloadAdjustment;
import com.caldelin.wim.culway.CulwayLocationLoadFactors;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsPrimaryKeyChangeTransaction;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class _UpdateSite extends WIMNetAction
{
	
	/**
	 * One editor instance maps each property name and text value onto the station for every call
	 * on this action.
	 */
	private StationPropertyCodeEditor spce = new StationPropertyCodeEditor();

	@Override
	public String doProcess(Application app, BIASServletRequestWrapper request,
			WimnetProgressMeter meter) throws Exception
	{
		User user = request.getUser();
		int siteid = request.assertInt("siteid");
		TrafficMonitoringStation site =
			super.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteid, true);
		
		// The restore point is taken before any field is touched, so it holds the station as
		// stored; the form notes become its comment, with a fixed text when they are absent.
		if (getWimnetService().getConfiguration().getProgramOptions().shouldBackupStations())
		{
			String comment = request.getParameter("notes");
			getWimnetService().getVersionControl().createRestorePoint(user, site, comment != null ? comment : "Edit station screen");
		}
		
		UnitFormatter format = UnitFormatter.create(request.getUser());
		String dateformat = request.getParameter("dateformat", "dd/MM/yyyy");
		try {
			// Each date is parsed with the request's dateformat (default dd/MM/yyyy) into epoch
			// milliseconds. A missing parameter sets it to 0, and a value that fails to parse is
			// ignored, leaving the date as loaded.
			String archivedate = request.getParameter("archivedate");
			if (archivedate==null)
				site.setArchiveDate(0);
			else
				site.setArchiveDate(TimeUtils.simpleDateFormat(dateformat).parse(archivedate).getTime());
		} catch (Exception ex) {}
		try {
			String createddate = request.getParameter("datecreated");
			if (createddate==null)
				site.setCreatedDate(0);
			else
				site.setCreatedDate(TimeUtils.simpleDateFormat(dateformat).parse(createddate).getTime());
		} catch (Exception ex) {}
		try {
			String datevalid = request.getParameter("datevalid");
			if (datevalid==null)
				site.setValidDate(0);
			else
				site.setValidDate(TimeUtils.simpleDateFormat(dateformat).parse(datevalid).getTime());
		} catch (Exception ex) {}
		int result = doProcess(user, site, format, request.getParameterMap());
		try
		{
			LocationContext lc = request.getLocationContext();
			// The location context is rebuilt only when it already refers to the edited site, and
			// any failure here is ignored so the finished edit still returns its id.
			if (lc.getSiteId()==result)
			{
				lc.reset(false, true);
				request.setParameter("_siteid", siteid);
				lc.update(request);
			}
		}
		catch (Exception ex) {}
		return Integer.toString(result);
	}
	
	/**
	 * Applies a parameter map to an already loaded station, then validates, saves and renames it,
	 * returning the site id. A null map is treated as empty, so no properties or load factors
	 * change but the checks and the save still run.
	 */
	public int doProcess(User user, TrafficMonitoringStation site, UnitFormatter format, Map<String, String> _props) throws Exception
	{

		// These values are captured before editing: the updated date for the concurrency check,
		// and the client id and coordinates for persisting against the stored record.
		long dateActuallyLastUpdated = site.getUpdatedDate();
		String currentStationId = site.getClientID();
		double [] oldCoordinates = site.getLatLng();

		if (_props == null)
		{
			_props = new HashMap<String,String>();
		}
				
		String propname = null;
		String value = null;
		Iterator<String> it = _props.keySet().iterator();
		StationPropertyChangeInformation.PropertyChangeCountSummary changes = new StationPropertyChangeInformation.PropertyChangeCountSummary(site.getId());
		while(it.hasNext())
		{
			propname = it.next();
			try
			{
				// A key mapped to null raises NullPointerException here and is applied as an empty
				// string.
				value = _props.get(propname).toString().trim();
			}
			catch(NullPointerException ex)
			{
				value = "";
			}
			
			StationPropertyChangeInformation changeInfo = spce.updateProperty(site, propname, value, format);

			changes.update(changeInfo);
		}

		// If applying the submitted properties moved the updated date away from the one loaded,
		// the form was based on a different copy. The edit is then rejected as a concurrent update
		// before anything is saved.
		long dateUserThinksThisWasLastUpdated = site.getUpdatedDate();
		if (dateUserThinksThisWasLastUpdated != dateActuallyLastUpdated)
            ThrowWimnetException.concurrentUpdate("station", site.getClientID(), dateActuallyLastUpdated, dateUserThinksThisWasLastUpdated);

		// Per-group axle load limits for WIM stations that check mass
		if (site.checkMass() && site.isWIMStation())
		{
			CulwayLocationLoadFactors llf = site.getLoadFactors();
			// Indices 1 to 4 each have their own try block, so a missing key only skips the rest
			// of that index. Parsed masses are divided by 1000, so a parsed 8000 is stored as 8.0.
			for (int i = 1; i < 5; i++)
			{
				try
				{
					llf.getSteerGroup().setMaxLoad(i, format.parseMass(_props.get("glf_steer_max_" + i).toString()) / 1000.0);
					llf.getSteerGroup().setTare(i, format.parseMass(_props.get("glf_steer_tare_" + i).toString()) / 1000.0);
					llf.getSteerGroup().setThreshold(i, format.parseMass(_props.get("glf_steer_thresh_" + i).toString()) / 1000.0);
					llf.getDriveGroup().setMaxLoad(i, format.parseMass(_props.get("glf_drive_max_" + i).toString()) / 1000.0);
					llf.getDriveGroup().setTare(i, format.parseMass(_props.get("glf_drive_tare_" + i).toString()) / 1000.0);
					llf.getDriveGroup().setThreshold(i, format.parseMass(_props.get("glf_drive_thresh_" + i).toString()) / 1000.0);
					llf.getTrailerGroup().setMaxLoad(i, format.parseMass(_props.get("glf_trail_max_" + i).toString()) / 1000.0);
					llf.getTrailerGroup().setTare(i, format.parseMass(_props.get("glf_trail_tare_" + i).toString()) / 1000.0);
					llf.getTrailerGroup().setThreshold(i, format.parseMass(_props.get("glf_trail_thresh_" + i).toString()) / 1000.0);
				}
				catch (Exception ex) {}
			}
			// Load factors
			try
			{
				// useAdjustments is set first because each group adjustment below reads it. A
				// missing or unparsable key stops the rest of this block.
				llf.setUseAdjustments(_props.get("glf_correction").toString().equalsIgnoreCase("true"));
				llf.setTareTolerance(Double.parseDouble(_props.get("glf_tare_tol").toString()));
				llf.setGVMOverloadTolerance(Double.parseDouble(_props.get("glf_gvm_tol").toString()));
				llf.setGVMOverloadCorrection(format.parseMass(_props.get("glf_gvm_cor").toString()));		
				CulwayGroupOverloadAdjustment cg1 = new CulwayGroupOverloadAdjustment();
				cg1.setTolerance(Double.parseDouble(_props.get("glf_grp1_tol").toString()));
				cg1.setCorrectionFactor(format.parseMass(_props.get("glf_grp1_cor").toString()));
				llf.getGroup(0).setAdjustment(cg1, llf.useAdjustments());
				CulwayGroupOverloadAdjustment cg2 = new CulwayGroupOverloadAdjustment();
				cg2.setTolerance(Double.parseDouble(_props.get("glf_grp2_tol").toString()));
				cg2.setCorrectionFactor(format.parseMass(_props.get("glf_grp2_cor").toString()));
				llf.getGroup(1).setAdjustment(cg2, llf.useAdjustments());
				CulwayGroupOverloadAdjustment cg3 = new CulwayGroupOverloadAdjustment();
				cg3.setTolerance(Double.parseDouble(_props.get("glf_grp3_tol").toString()));
				cg3.setCorrectionFactor(format.parseMass(_props.get("glf_grp3_cor").toString()));
				llf.getGroup(2).setAdjustment(cg3, llf.useAdjustments());
			}
			catch (Exception ex) {}
			site.setLoadFactors(llf);
		}
		
		// Both checks run after all edits and before saving, so a failure thrown by either leaves
		// the stored station unchanged.
		checkLimits(user, site, format);
		getWimnetService().getApplicationCustomizationFactory().getStationBusinessRules().checkCreate(site);
		site.setUpdatedDate(TimeUtils.now(true));
		String newStationID = site.getClientID();
        site.setClientID(currentStationId);          // so that function below looks up using the original ID
        getWimnetService().getPs().getPsSite().modifyStationProperties(user, site, oldCoordinates);

		changeStationID(user, site.getId(), currentStationId, newStationID);
		
		super.log(user, "editstation", site.getId()+":"+currentStationId+":"+newStationID);
		return site.getId();
	}
		
	/**
	 * The client id is renamed inside a primary-key change transaction. The comparison ignores
	 * case, so an edit that only changes letter case does nothing. A failed commit is rolled back
	 * and the original exception rethrown.
	 */
	public void changeStationID(User user, int siteID, String currentStationId, String newId) throws Exception
	{
		if (!newId.equalsIgnoreCase(currentStationId))
		{
            PsPrimaryKeyChangeTransaction stationIdTxn = 
                super.getWimnetService().getPs().startStationIdTxn(user, siteID, true);
            stationIdTxn.request(currentStationId, newId);
            try
            {
                stationIdTxn.commit();
            }
            catch (Exception ex)
            {
                stationIdTxn.rollback();
                throw ex;
            }
		}
	}
	
	/**
	 * Rejects a maximum axle length below 6.0 (for example 5.5) or a minimum below 0.01 through
	 * valueOutOfRange, passing both the value and the floor formatted to two decimals.
	 */
	public static void checkLimits(User user, TrafficMonitoringStation site, UnitFormatter format) throws Exception
	{
		// Check property limits
		double dist = 0.0;
		
		dist = QCBenchmarkParamEnum.maxaxlelength.getValue(site);
		if (dist<6.0) ThrowWimnetException.valueOutOfRange(user, QCBenchmarkParamEnum.maxaxlelength.getId(), format.formatDistance(dist,2), format.formatDistance(6,2));

		dist = QCBenchmarkParamEnum.minaxlelength.getValue(site);
		if (dist<0.01) ThrowWimnetException.valueOutOfRange(user, QCBenchmarkParamEnum.minaxlelength.getId(), format.formatDistance(dist,2), format.formatDistance(0.01,2));
		
	}

}
