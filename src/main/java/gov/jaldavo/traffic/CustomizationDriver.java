/*
 * Customizes the US defaults for this deployment by returning class names for station and
 * road-section naming, the regional hierarchy, the camera network, and a weather service scoped to
 * state id LA. It also appends one datasource template and one datasource class to lists the
 * parent builds. getVersion is final, so subclasses keep version 4.
 */
package gov.jaldavo.traffic;

import com.wellalin.traffic.Datasource_Template;
import com.wellalin.traffic.US_CustomizationDriver;

import java.io.File;
import java.util.List;

public class CustomizationDriver extends US_CustomizationDriver {

    @Override
    public final int getVersion() {
        return 4;
    }

    @Override
    public String getStationIdentification() {
        return LaStationNamingConvention.class.getName();
    }

    @Override
    public String getRoadSectionIdentification() {
        return LaLRSNamingConvention.class.getName();
    }

    @Override
    public String getRegionalHierarchy() {
        return JALDAVORegionalHierarchy.class.getName();
    }

    @Override
    public String getCameraNetwork() {
        return JALDAVOCameraNetwork.class.getName();
    }

    @Override
    public String getWeatherService() {
        return US_NationalWeatherService_LA.class.getName();
    }

    @Override
    protected void addCustomDatasourceTemplates(List<Datasource_Template> result) {
        Datasource_Template prnClass;
        prnClass = new Datasource_Template("ladotdprncls", "PRN files with class data");
        prnClass.decoder = "peek_3000_tally";
        prnClass.siteFileId = "_C";
        prnClass.decoderConfig = "Hla Tc";
        // The three placeholders are joined with the platform separator, so the pattern is
        // {0}/{1}/{2} on Unix and uses backslashes on Windows.
        prnClass.datasourceFolderPattern = "{0}" + File.separatorChar + "{1}" + File.separatorChar + "{2}";
        result.add(prnClass);
    }

    @Override
    protected void addCustomDatasourceClasses(List<String> result) {
        result.add(LaDOTDVDSSplitter.class.getName());
    }

    /**
     * Only the state id differs from the inherited weather service.
     */
    public static class US_NationalWeatherService_LA extends US_NationalWeatherService {

        @Override
        protected String getStateId() {
            return "LA";
        }

    }

}
