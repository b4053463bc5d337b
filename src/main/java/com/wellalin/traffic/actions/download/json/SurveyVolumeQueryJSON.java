/*
 * Returns daily hourly volume counts for one survey. The survey's files give the site and the date
 * range, and the site's station gives its logging positions. Volumes are fetched by day and hour
 * for those positions from the first file date over the span. toCounts turns the day-by-hour
 * matrix into DailyCount objects of hourly TrafficTally entries plus a day total and serializes
 * them to an array of maps; a survey with no files yields an empty array.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class SurveyVolumeQueryJSON extends TrafficServerJSONHandler {

    @Override
    protected void describe(JSONInputParamDescription result) {
        result.setInfo("Gets raw data from a traffic survey", JSONInputParamDescription.InputQueryType.rawtraffic, false, true, "dailytrafficcount");
        result.addInputParam("surveyid", "Survey ID", null);
    }

    @Override
    public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception {

        int surveyID = request.<Integer>assertInt("surveyid");

        TrafficDataFileList files = service.getPs().getPsFileControl().getFilesBySurveyId(surveyID);
        // No files means no site or dates to query, so an empty array is written and the method
        // returns early.
        if(files.size() == 0) {
            json.writeArray(new Object[]{});
            return;
        }

        TrafficMonitoringStation station =
                service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_SITEID, files.getFile(0).getSiteId(), true);

        long[] dates = files.getDateRange();
        // The span is the day difference plus two; a difference of 3 requests 5 days starting at
        // the first date.
        int days = TimeUtils.daysDifference(dates[0], dates[1]) + 2;

        TimeUtils.DateTimeElements first = TimeUtils.DateTimeElements.createYMD(dates[0]);

        int[] locids = station.getLoggingPositions().toArray();
        // The matrix is indexed [day][hour] and is read below as 24 hours for each of the
        // requested days.
        int[][] tallies = service.getPs().getPsVehicleTallies().getVolumesByDate(locids, first.year, first.month, first.day, days);
        json.writeArray(toCounts(days, tallies, first));
    }

    private Map<String,Object>[] toCounts(int days, int[][] tallies, TimeUtils.DateTimeElements start) {

        ArrayList<DailyCount> dailyCounts = new ArrayList<DailyCount>();

        GregorianCalendar gc = start.newCalendar();
        // Produces one DailyCount per requested day, even one without data; the calendar moves
        // forward one date each pass, so month and year ends follow GregorianCalendar.
        for(int d = 0; d < days; ++d) {

            DailyCount dc = new DailyCount(gc.getTimeInMillis());
            dailyCounts.add(dc);

            for(int h = 0; h < 24; ++h) {
                // A value below 0 means no reading: that hour stays null and adds nothing to the
                // total, so hours of 100, -1 and 50 give a total of 150.
                if(tallies[d][h] > -1) {
                    dc.hours[h] = new TrafficTally(h);
                    dc.hours[h].vol = tallies[d][h];
                    dc.total.vol += tallies[d][h];
                }
            }
            gc.add(GregorianCalendar.DATE, 1);
        }

        Map<String,Object>[] result = new Map[dailyCounts.size()];
        for(int d = 0; d < dailyCounts.size(); ++d) {
            // Classes are left out, so each tally carries only h, m and v.
            result[d] = dailyCounts.get(d).toJSON(false);
        }
        return result;
    }

    /**
     * One day's counts: the start time in milliseconds from the calendar, a total tally with hour
     * 0, and 24 hourly slots that stay null where no reading exists.
     */
    private class DailyCount {
        public final TrafficTally total = new TrafficTally(0);
        public final TrafficTally[] hours = new TrafficTally[24];
        public final long date;

        private DailyCount(long d) {
            date = d;
        }

        public Map<String,Object> toJSON(boolean addClasses) {
            // Null hours stay null in the serialized array, keeping each entry's position equal to
            // its hour.
            HashMap<String,Number>[] jsonhours = new HashMap[24];
            for(int h = 0; h < hours.length; ++h) {
                if(hours[h] != null) {
                    jsonhours[h] = hours[h].toJSON(addClasses);
                }
            }

            HashMap<String,Object> result = new HashMap<String,Object>();
            result.put("date", TimeUtils.ISO8601().format(date));
            result.put("total", total.toJSON(addClasses));
            result.put("hours", jsonhours);
            return result;
        }
    }

    private class TrafficTally {
        public final int hourStart;
        public int minStart; // If time does not start on the hour
        public int vol;
        public int trucks;
        public int bikes;
        public int peds;

        public TrafficTally(int h) {
            hourStart = h;
        }

        /**
         * Uses single-letter keys; t, b and p are written only when addClasses is set, and
         * minStart is never assigned in this file, so "m" is 0.
         */
        public HashMap<String,Number> toJSON(boolean addClasses) {
            HashMap<String,Number> result = new HashMap<String,Number>();
            result.put("h", hourStart);
            result.put("m", minStart);
            result.put("v", vol);
            if(addClasses) {
                result.put("t", trucks);
                result.put("b", bikes);
                result.put("p", peds);
            }
            return result;
        }
    }
}
