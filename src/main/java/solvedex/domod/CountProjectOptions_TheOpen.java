/*
 * Reads and writes map-service (WFS) publishing settings to a Properties object under
 * publish.countreports.wfs keys. The outer toProperties and fromProperties just forward to the
 * single WFS instance, whose private methods do the key mapping. On read, each field's current
 * value serves as the default, so keys absent from the Properties leave fields unchanged.
 * RawDataFiles settings are never written or read.
 */
package solvedex.domod;

import java.util.Properties;

public class CountProjectOptions_TheOpen {
    
    /**
     * Parses as a double then truncates toward zero, so "2.9" gives 2 and "-1.5" gives -1; a
     * non-numeric value throws NumberFormatException.
     */
    private int get(Properties props, String name, int defaultValue) {
        String value = props.getProperty(name);
        return (value == null) ? defaultValue : (int)Double.parseDouble(value);
    }
    
    private String get(Properties props, String name, String defaultValue) {
        String value = props.getProperty(name);
        return (value == null) ? defaultValue : value;
    }
    
    /**
     * Boolean.parseBoolean yields true only for "true" in any case; any other present value, such
     * as "yes", gives false rather than the default.
     */
    private boolean get(Properties props, String name, boolean defaultValue) {
        String value = props.getProperty(name);
        return (value == null) ? defaultValue : Boolean.parseBoolean(value);
    }
    
    /**
     * Inner, non-static classes, so instances need an enclosing options object.
     */
    public abstract class MapServiceConfig {
        public String units = "metric";
        public abstract boolean isOn();
    }
    
    public class Config_rtpacket extends MapServiceConfig {
        public int MaxAgePublishDataHrs = 48;
        /**
         * A maximum age of zero or below switches this service off.
         */
        @Override public boolean isOn() { return MaxAgePublishDataHrs > 0; }
    }
    
    public class Config_RawDataFiles extends MapServiceConfig {
        
        /**
         * Always off; nothing in this class can turn it on.
         */
        @Override  public boolean isOn() { return false; }
    }

    
    
    public class WFS {
        public final Config_rtpacket rtpacket = new Config_rtpacket();
        public final Config_RawDataFiles RawDataFiles = new Config_RawDataFiles();
        
        public String mergeByStationID = "trafficserver";
        public boolean addESRICoordinates = false;
        public int cachingInMinutes = 0;
        
        private void toProperties(Properties result) {
            // Booleans and ints are written as text so fromProperties can parse them back under
            // the same keys.
            result.setProperty("publish.countreports.wfs.mergebystationid", 
                    this.mergeByStationID);
            result.setProperty("publish.countreports.wfs.addesricoordbug", 
                    Boolean.toString(this.addESRICoordinates));
            result.setProperty("publish.countreports.wfs.cachingmins", 
                    Integer.toString(this.cachingInMinutes));
            result.setProperty("publish.countreports.wfs.rtpacket.maxagehrs", 
                    Integer.toString(this.rtpacket.MaxAgePublishDataHrs));
            result.setProperty("publish.countreports.wfs.rtpacket.units", 
                    this.rtpacket.units);
        }
        
        private void fromProperties(Properties props) {
            this.mergeByStationID = get(props,
                    "publish.countreports.wfs.mergebystationid", 
                    this.mergeByStationID);
            
            this.addESRICoordinates = get(props, 
                    "publish.countreports.wfs.addesricoordbug", 
                    this.addESRICoordinates);
            
            this.cachingInMinutes = get(props, 
                    "publish.countreports.wfs.cachingmins", 
                    this.cachingInMinutes);
            
            this.rtpacket.MaxAgePublishDataHrs = get(props, 
                    "publish.countreports.wfs.rtpacket.maxagehrs", 
                    this.rtpacket.MaxAgePublishDataHrs);
            
            this.rtpacket.units = get(props, 
                    "publish.countreports.wfs.rtpacket.units", 
                    this.rtpacket.units);
        }
        
    }
    
    
    public final CountProjectOptions_TheOpen.WFS WFS = new WFS();
    
    public void toProperties(Properties result) {
        this.WFS.toProperties(result);
    }

    public void fromProperties(Properties props) {
        this.WFS.fromProperties(props);
    }
}
