/*
 * Deletes one day of vehicle records and tallies, either for the location given in "_locid" or for
 * every logging position of the station that location belongs to. In the site case, the quality
 * records for that day and station are also removed.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

/**
 * Action to delete a day of vehicles and tallies from the database, either for one
 * location or for all logging positions of the site.
 */
public class _DeleteDay extends WIMNetAction
{
    
    @Override
    public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
    {
        int locid = request.assertInt("_locid");
        long time = request.assertLong("time");
        boolean deleteAllInSite = request.getParameter("deletesite", false);
        User user = request.getUser();

        if (deleteAllInSite)
        {
            TrafficMonitoringStation spn = getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, true);
            deleteVehiclesAndTallies(user, spn.getLoggingPositions().toArray(), time);
            getWimnetService().getPs().getPsQuality().deleteDay(user, spn.getId(), spn.getClientID(), time);
        }
        else
        {
            deleteVehiclesAndTallies(user, new int[] { locid }, time);
        }
        // The log entry names only the requested location id, even when the whole site was
        // cleared.
        log(user, "deleteday", locid + ":" + TimeUtils.formatDate(time));
        return "ok";
    }
    
    /*
     * Local
     */
    
    private void deleteVehiclesAndTallies(User user, int[] locids, long time) throws Exception
    {
        for (int i = 0; i < locids.length; i++)
        {
            try 
            {
                // Vehicles are deleted with both the from and to bounds equal to time. A failure
                // for one location is swallowed, so the other locations and the tally delete still
                // run.
                getWimnetService().getPs().getPsVehicle().deleteVehiclesByDate(user, locids[i], time, time);
            }
            catch (Exception ignoreTableNotExist) {};
        }
        // One call covers all locations, from time up to time plus MSEC_IN_DAY.
        getWimnetService().getPs().getPsVehicleTallies().deleteTalliesByDate(user, locids, time, time + TimeUtils.MSEC_IN_DAY);
    }
    
}
