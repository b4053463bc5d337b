/*
 * Returns the fixed set of Make Every Survey Count virtual survey projects. writeJSON builds one
 * project per SurveysInProjectJSON.MESCProject constant for the requesting user's profile and
 * writes them as survey-project properties in either format. The ActiveState enum and the two list
 * filters follow the same rules as in SurveyProjectsJSON.
 */
package com.wellalin.traffic.actions.download.json;

import bias.app.UserProfile;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;
import bias.security.UserList;

import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.processor.DataSource;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SurveyProjectsMESCJSON extends TrafficServerJSONHandler {

    @Override
    protected void describe(JSONInputParamDescription result) {
        result.setInfo("Make Every Survey Count virtual survey projects", JSONInputParamDescription.InputQueryType.system, false, true, "stationgroup");
    }

    @Override
    public void writeJSON(BIASServletRequestWrapper request, JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception {

        // Projects are created from the user's profile rather than fetched from the survey
        // schedule, so the request takes no year or status input.
        UserProfile up = new UserProfile(request.getUser());
        List<TrafficSurveyProject> projects = new ArrayList<TrafficSurveyProject>();
        // One project per constant, in the enum's declaration order.
        for(SurveysInProjectJSON.MESCProject p : SurveysInProjectJSON.MESCProject.values()) {
            projects.add(p.createProject(up));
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
     * Same rules as SurveyProjectsJSON.ActiveState: null or "none" means no filter, exact "true"
     * means active, anything else means inactive.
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
         * Matching is exact and case-sensitive, so "TRUE" gives _false.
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
         * Drops the leading underscore, e.g. _false gives "false".
         */
        public String toString() {
            return name().substring(1);
        }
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
     * A project is kept when any of its datasources has a nonblank owner group containing the
     * user; results are keyed by survey project ID, so duplicates collapse and the order follows
     * HashMap iteration.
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
