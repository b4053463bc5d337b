/*
 * Reassigns a logging location to another station, with the request's real flag choosing the path.
 * A physical target takes over the location itself, and its publications move to the target's
 * client. A virtual target instead gets a reference to the location with its own direction, lane
 * and description. Each path reports a target of the other kind before it changes anything.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

public class _MoveLocationSite extends WIMNetAction {

    @Override
    public String doProcess(Application app, BIASServletRequestWrapper req, WimnetProgressMeter meter) throws Exception {
        String ownersiteid = req.assertString("siteid");
        int locid = req.assertInt("_locid");
        // real and delexlnpp both default to true, so a request without them moves the location
        // physically and deletes its existing lane publications.
        boolean isPhysical = req.getParameter("real", true);
        if (isPhysical) {
            boolean deleteExistingLanePubs = req.getParameter("delexlnpp", true);
            doProcessPhysical(req.getUser(), ownersiteid, locid, deleteExistingLanePubs);
        } else {
            String direction = req.getParameter("ref_dir");
            String lane = req.getParameter("ref_lane");
            String description = req.getParameter("ref_description");
            doProcessVirtual(req.getUser(), ownersiteid, locid, direction, lane, description);
        }
        return "ok";
    }

    private void doProcessPhysical(User user, String toStationID, int locid, boolean deleteExistingLanePubs) throws Exception {
        // The last lookup argument is false here and true on the virtual path. A virtual target is
        // reported through ThrowWimnetException before either modification runs.
        TrafficMonitoringStation toSite = getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, toStationID, false);
        if (toSite.isVirtual()) {
            ThrowWimnetException.siteIsVirtual(toSite);
        }

        // The site is changed before the publications. The publications are keyed by the target's
        // client ID, not its station ID.
        getWimnetService().getPs().getPsSite().modifyLoggingPositionSite(user, locid, toSite.getId());
        getWimnetService().getPs().getPsPublications().modifyLocationSite(user, locid, toSite.getClientID(), deleteExistingLanePubs);
    }

    private void doProcessVirtual(User user, String toStationID, int locid, String directionTo, String lane, String description) throws Exception {
        TrafficMonitoringStation toSite = getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, toStationID, true);
        if (toSite.isPhysical()) {
            ThrowWimnetException.siteIsPhysical(toSite);
        }
        // The flag is true when locid is not yet among the target's positions and false when it
        // already is. For example, sending the same move twice passes false the second time.
        boolean addRemove = toSite.getPositionById(locid) == null;
        getWimnetService().getPs().getPsSite().modifyLoggingPositionVirtualSite(user, locid, toSite.getId(), directionTo, lane, description, addRemove);
    }
}
