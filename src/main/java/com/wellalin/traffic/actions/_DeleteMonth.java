/*
 * Deletes one calendar month of vehicles and tallies, either for a location or for every logging
 * position of its station. The month bounds come from the "_datefrom" time. In the site case,
 * quality records are also removed through the day delete.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;

import java.util.GregorianCalendar;

/**
 * Action to delete a month of vehicles and tallies from the database, either for one
 * location or for all logging positions of the site.
 */
public class _DeleteMonth extends _DeleteDay
{
    @Override
    public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception
    {
        int locid = request.assertInt("_locid");
        GregorianCalendar gc = TimeUtils.newCalendar(request.assertLong("_datefrom"));
        // The start bound comes from resetMonth on the calendar. The end bound comes from the same
        // calendar after one month is added, so it depends on the state resetMonth leaves in gc.
        long timeFrom = TimeUtils.resetMonth(gc);
        gc.add(GregorianCalendar.MONTH, 1);
        long timeTo = gc.getTimeInMillis();
        boolean deleteAllInSite = request.getParameter("deletesite", false);
        User user = request.getUser();

        long time = 0L; // deleteDay requires a date when deleting a site.
        if (deleteAllInSite)
        {
            TrafficMonitoringStation spn = getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, true);
            deleteVehiclesAndTallies(user, spn.getLoggingPositions().toArray(), timeFrom, timeTo);
            getWimnetService().getPs().getPsQuality().deleteDay(user, spn.getId(), spn.getClientID(), time);
        }
        else
        {
            deleteVehiclesAndTallies(user, new int[] { locid }, timeFrom, timeTo);
        }
        // Logged under the same "deleteday" key as the day action, with both bounds.
        log(user, "deleteday", locid + ":" + TimeUtils.formatDate(timeFrom) + ":" + TimeUtils.formatDate(timeTo));
        return "ok";
    }
    
    /*
     * Local
     */
    
    private void deleteVehiclesAndTallies(User user, int[] locids, long from, long to) throws Exception
    {
        // This method is separate from the private day version in the parent class, which this
        // class cannot see. A failed vehicle delete for one location is ignored.
        for (int i = 0; i < locids.length; i++)
        {
            try 
            {
                getWimnetService().getPs().getPsVehicle().deleteVehiclesByDate(user, locids[i], from, to);
            }
            catch (Exception ignoreTableNotExist) {};
        }
        // Tallies are deleted up to one day past timeTo, while vehicles stop at timeTo.
        getWimnetService().getPs().getPsVehicleTallies().deleteTalliesByDate(user, locids, from, to + TimeUtils.MSEC_IN_DAY);
    }
}
