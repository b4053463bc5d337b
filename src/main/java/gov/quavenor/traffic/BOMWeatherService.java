/*
 * Builds Bureau of Meteorology page URLs for one state that a subclass supplies. Each URL joins
 * the site root, the state enum's name and a page path. Alerts point to a forecast page chosen per
 * region by an overridable hook, which falls back to the "map" page.
 */
package gov.quavenor.traffic;

import com.wellalin.traffic.WeatherService;
import com.wellalin.traffic.common.RegionalHierarchy;

public abstract class BOMWeatherService implements WeatherService {
	
	private String BOM = "http://www.bom.gov.au/";
	
	/**
	 * @return the state whose pages are used in the generated URLs.
	 */
	protected abstract AUSStates getState();
	
	@Override
	public String getExtensionName() {
		return "Weather Service";
	}

	@Override
	public String getExtensionDescription() {
		return "Australian Bureau of Meteorology";
	}

	@Override
	public boolean isExtended() {
		return true;
	}

	@Override
	public String getIndexURL() {
		// The enum is concatenated through its default toString, which is its name, so act gives
		// ".../act/index.shtml".
		return BOM + getState() + "/index.shtml";
	}

	@Override
	public String getWeatherAlerts(RegionalHierarchy.RegionDefinition primaryRegion) {
		
		String forecastMap = primaryRegionToForecastMapRegion(primaryRegion);
		
		if (forecastMap == null) {
			// With no region-specific page, the state's general forecast map page is used, for
			// example ".../act/forecasts/map.shtml".
			forecastMap = "map";
		}
		
		return BOM + getState() + "/forecasts/" + forecastMap + ".shtml";
	}
	
	protected String primaryRegionToForecastMapRegion(RegionalHierarchy.RegionDefinition primaryRegion) {
		// Subclasses may override this to return a page name for a region; null keeps the default.
		return null; // let default apply
	}

}
