package com.wellalin.traffic;

import java.util.ArrayList;

/**
 * Holds information about company specific branding. Used to support co-branding, white labelling as well as custom localized text, 
 * for different langauges / regions, for introductions and other uses.
 */
public class CoBranding
{
	private final boolean isDefault;
	
	public CoBranding(String id, boolean isDefault)
	{
		this.id = id;
		this.isDefault = isDefault;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	// Do not change the ID. All strings are tracked back to this ID
	public final String id;
	
	// Favicon path
	public String companyFavIcon = null;

	public String companyLogo_Url;
	public int companyLogo_Height;
	public boolean companyLogo_DisplaysName;
	
	public String companyName;
	
	public String companyHomepage;
	
	// Traffic object type names in the local language (such as the plural of bicycle...). First element is the singular name.
	public final  ArrayList<String> trafficObjectives = new ArrayList<String>();
	
	public String companyHomepageTitle ;
	
	public String companySlogan;
	public String companyInfo;
	
	public String countryCode;
	public String stateCode;
	public String fontColor, backgroundColor;
	
	public String facebookPage;
	
	/** Default counter calendar to display when loading a counter */
	public String countCalendar;	

	/** Where to send geocount data if any */
	public long solvedexID;
	
	/** Twitter names. Used if a twitter account has been configured to display data */
	public String twitterUsername;
	public String twitterWidget; // Name of the traffic data "widget" to display
	
	public String getCompanyUrl()
	{
		return "https://" + companyHomepage;
	}

	/**
	 * Falls back to the homepage host when no title is configured.
	 */
	public String getCompanyHomepageTitle() {
		return companyHomepageTitle != null ? companyHomepageTitle : companyHomepage;
	}

	/**
	 * Returns the first two characters of countryCode, or null when it is missing or shorter than
	 * 2. The "US" fallback can never be reached, because null has already been returned by that
	 * point.
	 */
	public String countryCode2()
	{
		if (countryCode == null)
			return null;
		if (countryCode.length() < 2)
			return null;
			
		// This may be dumb... but its supposed to be an alpha 2 string and specified as a string...
		return countryCode != null ? countryCode.substring(0, 2) : "US";
	}
	
	/**
	 * A value of a single character counts as not configured.
	 */
	public boolean hasFacebook()
	{
		return facebookPage != null && facebookPage.length() > 1;
	}
	
	public boolean hasTwitter()
	{
		// Both the username and the widget must be longer than one character.
		return twitterUsername != null && twitterUsername.length() > 1 && twitterWidget != null && twitterWidget.length() > 1;
	}
}
