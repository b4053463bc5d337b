/*
 * Supplies the regional customization to the wider traffic system as fully qualified class names.
 * These cover the publications upload reader, the regional hierarchy, station and section
 * identification, and the screens extension. It also appends one extra datasource format to the
 * list the caller passes in.
 */
package gov.obnera.traffic;

import com.wellalin.traffic.US_CustomizationDriver;

import java.util.List;

/**
 * Adds custom implementation classes for
 * Generic Traffic System to handle non-standard datafiles.
 */
public class CustomizationDriver extends US_CustomizationDriver
{

    public final int getVersion()
    {
        // The method is final and fixed at 1, so subclasses cannot report another version.
        return 1;
    }

    public String[] getCustomPubsUpload()
    {
        return new String[] { JackAndAnniePublicationsReader.class.getName() };
    }

    public String getRegionalHierarchy()
    {
        return ObneRaRegionalHierarchy.class.getName();
    }
    public String getStationIdentification()
    {
        return ObneRaStationID.class.getName();
    }
    public String getRoadSectionIdentification()
    {
        return ObneRaSectionIdentification.class.getName();
    }
    public String getScreensAndActions()
    {
        return ObneRaScreensAndActionsExtension.class.getName();
    }
    
    protected void addCustomDatasourceClasses(List<String> result) {
      // This adds to the caller's list rather than replacing it, so datasource classes already in
      // the list are kept.
      result.add(ObneRaShortTermHourlyCountFormat.class.getName());
    }
}
