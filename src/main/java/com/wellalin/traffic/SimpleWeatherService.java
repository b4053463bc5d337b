package com.wellalin.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;

class SimpleWeatherService implements WeatherService {
    /**
     * Get a web page that will find the current weather
     *
     * @return the weather index URL
     */
    @Override
    public String getIndexURL() {
        // Fixed public page; this service has no per-region configuration.
        return "http://worldweather.wmo.int/";
    }

    /**
     * Get a web page that will provide the status of current weather warnings for the region specified
     *
     * @param primaryRegion
     * @return always null, no alerts page is available
     */
    @Override
    public String getWeatherAlerts(RegionalHierarchy.RegionDefinition primaryRegion) {
        // Callers must handle null, as no alerts page is offered for any region.
        return null;
    }

    @Override
    public String getExtensionName() {
        return "Weather Service";
    }

    @Override
    public String getExtensionDescription() {
        return "World Meteorological Association";
    }

    @Override
    public boolean isExtended() {
        return false;
    }
}
