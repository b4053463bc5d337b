/*
 * Adds a new logging location to a station and returns its new location ID as the response. The
 * location gets the next channel number and a lane chosen from the existing positions in the
 * requested direction. It is always a mainlane. VBV stations also get a database set up for the
 * new location.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class _NewLocation extends WIMNetAction {

    @Override
    public String doProcess(Application application,
            BIASServletRequestWrapper request, WimnetProgressMeter meter)
            throws Exception {

        int result = doProcess(request.assertString("ownersiteid"),
                request.getParameter("number", 1), request.getParameter("direction", "1"), request.getUser());
        return Integer.toString(result);
    }

    public int doProcess(String stationId, int number, String _dirTo, User user) throws Exception {
        Compass dirTo = Compass.fromString(_dirTo);
        int lane = 1;
        int channel = 1;

        TrafficMonitoringStation station = getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationId, true);
        // A station with no positions keeps channel 1 and lane 1; otherwise the channel follows
        // the current count, so a station with 3 positions gives channel 4. The lane is computed
        // from the first position in the requested direction, and it stays 1 when that direction
        // has no positions.
        if (station.size() > 0) {
            channel = station.size() + 1;
            LoggingPositionList lps = station.getLoggingPositions().getDirection(dirTo.code(),true);
            if (lps.size() > 0) {
                lane = _CloneLocation.computeNewLane(station, lps.getPosition(0), true);
            }
        }

        LoggingPosition lp = new LoggingPosition(0, channel);
        lp.setDirection(dirTo);
        lp.setMainFrontRamp(LanePurpose.mainlane);
        lp.setLane(lane);

        int newlocid = getWimnetService().getPs().getPsSite().addLocation(user, lp, station.getId());
        // A VBV database is created only after the location exists, because it is keyed by the new
        // location ID.
        if (station.isVBV()) {
            getWimnetService().getDBSetup().newVBV(newlocid);
        }
        return newlocid;
    }
}
