/*
 * Declares volume group set lookups: listing set IDs, filtered by system and user origin, and
 * fetching one set by keyword.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.TrafficVolumeGroupSet;

import java.util.List;

public interface PsBands extends PsInitializable
    {

public List<String> getVolumeGroupSetIds(boolean includeSystem, boolean includeUser) throws Exception;


public TrafficVolumeGroupSet getVolumeGroupSet(String bandKeyword) throws Exception;

    }
