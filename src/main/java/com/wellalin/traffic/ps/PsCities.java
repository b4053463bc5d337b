/*
 * Declares urban area operations: renaming and registering a city, fetching one by ID or a list by
 * search key, and reading station counts. The two grouping methods fill a caller-supplied
 * MagicStationGroupingList instead of returning results.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.UrbanArea;
import com.wellalin.traffic.common.UrbanAreaList;

/**
 * Operations and queries relating to Urban Area records.
 * 
 *
 */
public interface PsCities extends PsInitializable
    {
int updateCityName(User user, String id, String cityName) throws Exception;

UrbanAreaList getCityStationCounts() throws Exception;

UrbanAreaList getCities(PsCitySearchKey searchKey, Object key) throws Exception;

void registerCity(UrbanArea city) throws Exception;

void getCountStationsByDeviceTypes(User user, MagicStationGroupingList grouping) throws Exception;

void getCountStationsByRFC(User user, MagicStationGroupingList grouping) throws Exception;

UrbanArea getCity(String urban_area_id) throws Exception;
    }
