/*
 * Applies the monthly QC rules to each selected station and records the failures in a time filter
 * group. For each station, the stored monthly QC files for the requested month of this year and of
 * the previous year are loaded, and every MonthlyQCRule is run against them with the station's
 * benchmarks. Errors from failed rules are grouped by loc id, then by day key, then by rule id
 * together with the set of flagged hours. updateTimeFilter then writes a one-day time filter per
 * location and day whose description lists the rule ids and hours.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.qa.atr.PermanentQCBenchmarks;
import com.wellalin.traffic.qa.atr.monthly.MonthlyQCRule;
import com.wellalin.traffic.qa.atr.monthly.MonthlyQCRuleBenchmarks;
import com.wellalin.traffic.qa.atr.monthly.MonthlyQCRuleError;
import com.wellalin.traffic.qa.atr.monthly.StandardMonthlyQualityMetrics;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class _RunQAMonthlyUpdateTimeFilter extends WIMNetAction {

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

        int year = request.assertInt("year");
        int month = request.assertInt("month");

        StationList sl = new StationList();

        String sg = request.getParameter("_sitegroup");
        String tfName = request.getParameter("key_tfVol");
        // tfName names the target time filter group, whose name and level are used for every
        // lookup and update below.
        TimeFilterGroup tfg = getWimnetService().getPs().getPsTimeFilters().getGroup(tfName);

        // A site group of "_" means a single station given by ownersiteid; any other value selects
        // every station of that group.
        if (!sg.equals("_")) {
            getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sg, true, true, -1, sl);
        }
        else {
            String stationid = request.getParameter("ownersiteid");
            sl.add(getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationid, true));
        }

        for (TrafficMonitoringStation station : sl) {

            // result of errors
            HashMap<Integer, LocationErrors> errors = new HashMap<>();

            // The QC files are looked up with month + 1, while updateTimeFilter passes month
            // unchanged to TimeUtils.newCalendar.
            StandardMonthlyQualityMetrics currentYear = getWimnetService().getPs().getPsQuality()
                    .getMonthlyQCFile(station.getClientID(), year, month + 1);
            StandardMonthlyQualityMetrics previousYear = getWimnetService().getPs().getPsQuality()
                    .getMonthlyQCFile(station.getClientID(), year - 1, month + 1);

            for (MonthlyQCRule rule : MonthlyQCRule.values()) {

                // New benchmark objects are created for each rule, and every rule gets both the
                // current and the previous year's metrics.
                MonthlyQCRuleError res = rule.execute(new MonthlyQCRuleBenchmarks(station), new PermanentQCBenchmarks(station),
                        currentYear, previousYear);

                // Only failing rules add entries; each error adds its hour under its rule id, and
                // an hour reported twice appears only once in the set.
                if (!res.result()) {
                    for (MonthlyQCRuleError.ErrorData l : res.errors) {
                        // Missing levels are created on first use, building loc id, then day key,
                        // then LocationErrorHours.
                        if (!errors.containsKey(l.loc_id)) {
                            errors.put(l.loc_id, new LocationErrors());
                        }
                        LocationErrors map = errors.get(l.loc_id);
                        if (!map.containsKey(l.key)) {
                            LocationErrorHours qcCheck = new LocationErrorHours();
                            map.put(l.key, qcCheck);
                        }
                        LocationErrorHours qcCheck = map.get(l.key);
                        qcCheck.add(rule.getId(), l.hour);
                    }
                }
            }

            updateTimeFilter(month, year, errors, tfg, request.getUser());
        }

        return null;
    }

    /**
     * add errors to the time-filter of each location and day
     * 
     * @param errors
     * @param tfg
     * @throws Exception
     */
    private void updateTimeFilter(final int month, final int year, final HashMap<Integer, LocationErrors> errors,
            final TimeFilterGroup tfg, final User user) throws Exception {

        for (int locid : errors.keySet()) {
            LocationErrors map = errors.get(locid);
            // The day key is used as a 0-based day index: key 0 gives the span from day 1 to day 2
            // of the month.
            for (int day : map.keySet()) {

                // get day-period for time-filter
                long from = TimeUtils.newCalendar(year, month, day + 1).getTimeInMillis();
                long to = TimeUtils.newCalendar(year, month, day + 2).getTimeInMillis();

                // check if time-filter already exist for period and location (Daily)
                TimeFilter tf = getWimnetService().getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(tfg.getName(),
                        Integer.toString(locid), from, to, tfg.getLevel());

                // An existing filter for this group, location and day is reused, so its rule is
                // extended rather than replaced.
                if (tf == null) {
                    // create time-filter on the fly
                    tf = new TimeFilter(tfg);
                }

                // create rule or update
                TimeFilterRule rule;
                // Only the first rule of an existing filter is updated; a new filter gets a day
                // rule starting at from.
                if (tf.size() > 0) {
                    rule = tf.get(0);
                }
                else {
                    rule = new TimeFilterDayRule(from);
                }
                // if we are updating with different qc rule errors
                // we need to update description accordingly
                String oldDesc = rule.getDescription();
                // Existing text is kept and the new rule list is added after a space, so a
                // description "R1," becomes "R1, R2{6,}," when R2 flags hour 6.
                if (oldDesc != null) {
                    rule.setDescription(oldDesc + " " + map.get(day).toString());
                }
                else {
                    // add new description
                    rule.setDescription(map.get(day).toString());
                }

                tf.add(rule);

                // update time-filter
                getWimnetService().getPs().getPsTimeFilters().update(user, tfg.getName(), tf, new Date(from), new Date(to),
                        Integer.toString(locid));
            }
        }
    }

    private static class LocationErrorHours {
        /**
         * Maps each rule id to the hours it flagged; the set keeps each hour only once.
         */
        private final HashMap<String, HashSet<Integer>> rulesHours = new HashMap<>();

        public LocationErrorHours() {
        }

        public void add(String rule, int hour) {
            if (!rulesHours.containsKey(rule)) {
                rulesHours.put(rule, new HashSet<Integer>());
            }

            rulesHours.get(rule).add(hour);
        }

        /*
         * Returns each rule id followed by ",", with its hours in braces (e.g. R{6,7,},) unless the hours contain -1.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // HashMap and HashSet iteration order is not specified, so rule ids and hours may
            // appear in any order in the description.
            for (String qcCheck : rulesHours.keySet()) {
                sb.append(qcCheck);
                HashSet<Integer> hours = rulesHours.get(qcCheck);
                if (hours.size() >= 1 && !hours.contains(-1)) {
                    sb.append("{");
                    for (int hour : hours) {
                        sb.append(hour);
                        sb.append(",");
                    }
                    sb.append("}");
                }
                sb.append(",");
            }

            return sb.toString();
        }
    }

    private static class LocationErrors {
        /**
         * Maps each day key to the rule hours for that day at one location, with only the map
         * operations used above exposed.
         */
        private final HashMap<Integer, LocationErrorHours> map = new HashMap<>();

        public LocationErrors() {
        }

        public boolean containsKey(Object key) {
            return map.containsKey(key);
        }

        public LocationErrorHours put(int key, LocationErrorHours value) {
            return map.put(key, value);
        }

        public LocationErrorHours get(Object key) {
            return map.get(key);
        }

        public Set<Integer> keySet() {
            return map.keySet();
        }

    }

}
