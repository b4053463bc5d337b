/*
 * Plugs state-specific choices into the US customization driver. Most overrides return the class
 * name of a helper: publications download, screens and actions, regional hierarchy, station and
 * road-section identification, road classification and weather service. The rounding override
 * returns one rounding method instead. Only the route numbering convention depends on
 * configuration, through a flag that doInit sets from the config string.
 */
package gov.dorrira.traffic;

import com.wellalin.traffic.US_CustomizationDriver;
import com.wellalin.traffic.common.DataFormatting;

import java.util.ArrayList;
import java.util.List;

/**
 * Customization driver specific to Georgia DOT
 *
 */
public class CustomizationDriver extends US_CustomizationDriver
{
    /**
     * Starts false, so the parent's route numbering convention applies unless doInit finds the
     * flag.
     */
    private boolean useGARouteNumbering = false;
    
	@Override
	public final int getVersion()
	{
		return 4;
	}
	
	@Override
	protected void doInit(String configValue) throws Exception
	{
	    // A null config leaves the flag false. The check is a substring match, so a value such as
	    // "x,garoutes" also turns it on.
	    if (configValue == null) return;
	    useGARouteNumbering = configValue.indexOf("garoutes") > -1;
	}

	@Override
	public String[] getCustomPubsDownload()
	{
		return new String[]{GDOT_TPAS_Export.class.getName()};
	}
	
	@Override
	public String getScreensAndActions()
	{
		return GAScreensAndActions.class.getName();
	}
	
	@Override
	public String getRegionalHierarchy()
	{
		return GeorgiaRegionalHierarchy.class.getName();
	}
	
	@Override
	public List<DataFormatting> getCustomDataRoundingMethods()
	{
		ArrayList<DataFormatting> result = new ArrayList<DataFormatting>();
		// Only one rounding type is offered, and a new list is built on each call.
		result.add(DataFormatting.RoundingTypes.GDOT_ROUNDING.create());
		return result;
	}
	
	@Override
	public String getStationIdentification()
	{
		return GaDOTStationIdentification.class.getName();
	}
	
	@Override
	public String getRoadSectionIdentification()
	{
		return GaDOTRoadwaySectionIdentificationSystem.class.getName();
	}
	
	@Override
    public String getRouteNumberingConvention()
    {
	    if (this.useGARouteNumbering) return GaDOTRouteNumberingConvention.class.getName();
	    return super.getRouteNumberingConvention();
    }
	
    @Override
    protected void addRoadClassificationClasses(List<String> result)
    {
        // Adds the route numbering convention's class as a road classification class whether or
        // not the flag is set.
        result.add(GaDOTRouteNumberingConvention.class.getName());
    }
    
    @Override
    public String getWeatherService()
    {
        return US_NationalWeatherService_GA.class.getName();
    }
    
    /** Weather service specific to Georgia */
    public static class US_NationalWeatherService_GA extends US_CustomizationDriver.US_NationalWeatherService
    {
        /**
         * The state code is the only thing that differs from the parent weather service.
         */
        @Override
        protected String getStateId()
        {
            return "GA";
        }
    }
}
