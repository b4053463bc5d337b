/*
 * Lists survey projects for a year, filtered by active status and optionally by datasource access.
 * writeJSON parses activestate into an ActiveState, reads year (current year by default) and
 * filterds (default fixed at construction), and fetches the user's projects for that year. It
 * keeps those matching the state, then, if filterds is on, only those with a datasource whose
 * owner group contains the user. Both output formats produce the same survey-project properties.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;
import bias.security.UserList;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.processor.DataSource;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SurveyProjectsJSON extends TrafficServerJSONHandler {

    /**
     * Default for filterds when the request omits it; the no-argument constructor sets it to
     * false.
     */
    private final boolean defaultLimitToLoggedInUsersDatasources;

    public SurveyProjectsJSON(boolean limitToLoggedInUserDS) {
        defaultLimitToLoggedInUsersDatasources = limitToLoggedInUserDS;
    }

    public SurveyProjectsJSON() {
        this(false);
    }

    @Override
    protected void describe(JSONInputParamDescription result) {
        result.setInfo("Return survey projects", JSONInputParamDescription.InputQueryType.surveys, false, true, "stationgroup");
        result.addInputParam("activestate", "Active status: true, false, none", "true");
        result.addInputParam("year", "Year: Put '0' to include all years", "The current year");
        result.addInputParam("filterds", "Filter by checking whether the user has access to the datasource associated with the project", "false");
    }

    /**
     * Active-status filter: each constant's match decides whether a project is kept.
     */
    enum ActiveState {
        _ignore {
            public boolean match(TrafficSurveyProject tsp) {
                return true;
            }
        },
        _false {
            public boolean match(TrafficSurveyProject tsp) {
                return !tsp.isCurrent();
            }
        },
        _true {
            public boolean match(TrafficSurveyProject tsp) {
                return tsp.isCurrent();
            }
        };

        public abstract boolean match(TrafficSurveyProject tsp);

        /**
         * Only exact "true" means active; null or "none" means no filter, and any other text,
         * including "True" or "false", selects inactive projects.
         */
        public static ActiveState fromString(String value) {
            if(value == null || value.equals("none")) {
                return _ignore;
            }
            if(value.equals("true")) {
                return _true;
            }
            return _false;
        }

        /**
         * Drops the leading underscore, so _true gives "true", _false gives "false" and _ignore
         * gives "ignore".
         */
        public String toString() {
            return name().substring(1);
        }
    }

    @Override
    public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception {

        // The default string is _true.toString(), that is "true", so an omitted activestate
        // selects current projects.
        ActiveState activestate = ActiveState.fromString(
                request.getParameter("activestate", ActiveState._true.toString()));
        int year = request.<Integer>getParameter("year", TimeUtils.currentYear());
        boolean filterds = request.<Boolean>getParameter("filterds", defaultLimitToLoggedInUsersDatasources);

        User user = request.getUser();
        List<TrafficSurveyProject> projects = service.getPs().getPsSurveySchedule().getProjects(user, year);

        projects = filter(projects, activestate);
        // With filterds on and no logged-in user, the result is empty rather than unfiltered.
        if(filterds) {
            if(user != null) {
                projects = filterByUserInRelatedDatasource(projects, user);
            }
            else {
                projects = new ArrayList<TrafficSurveyProject>();
            }
        }

        Object result = null;
        // Both formats build the same properties; any other format writes null.
        switch(outputFormat) {
            case trafficserver:
                result = StationFinderJSON.toSurveyProjectsProperties(projects);
                break;
            case geojson:
                result = StationFinderJSON.toSurveyProjectsProperties(projects);
                break;
        }
        json.writeObject(result);
    }

    /**
     * Returns a new list that keeps the input order and holds only projects the state matches.
     */
    private List<TrafficSurveyProject> filter(List<TrafficSurveyProject> projects, ActiveState activestate) {
        List<TrafficSurveyProject> result = new ArrayList<TrafficSurveyProject>();
        for(TrafficSurveyProject tsp : projects) {
            if(activestate.match(tsp)) {
                result.add(tsp);
            }
        }
        return result;
    }

    /**
     * For each project, its datasources are checked in turn, and the first with a nonblank owner
     * group containing the user admits the project and ends the inner loop. Results are keyed by
     * survey project ID, so duplicate IDs collapse to one entry, and the returned order follows
     * HashMap iteration rather than input order.
     */
    private List<TrafficSurveyProject> filterByUserInRelatedDatasource(List<TrafficSurveyProject> projects, User u) throws Exception {
        HashMap<String, TrafficSurveyProject> matchingProjects = new HashMap<String, TrafficSurveyProject>();
        for(TrafficSurveyProject tsp : projects) {
            List<DataSource> datasources = service.getDataloader().getDataSourcesFromSurveyProjectId(tsp.getSurveyProjectId(), null);
            for(DataSource ds : datasources) {
                String group = ds.getProps().getOwnerGroup();
                if((group != null) && (group.trim().length() > 0)) {
                    UserList ul = service.getSecurityBroker().getUsers(group, true, false);
                    if(ul.contains(u)) {
                        matchingProjects.put(tsp.getSurveyProjectId(), tsp);
                        break;
                    }
                }
            }
        }
        ArrayList<TrafficSurveyProject> result = new ArrayList<TrafficSurveyProject>();
        result.addAll(matchingProjects.values());
        return result;
    }
}
