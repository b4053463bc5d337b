/*
 * Extension component that supplies a weather index URL and weather alerts for one region.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;

public interface WeatherService extends ExtensionFrameworkComponent
{
    String getIndexURL();
    String getWeatherAlerts(RegionalHierarchy.RegionDefinition region);
}
