/*
 * Refreshes the logging positions of an existing station from an uploaded data header. The station
 * is found by the station id carried in the header, and each channel with a positive location id
 * is matched to that station's logging position and passed to updateLocation. The collected
 * positions are then written back one by one.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.RawTrafficDataHeader;

import java.util.ArrayList;

public class _UpdateSiteFromGCData extends GCDataAction
{

	@Override
	public String doProcess(Application app,
			BIASServletRequestWrapper request, WimnetProgressMeter meter)
			throws Exception
	{
        _NewSiteFromGCData._SiteFromGCDataParams params = new _NewSiteFromGCData._SiteFromGCDataParams();
        RawTrafficDataHeader header = params.setForUpdateLocations(request, this); 

        TrafficMonitoringStation existingStation = super.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, header.S.SI.getValue(), true);

        ArrayList<LoggingPosition> locationsToChange = new ArrayList<LoggingPosition>();
        // Channels whose location id is zero or negative are skipped, and every position is looked
        // up and updated before any of them is persisted.
        for (ChannelData incoming: header.S.getAllChannels())
        {
            int locID = WellalinPRNData.getLocID(incoming);
            if (locID > 0)
            {
                LoggingPosition existingPosition = existingStation.getLoggingPositions().getPositionById(locID);
                updateLocation(incoming, existingPosition);
                locationsToChange.add(existingPosition);
            }
        }

        for (LoggingPosition location: locationsToChange)
        {
            super.getWimnetService().getPs().getPsSite().updateLocation(request.getUser(), location, true, true);
        }
        
		return "ok";
	}

    private void updateLocation(ChannelData incoming, LoggingPosition existingPosition)
    {
    }

}
