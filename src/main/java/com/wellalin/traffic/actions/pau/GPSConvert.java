/*
 * Implements the "gpsconvert" console command, converting an input given in one coordinate system
 * into a string in an output format. doPerform parses the input system and the optional output
 * format, short-circuits same-system requests and otherwise calls convert. convert turns each
 * input kind into latitude and longitude by looking up stations, surveys, users, map grids, image
 * EXIF data or raw file metadata through the service, then passes the result to toOutput. toOutput
 * either formats the pair locally or queries the LRS, the census block API, an ArcGIS layer or a
 * time zone service.
 */
package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.CustomLinearReferencingService;
import com.wellalin.traffic.MetricUnitFormatter;
import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.CoordinateReader;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.StationCoordinates;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.thirdparty.esri.ArcGISServerStandardQueries;
import com.ixnovia.maps.MapFactory;
import com.ixnovia.maps.SDMapImage;
import com.ixnovia.math.TimeZoneFromCoordinateEnum;

import gov.fcc.api.CensusBlock;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GPSConvert extends WellalinSystemCommand
{
    protected void initInfo(WellalinSystemCommandInfo result)
    {
        result.command = "gpsconvert";
        result.summaryInfo = "Converts between various kinds of coordinates";
        result.isLongRunning = false;
        result.returnValue = "Coordinate";
        result.shouldLog = false;
        // The returned coordinate string is printed when the command completes, since doPerform
        // writes nothing to the console itself.
        result.printResultOnCompletion = CompletionPrintOperation.printreturnvalue;
    }

    public void printHelpUsage(User user, MonitorDisplay out)
    {
        out.printCommandSyntax(getCommand(), "inputformat,coord1,coord2,outputformat");
        out.printHelpParameter("inputformat", ParamRequiredStatus.always, "Coordinate system to convert from", null, CoordinateSystemInput.values());    
        out.printHelpParameter("coord1", ParamRequiredStatus.always, "Coordinate 1");
        out.printHelpParameter("coord2", ParamRequiredStatus.always, "Coordinate 2");
        out.printHelpParameter("outputformat", ParamRequiredStatus.notrequired, "An output format which defaults to " + OutputFormat.latlng.getId(), null, OutputFormat.values());
         
        out.printExample(getCommand(), CoordinateSystemInput.lrs + ",US0045,2.35", "Convert linear element 'US0045' at measure 2.35 into Lat and Long", "This interprets the input measure using your current units. This wont work if you dont have an LRS service defined");
        out.printExample(getCommand(), CoordinateSystemInput.elnorel + ",C024G08", "Convert ElnoRel map reference C024G08 to Lat and Long", "This finds the center of the grid reference");
        out.printExample(getCommand(), CoordinateSystemInput.latlng + ",38.3425,-89.3425," + OutputFormat.lrs.getId(), "Convert a Lat and Long coordinate into a linear reference", "This wont work if you dont have an LRS service defined");
        out.printExample(getCommand(), CoordinateSystemInput.stationid + ",251424, ," + OutputFormat.pr.getId(), "Find the Primary Region name for station '251424'", "This wont work if you dont have an Primary Region layer registered in Program Options");
        out.printExample(getCommand(), CoordinateSystemInput.geotagimgds + ",tsdl://somefile.jpg, ," + OutputFormat.latlng.getId(), "Display the coordinates inside a JPEG file", "This uses 'exif' data if its available in the file");
        out.printExample(getCommand(), CoordinateSystemInput.geotagimgstn + ",17354,img_525623.jpg," + OutputFormat.latlng.getId(), "Display the coordinates inside a content file 'img_525623.jpg' from station 17354", "This uses 'exif' data if its available in the file");
        
        out.printExample(getCommand(), CoordinateSystemInput.metadata + ",2014 Short Term,A000123.txt," + OutputFormat.latlng.getId(), "Display the coordinates inside a traffic data file 'A000123.txt' from the datasource '2014 Short Term'", null);
    } 
   
    @Override 
    protected String doPerform(final PAUCommandStructure command, final ScriptExecutionEnvironment env, 
                               final MonitorDisplay consoleOut, final WimnetProgressMeter meter) throws Exception
    {
        CoordinateSystemInput fromSystem = CoordinateSystemInput.valueOf(command.getParam(0)); 
        // Parameter 3 is optional and defaults to latlng; both names go through case-sensitive
        // valueOf.
        OutputFormat toSystem = OutputFormat.valueOf(command.getParam(3, OutputFormat.latlng.getId()));
        
        // && binds tighter than ||, so this matches lrs to lrs or latlng to latlng; the raw
        // parameters are echoed untrimmed and unformatted, so "38.3425,-89.3425" comes back as
        // typed rather than as 38.342500.
        if(fromSystem == CoordinateSystemInput.lrs && toSystem == OutputFormat.lrs || 
           fromSystem == CoordinateSystemInput.latlng && toSystem == OutputFormat.latlng)
        {
            return command.getParam(1) + "," + command.getParam(2);
        }
        
        // Inputs such as stationid or elnorel need only one value; a missing second parameter
        // becomes "0.00", which the lrs case would parse as measure zero.
        String field2 = command.getParam(2, "0.00").trim();
        
        String result = convert(fromSystem, command.getParam(1).trim(), field2, toSystem, env.getUnits());
        
        return result;
    }
  
    /**
     * Maps each input kind to a lat/lng array plus a time stamp; the time is 0 except for surveys,
     * users and image files, and a non-zero time adds a date to latlng output.
     */
    private String convert(CoordinateSystemInput fromSystem, String param1, String param2, OutputFormat toSystem, UnitFormatter uf) throws Exception
    {
        switch(fromSystem)
        {
            case latlng:    
                double[] latLng = new double[] {Double.parseDouble(param1), Double.parseDouble(param2)}; 
                return toOutput(toSystem, latLng, 0, uf);
                
            case lrs:
                String lrsID = param1;
                // The measure is parsed in the user's major distance unit, so 2.35 means 2.35 of
                // whichever unit env.getUnits() selects.
                double km = uf.parseMajorDistance(param2);
                double[] latLngHeight = super.getService().getApplicationCustomizationFactory().getLRS().getLatLongHeight(lrsID, km);
 
                return toOutput(toSystem, latLngHeight, 0, uf);

            case stationid:
                // Stations are looked up by station ID or logger ID here, while the image content
                // case further down searches by station ID only.
                TrafficMonitoringStation station = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID_LOGGERID, param1, false);
                return toOutput(toSystem, station.getLatLng(), 0, uf);
 
            case surveyid:

                TrafficSurvey svy = super.getService().getPs().getPsSurveySchedule().getSurvey(Integer.parseInt(param1));
                // The survey's actual start time is passed on, so latlng output for a survey also
                // shows that date and time.
                return toOutput(toSystem, svy.field.latLongHeight.toLatLngHeight(), svy.field.getActualStart(), uf);
 
            case user:

                User user = super.getService().getSecurityBroker().getUser(param1);
                UserPreferences prefs = new UserPreferences(user);

                // The StationCoordinates overload takes the time from the stored coordinate
                // itself.
                return toOutput(toSystem, prefs.getCoordinate(), uf);

            case elnorel: 
                // elnorel and melway share the same steps: decode the grid reference text, then
                // take the lat/lng the map object gives for that grid reference.
                SDMapImage mi = MapFactory.create("elnorel");
                SDMapImage.SD_GridReference ref = mi.decodeGridReference(param1);
                double[] latLng2 = mi.gridToLatLon(ref);
                return toOutput(toSystem, latLng2, 0, uf);

            case melway:
                mi = MapFactory.create("melway");
                ref = mi.decodeGridReference(param1);
                latLng2 = mi.gridToLatLon(ref);
                return toOutput(toSystem, latLng2, 0, uf);
              
            case geotagimgds:
                StationCoordinates coord = getGPSFromJPEGFile(TrafficServerDirectoryOffset.createAsOffset(param1));
                return toOutput(toSystem, coord, uf);
 
            case geotagimgstn:
                coord = getGPSFromJPEGContentFile(param1, param2);
                return toOutput(toSystem, coord, uf);
                
            case metadata:
                // Yields zeros when the data source cannot supply a location, so the latlng output
                // is then "0.000000,0.000000" rather than "Unknown".
                double[] foundLatLong = getGPSFromRawFile(param1, param2);
                return toOutput(toSystem, foundLatLong, 0, uf);
 
        }
        
        return "Unknown";
    }
    
    public String testConnectionToMelways(String melwayMapRef) throws Exception
    {
        // Runs a melway lookup with metric units; param2 can be null because the melway case never
        // reads it.
        return convert(CoordinateSystemInput.melway, melwayMapRef, null, OutputFormat.latlng, new MetricUnitFormatter("en"));
    }
   
    ////////////////////////////////////////////////////////////////////////////////////
    // OUTPUTTING
    ////////////////////////////////////////////////////////////////////////////////////
    
    private DecimalFormat df = new DecimalFormat("0.000000");
    /**
     * KML lists longitude before latitude with a fixed height of 0.0, e.g. lat 38.3425, lng
     * -89.3425 gives -89.342500,38.342500,0.0; the time argument is not written.
     */
    private String toGoogleKML(double[] latLng, long time)
    {
        return "<Placemark><Point><coordinates>"+df.format(latLng[1])+","+df.format(latLng[0])+",0.0</coordinates></Point></Placemark>";
    }
 
    /**
     * Class name of the EXIF-based CoordinateReader, loaded by reflection with a new instance on
     * every call; Class.forName throws if the class cannot be found.
     */
    private static String ExifReader = "com.wellalin.traffic.thirdparty.drewnoakes.ExifReader";
     
    public static StationCoordinates getGPSFromJPEGFile(File f) throws Exception
    {
        CoordinateReader coordReader = (CoordinateReader)Class.forName(ExifReader).newInstance();
        List<StationCoordinates> coords = coordReader.getCoordinates(f, null);
   
        // Only the first coordinate found is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return coords.get(0);
    }
    
    public static StationCoordinates getGPSFromJPEGFile(TrafficServerDirectoryOffset tsdo) throws Exception
    {
        CoordinateReader coordReader = (CoordinateReader)Class.forName(ExifReader).newInstance();
        // Same as the File overload, except that the directory offset is first resolved to an
        // absolute file.
        List<StationCoordinates> coords = coordReader.getCoordinates(tsdo.getAbsoluteFile(), null);
   
        return coords.get(0);
    }
    
    /**
     * Copies a station's content file into the temp directory under its own name, reads its EXIF
     * location, then deletes the copy.
     */
    private StationCoordinates getGPSFromJPEGContentFile(String stationID, String fileName) throws Exception
    {  
        TrafficMonitoringStation station = super.getService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
        
        File stationFile = new File(super.getService().getConfiguration().getTempDir(), fileName);
        // Appending "." and canonicalising gives the resolved temp directory, so the check below
        // compares real paths rather than text.
        File tempFolder = new File(super.getService().getConfiguration().getTempDir(), ".").getCanonicalFile();
        File canonicalStationFile = stationFile.getCanonicalFile();
        
        // Rejects names that resolve outside the temp directory, such as "../other.jpg", or to the
        // directory itself, such as ".", before anything is written.
        if(!canonicalStationFile.toPath().startsWith(tempFolder.toPath()) || canonicalStationFile.equals(tempFolder))
        {
            throw new IllegalArgumentException("Invalid content file name: " + fileName);
        }
        
        try
        {
            // Writes the content file to the checked path; station.getId() is the internal key
            // from the lookup, not the ID that was typed.
            super.getService().getPs().getPsSite().getFiles().getFile(station.getId(), fileName, stationFile.getAbsolutePath());
            return getGPSFromJPEGFile(stationFile);  
        }
        finally
        {
            // The copy is removed whether or not reading the coordinates succeeds.
            stationFile.delete();
        }
    }

    private double[] getGPSFromRawFile(String dataSourceDesc, String offsetAddress) throws Exception
    {
        DataSource ds = super.getService().getDataloader().getDataSourceFromDescription(dataSourceDesc);
        
        BasicTrafficFileDecoder decoder = ds.createDecoder();
        
        // The cast to TrafficFileDecoder is made only when the decoder reports it can extract
        // tabular metadata.
        if(decoder.getInfo().canExtractTabularMetaData)
        {
            TrafficFileDecoder d = (TrafficFileDecoder)decoder;
       
            File file = ds.getRawFile(offsetAddress);
     
            MetaDataFieldList metaData = d.getTabularMetaData(file);
           
            // Only a file whose metadata carries a lat/long gives a real location; every other
            // path falls through to the zero array.
            if(metaData.latLong != null)
            {
                return metaData.latLong.toLatLngHeight();
            }
        } 
        
        return new double[2];
    }
     
    private String toOutput(OutputFormat toSystem, StationCoordinates coordinates, UnitFormatter uf) throws Exception
    {
        return toOutput(toSystem, coordinates.latLong(), coordinates.getTime(), uf);
    }
    
    private String toOutput(OutputFormat toSystem, double[] latLng, long time, UnitFormatter uf) throws Exception
    {
        String result = null;
        
        switch(toSystem)
        {
            case kml:
                result = toGoogleKML(latLng, time);
               break;
            
            case latlng:
                // Six decimals each, e.g. 38.3425,-89.3425 with time 0 gives
                // "38.342500,-89.342500"; a positive time appends the date formatted by the user's
                // UnitFormatter.
                result = df.format(latLng[0]) + "," + df.format(latLng[1]) + (time > 0 ? "," + uf.formatDateTime(new Date(time)) : "");
               break;
                
            case lrs:
                // Finds the nearest linear element within 100 metres of the point; its distance
                // from origin is multiplied by 1000 before being formatted with three decimals in
                // the user's major unit.
                double toleranceMeters = 100d;
                CustomLinearReferencingService.LRSResult lrsResult = super.getService().getApplicationCustomizationFactory().getLRS().getNearest(latLng, toleranceMeters);
                result = lrsResult.getLRSId() + "," + uf.formatMajorDistance(lrsResult.getLRSDFO() * 1000d, 3);
            break;
               
            case countyfips:
                CensusBlock blockRequest = new CensusBlock();
                // Queries the census block service with latitude, longitude and time and keeps
                // only the county FIPS code.
                CensusBlock.CBResponse response = blockRequest.get(latLng[0], latLng[1], time);
                result = response.county.FIPS;
            break;
            
            case pr:
                // A fresh two-element array is passed, so any extra values such as height are
                // dropped.
                result = ArcGISServerStandardQueries.getPrimaryRegion(new double[] {latLng[0], latLng[1]}); 
            break;
            
            case timezone: 
                HashMap<String, String> props = new HashMap<String, String>();
                // The time zone lookup needs the configured Google Maps key, passed in a property
                // map.
                props.put("google.map.key", super.getService().getConfiguration().getGoogleMapKey());
                
                result = TimeZoneFromCoordinateEnum.google.getZone(latLng[0], latLng[1], time, props);
            break;
        }
        
        // A format that leaves result null, including one with no case here, is reported as
        // "Unknown".
        return result != null ? result : "Unknown";
    } 
     
    ///////////////
    // INPUT/OUTPUT ENUMS
    //////////////
    private static enum CoordinateSystemInput implements NameDescriptionInterface
    {
        latlng          ("Simple Latitude and Longitude"),
        lrs             ("Your linear referencing system"),
        stationid       ("A station ID"),
        surveyid        ("A survey ID"),
        user            ("A user's last known coordinate"),
        elnorel        ("ElnoRel Map"),
        melway          ("Melways Map"),
        geotagimgds     ("Geotagged image file in a data source"),
        geotagimgstn    ("Geotagged image station content file"),
        metadata        ("Raw file meta data");
    
        private String desc;
        public String getId() { return name(); }
        public String getDescription() { return desc; }
        private CoordinateSystemInput(String desc) { this.desc = desc; }
       
        @Override
        public String toString()
        {
            // Returning the name keeps string concatenation in printHelpUsage examples, such as
            // lrs + ",US0045,2.35", identical to what valueOf accepts.
            return getId();
        }
    };
 
    private static enum OutputFormat implements NameDescriptionInterface
    {
        kml         ("KML (Long, Lat, Height)", false),
        latlng      ("Simple Latitude and Longitude", false),
        lrs         ("Your LRS: linear element and measure", true),
        countyfips  ("The US census county FIPS code", true),
        pr          ("Primary Region", true),
        timezone    ("Time zone", true)
            ;
  
        /**
         * True for lrs, countyfips, pr and timezone, the formats whose conversion in toOutput
         * calls a service instead of only formatting numbers.
         */
        public final boolean usesUrl;
        
        private String desc;
        public String getId() { return name(); }
        public String getDescription() { return desc; }
        private OutputFormat(String desc, boolean usesUrl) { this.desc = desc; this.usesUrl = usesUrl; }
    }; 
}
