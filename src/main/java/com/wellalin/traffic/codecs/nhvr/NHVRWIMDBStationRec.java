/*
 * Plain mutable holder for one weigh station's descriptive row, with every column kept as an
 * unparsed String and no conversion or validation.
 */
package com.wellalin.traffic.codecs.nhvr;

public class NHVRWIMDBStationRec
{
	/**
	 * Fields are public and start null, so callers fill and read them directly, and nothing here
	 * enforces which ones are set.
	 */
	public String SITE_NAME;
	public String DIRECTION;
	public String LOCATION_NAME;
	public String SCREEN_SITE_NAME;
	public String HIGHWAY_SITE_NAME;
	public String BYPASS_SITE_NAME;
	public String DESCRIPTION;
	public String SYS_MODE;
	public String SWITCH_SETTING;
	public String ROAD_TYPE;
	public String ROAD_NAME;
	public String ROAD_NUMBER;
	public String LOCATION;
	public String POSTCODE;
	public String TEMPLATE_ID;
	public String WEIGH_INSPECTOR_ID;
	public String SITE_STATE;
	public String TIMEZONE;
	public String OFFICE_ID;
	public String AREA_ID;
	public String ACTIVE_SESSION_ID;
	public String ACTIVE;
	public String AUTOMATED;
	public String SCREEN_SITE_NAME2;
	public String BYPASS_SITE_NAME2;
	public String UPDATED;
	public String UPDATED_BY;
	public String UPDATED_COMMENT;
	public String UPDATED_STATUS;
}
