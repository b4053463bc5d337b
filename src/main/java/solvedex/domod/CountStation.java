/*
 * A geocounter location whose station ID getter and setter read and write data.stationid;
 * DataSummary holds form and count totals with a tally duration starting at off.
 */
package solvedex.domod;

import com.wellalin.traffic.sytator.domod.StationInfo;

import solvedex.traffic.formats.TallyDurationEnum;

public class CountStation extends GeoLocation {

    /**
     * Placeholder ID 0, placeholder name and coordinates at 0.0, 0.0.
     */
    public CountStation() { super(GeoLocationType.geocounter, 0L, "DUMMY STATION", 0.0d, 0.0d); }

    public StationInfo data = new StationInfo();
    public final DataSummary dataSummary = new DataSummary();

    public StationInfo getStationInfo() { return this.data; }

    public void setStationID(String value) { this.data.stationid = value;}
    public String getStationID() { return this.data.stationid;}
    
    public static class DataSummary {

         public int forms;
         public int counts;
         public TallyDurationEnum duration = TallyDurationEnum.off;
    }

}
