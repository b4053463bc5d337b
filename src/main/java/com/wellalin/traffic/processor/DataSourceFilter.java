/*
 * Decides whether a data source's properties match a set of public criteria, and reduces a list to
 * the matching sources that a given user may access. The defaults accept everything, and the
 * setters narrow them.
 */
package com.wellalin.traffic.processor;

import bias.security.User;

import com.wellalin.traffic.TrafficServerSecurityBroker;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects data sources by year, decoder, archive state and survey project.
 */
public class DataSourceFilter {
    /**
     * Restricts accepted data sources to a range of years. A value of 0 leaves that end of the range open.
     */
    public int minYear, maxYear;

    public void setSingleYear(int year) {
        minYear = maxYear = year;
    }

    public boolean includeGCF = true, includeNonGCF = true, includeProjects = true, includeCCS = true;

    public void setShowCCSOnly() {
        includeProjects = false;
        includeCCS = true;
    }

    public void setOnlyGetGCF() {
        includeGCF = true;
        includeNonGCF = false;
    }

    public boolean includeArchived = true, includeNonArchived = true;

    public void setOnlyGetNonArchived() {
        includeArchived = false;
        includeNonArchived = true;
    }

    public String projectID = null;

    /**
     * Each test can reject on its own, so a source must pass all of them. Years are inclusive:
     * minYear 2015 with maxYear 0 accepts 2015 and later. A "tai_prn" decoder counts as GCF, and a
     * null survey project counts as CCS. A project ID rejects only sources in a different project,
     * compared ignoring case.
     */
    public boolean accept(DataSourceProperties props) {
        if (minYear != 0 && props.getYear() < minYear)
            return false;

        if (maxYear != 0 && props.getYear() > maxYear)
            return false;

        if (!includeGCF && props.getDecoder().equals("tai_prn"))
            return false;

        if (!includeNonGCF && !props.getDecoder().equals("tai_prn"))
            return false;

        if (!includeArchived && props.isArchived())
            return false;

        if (!includeNonArchived && !props.isArchived())
            return false;

        if (projectID != null && includeProjects && props.getSurveyProject() != null && !projectID.equalsIgnoreCase(props.getSurveyProject()))
            return false;

        if (!includeProjects && props.getSurveyProject() != null)
            return false;

        if (!includeCCS && props.getSurveyProject() == null)
            return false;

        return true;
    }

    /**
     * A null user yields an empty list, because a source is added only after the user's access
     * check passes.
     */
    protected List<DataSource> filter(Iterable<DataSource> datasources, TrafficServerSecurityBroker security, User user) {
        List<DataSource> result = new ArrayList<DataSource>();

        for (DataSource ds : datasources) {
            if (accept(ds.getProps()))
                if (user != null) {
                    if (security.hasAccessToDatasource(ds.getProps(), user))
                        result.add(ds);
                }
        }

        return result;
    }
}
