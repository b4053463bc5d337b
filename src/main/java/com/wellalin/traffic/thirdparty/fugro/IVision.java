package com.wellalin.traffic.thirdparty.fugro;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.Configuration;

/**
 * Builds a link into an iVision web viewer; init must run before toURL, since stateName and URL
 * are only set there.
 */
public class IVision implements ApplicationCustomizationFactory.RoadImageURLService{
	private String stateName;
	private boolean useGuest = true;

	public String URL;
	
	@Override
	public void init(Configuration conf) throws Exception {
		this.stateName = conf.getProperty("fugroivision.stateid");
		this.URL = conf.getProperty("fugroivision.url", "https://ivision.fugro.com");
		// The current field value (true) is the default, so guest access stays on unless the
		// property says otherwise.
		this.useGuest = Boolean.parseBoolean(conf.getProperty("fugroivision.useguest", Boolean.toString(this.useGuest)));
	}

	@Override
	public String getExtensionName() {
		return "Roadway Imaging Service";
	}

	@Override
	public String getExtensionDescription() {
		return "Fugro iVision";
	}

	@Override
	public boolean isExtended() {
		return true;
	}
		
	/** 
	 * Generate an iVision URL for a Fugro iVision system
	 * 
	 * @param district - district as text, or null to omit
	 * @param county  - county as text, or null to omit
	 * @param route - route number as text, or null to omit
	 * @param direction - direction as text "North", or null to omit
	 * @param lane - lane as integer, -1 to omit
	 * @param chainageFt - chainage in ft, negative to omit
	 * @param year - year of data to look at - e.g. 2018; years before 1980 are omitted
	 * @param latlng - latitude and longitude to respond to, or null to omit
	 * */
	public String toURL( String district, String county, String route, String direction, int lane, int chainageFt, int year, double [] latlng ){
		StringBuilder search = new StringBuilder(this.URL);
		
		// The state id becomes a path segment; a missing property puts the text "null" there.
		search.append('/').append(this.stateName).append("/#/Home?");
		
		// The first parameter after "?" has no leading "&"; when latlng is null the query starts
		// with "&", e.g. "Home?&district=4".
		if( latlng != null ) {
			// Index 0 is latitude and index 1 longitude; a shorter array throws
			// ArrayIndexOutOfBoundsException.
			search.append("gpslat=" + latlng[0]);
			search.append("&gpslong=" + latlng[1]);
		}
		
		append(search, "district", district);
		append(search, "county", county);
		append(search, "route", route);
		append(search, "direction", direction);
		
		if( lane > -1 )
			search.append("&lane=" + lane);
		if( chainageFt >= 0 )
			search.append("&chainage=" + chainageFt);
		if( year >= 1980 )
			search.append("&year=" + year);		
		
		// Appended as a bare flag with no value.
		if( this.useGuest )
			search.append("&guest");
				
		return search.toString();
	}

	@Override
	public String toURL( double [] latlng ) {
		// Passing 0 as year drops it, since only years from 1980 are sent.
		return toURL(null, null, null, null, -1, -1, 0, latlng );
	}

	/**
	 * Values go into the URL as given, without encoding.
	 */
	private void append( StringBuilder search, String name, Object value ) {
		if( value != null )
			search.append('&').append(name).append('=').append(value);
	}
}
