/*
 * Applies bulk edits of LRS segment start and end distances. Form parameters named dfostart_ and
 * dfoend_ followed by a site id are parsed into one ChangeSegmentInfo per site, holding the
 * submitted value beside the stored one. Sites whose values moved by at least the tolerance are
 * saved in one property transaction. When a review group is configured, those sites are also added
 * to it with a reason describing the change. The number of changed sites is returned and logged,
 * and a request with no such parameters returns "ok".
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class _UpdateSitesLRS extends WIMNetAction
{
	/**
	 * This is the smallest difference counted as a change: with a stored 12.345, a submitted
	 * 12.3455 is ignored while 12.346 counts.
	 */
	private double CHANGE_TOLERANCE = 0.001;
	private String PARAM_DFO_START = "dfostart_";
	private String PARAM_DFO_END = "dfoend_";

	@Override
	public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
	{
		User user = request.getUser();
		HashMap<Integer, ChangeSegmentInfo> links = new HashMap<Integer, ChangeSegmentInfo>();
		Iterator<String> it = request.getParameterNames();
		UnitFormatter uf = UnitFormatter.create(user); 
		while (it.hasNext())
		{
			String param = it.next();
			String value = request.getParameter(param);
			addFormParameterToList(param, value, uf, links, super.getWimnetService().getPs().getPsSite());
		}
		
		if (links.size()==0) return "ok";

		//Go through and work out the changed segments
		List<ChangeSegmentInfo> changedSegments = new ArrayList<ChangeSegmentInfo>();
		Iterator<ChangeSegmentInfo> stations = links.values().iterator();
		while (stations.hasNext())
		{
			ChangeSegmentInfo stn = stations.next();
			if (stn.wasChanged(CHANGE_TOLERANCE))changedSegments.add(stn);
		}

		//Store in the DB
		String stationGroup = super.getWimnetService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Review();
		storeSegmentsInDB(changedSegments, stationGroup, uf, user);
		super.log(user, "changesegments", Integer.toString(changedSegments.size()));
		return Integer.toString(changedSegments.size());
	}

	private void storeSegmentsInDB(List<ChangeSegmentInfo> links, String stationGroupName, UnitFormatter uf, User user) throws Exception
	{
		// All start distances are written before any end distance, in one transaction that is
		// closed even if a write fails.
		PsSite.ModifyStationPropertyTransaction mT = super.getWimnetService().getPs().getPsSite().modifyStationProperties(user);
		try
		{
			// Do all start DFO's first
			Iterator<ChangeSegmentInfo> stations = links.iterator();
			while (stations.hasNext())
			{
				ChangeSegmentInfo stn = stations.next();
				mT.modify(stn.siteId, "dfostart", stn.dfoNewOldStart[0]);
			}
	
			// Then all end DFO's
			stations = links.iterator();
			while (stations.hasNext())
			{
				ChangeSegmentInfo stn = stations.next();
				mT.modify(stn.siteId, "dfoend", stn.dfoNewOldEnd[0]);
			}
		}
		finally
		{
			mT.close();
		}
		
		// A null review group skips the assignment step, and the segment changes are already saved
		// at this point.
		if (stationGroupName != null)
		{
			String date = TimeUtils.simpleDateFormat("MMM dd").format(TimeUtils.now(true));
			PsSiteGroup.StationStationGroupAssignment bA = super.getWimnetService().getPs().getPsSitegroup().newBulkAssignment(user, true, true);
			try
			{
				Iterator<ChangeSegmentInfo> stations = links.iterator();
				while (stations.hasNext())
				{
					ChangeSegmentInfo stn = stations.next();
					String reason = stn.getInfo(user, date, uf);
					// If adding fails, the station is removed from the group and added again, so
					// its membership ends up with the new reason.
					try
					{
						bA.addStationToGroup(stn.siteId, stationGroupName, reason);
					}
					catch (Exception ex)
					{
						bA.removeStationFromGroup(stn.siteId, stationGroupName);
						bA.addStationToGroup(stn.siteId, stationGroupName, reason);
					}
				}
			}
			finally
			{
				bA.close();
			}
		}
	}

	/**
	 * The site id is the parameter-name suffix, so "dfostart_42" sets the submitted start of site
	 * 42. The stored station is loaded only the first time a site is seen. A non-numeric suffix
	 * throws NumberFormatException and ends the request, and other parameter names are ignored.
	 */
	private void addFormParameterToList(String paramName, String paramValue, UnitFormatter uf, HashMap<Integer, ChangeSegmentInfo> links, PsSite psStation) throws Exception
	{
		if (paramName.startsWith(PARAM_DFO_START))
		{
			int siteId = Integer.parseInt(paramName.substring(PARAM_DFO_START.length()));
			double startKm = uf.parseMajorDistance(paramValue);
			ChangeSegmentInfo station = links.get(siteId);
			if (station == null)
			{
				TrafficMonitoringStation currentStation = psStation.getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteId, false);
				station = new ChangeSegmentInfo(currentStation);
				links.put(siteId, station);
			}
			station.dfoNewOldStart[0] = startKm;
		}
		else if (paramName.startsWith(PARAM_DFO_END))
		{
			int siteId = Integer.parseInt(paramName.substring(PARAM_DFO_END.length()));
			double endKm = uf.parseMajorDistance(paramValue);
			ChangeSegmentInfo station = links.get(siteId);
			if (station == null)
			{
				TrafficMonitoringStation currentStation = psStation.getStation(PsSiteSingleStationSearchKey.BY_SITEID, siteId, false);
				station = new ChangeSegmentInfo(currentStation);
				links.put(siteId, station);
			}
			station.dfoNewOldEnd[0] = endKm;
		}
	}
	
	/**
	 * Index 0 of each pair holds the submitted distance and index 1 the stored one.
	 */
	class ChangeSegmentInfo
	{
		int siteId;
		double[] dfoNewOldStart = new double[2];
		double[] dfoNewOldEnd = new double[2];
		
		public ChangeSegmentInfo(TrafficMonitoringStation oldStation)
		{
			this.siteId = oldStation.getId();
			this.dfoNewOldStart[1] = oldStation.getLRS_SegmentDFOStart();
			this.dfoNewOldEnd[1] = oldStation.getLRS_SegmentDFOEnd();
		}
		
		/**
		 * A change at either end is enough: the result is true when the start or the end differs
		 * by the tolerance or more.
		 */
		public boolean wasChanged(double tolerance)
		{
			if (Math.abs(this.dfoNewOldStart[1]-this.dfoNewOldStart[0])>=tolerance) return true;
			if (Math.abs(this.dfoNewOldEnd[1]-this.dfoNewOldEnd[0])>=tolerance) return true;
			
			return false;
		}
		
		/**
		 * Builds the group reason as "changesegment", then the user name, the month-and-day date
		 * and the units, followed by "oldStart:newStart - oldEnd:newEnd". Each distance is
		 * multiplied by 1000 and formatted to three decimals.
		 */
		public String getInfo(User user, String date, UnitFormatter uf)
		{
			StringBuilder sb = new StringBuilder("changesegment ");
			sb.append(user.getName());
			sb.append(' ');
			sb.append(date);
			sb.append(' ');
			sb.append(uf.getMajorDistanceUnits());			
			sb.append(' ');
			sb.append(uf.formatMajorDistance(this.dfoNewOldStart[1]*1000.0,3));
			sb.append(':');
			sb.append(uf.formatMajorDistance(this.dfoNewOldStart[0]*1000.0,3));
			sb.append(" - ");
			sb.append(uf.formatMajorDistance(this.dfoNewOldEnd[1]*1000.0,3));
			sb.append(":");
			sb.append(uf.formatMajorDistance(this.dfoNewOldEnd[0]*1000.0,3));
			return sb.toString();
		}
	}
}
