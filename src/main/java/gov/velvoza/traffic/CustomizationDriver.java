/*
 * Tells the US customization driver which Alaska classes to use by returning their fully qualified
 * class names. These cover station naming, road sections, the regional hierarchy, vehicle
 * classifiers, the weather service and field sheets. Nested classes supply a weather service fixed
 * to the state ID and a field sheet extension that offers only a tag converter. The converter
 * fills survey tags, building the direction code from the station's destination directions.
 */
package gov.velvoza.traffic;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.FieldSheetsExtension;
import com.wellalin.traffic.US_CustomizationDriver;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.VehicleClassifierDefinition;
import com.wellalin.traffic.actions.download.fieldsheets.FieldSheetTagConverter;
import com.wellalin.traffic.actions.download.fieldsheets.PageData;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.tagext.laf.TaggedFile;

import java.util.List;

public class CustomizationDriver extends US_CustomizationDriver
{
    public final int getVersion() {
        return 4;
    }

    @Override
    public String getStationIdentification()
    {
        return HASNamingConvention.class.getName();
    }
    
    @Override
    public String getRoadSectionIdentification()
    {
        return AlaskaRoadSectionIdentification.class.getName();
    }

    @Override
    public String getRegionalHierarchy()
    {
        return AlaskaRegionalHierarchy.class.getName();
    }
    
    @Override
    protected void addVehicleClassifiers( List<VehicleClassifierDefinition> result )
    {
        // Adds the Alaska classifier to the list handed in.
        result.add( new VehicleClassifierDefinition( "velvoza", AKVehicleClassifier.class.getName(), true ) );
    }

    @Override
    public String getWeatherService() { return AK_WeatherService.class.getName(); }
    
    public static class AK_WeatherService extends US_NationalWeatherService
    {
        /**
         * Fixes the state ID the inherited US weather service works with.
         */
        protected String getStateId() {
            return "AK";
        }
    }    
    
    @Override
    public String getFieldSheets() {
        return AKFieldSheet.class.getName();
    }
    
    public static class AKFieldSheet extends FieldSheetsExtension
    {
        @Override
        public String getExtensionDescription() {
            return null;
        }

        /**
         * Reports no extension, description, printer IDs or printer class; the tag converter class
         * is the only thing this extension supplies.
         */
        @Override
        public boolean isExtended() {
            return false;
        }

        @Override
        public void init( Configuration conf ) throws Exception {
            //nothing here
        }
        

        @Override
        public String[] getPrinterIDs() {
            return null;
        }

        @Override
        public String getPrinterClassname( String printerID ) {
            return null;
        }

       @Override
        public String getTagConverterClassname( String printerID ) {
            // Every printer ID gets the same converter.
            return AKFieldSheetTagConverter.class.getName();
        }    
    }
    
    public static class AKFieldSheetTagConverter implements FieldSheetTagConverter
    {
        @Override
        public String getPageTagData( TaggedFile.TagData tag, PageData pageData ) {
            // Page-level tags always resolve to the text "AK UNKNOWN".
            return "AK UNKNOWN";
        }

        @Override
        public String getSurveyTagData( 
            TaggedFile.TagData tag, 
            TrafficSurvey survey, 
            TrafficMonitoringStation station,
            UserPreferences fieldTechInfo,
            PageData pg ) {
            // Variable names are matched exactly and case-sensitively, and any unmatched tag gives
            // "AK UNKNOWN".
            if( tag.variable.equals( "dircode" ) ) {
                return this.getDirCode( station );
            } else
            if( tag.variable.equals( "cdsroute" ) ) {
                return "CSD_" + station.getPostedRouteNumber() + "_FIXME";
            }
            else return "AK UNKNOWN";
        }
        
        private String getDirCode( TrafficMonitoringStation station ) 
        {
            // The result is the four digits joined by DirectionCoding.toString: one direction 3
            // gives "3100", two directions 1 and 5 give "1151", and any other count gives null.
            DirectionCoding_Tubes tubeCodes = new DirectionCoding_Tubes();
            int[] destDirs = station.getMonitoredPositions().destinationDirections();
            if( destDirs.length == 1 )
            {
                //create a tube counter code
                tubeCodes.setCode(destDirs[0], 1, 0, 0 );
                return tubeCodes.toString();
            } 
            else if( destDirs.length == 2 )
            {
                tubeCodes.setCode(destDirs[0], 1, destDirs[1], 1);
                return tubeCodes.toString();   
            }
            else return null;
        }    
    }    
}
