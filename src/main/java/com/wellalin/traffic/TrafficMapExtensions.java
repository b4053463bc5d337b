/*
 * Declares a map source: getTrafficMap returns a TrafficMapInfo for a map ID and locale, and that
 * object builds its points with a UnitFormatter it is given.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.StationCoordinates;
import com.wellalin.traffic.common.Symbol;

import java.util.List;

public interface TrafficMapExtensions {
   
    public static interface  TrafficMapInfo {
        public String getTitle();
        public List<TrafficMapPoint> getPoints(UnitFormatter unitFormatter);
    }
    
    public static class TrafficMapPoint {
        public final String ID;
        public TrafficMapPoint(String ID) { this.ID = ID; }
        /**
         * Copies symbol and coordinate into this point's own final objects through copyFrom; the
         * ID and the label string are taken over as they are.
         */
        public TrafficMapPoint(TrafficMapPoint anotherPoint) {
            this(anotherPoint.ID);
            symbol.copyFrom( anotherPoint.symbol );
            coordinate.copyFrom( anotherPoint.coordinate );
            label = anotherPoint.label;
        }
        /**
         * Sets only the ID and the coordinate; symbol stays a new default Symbol and label stays
         * null.
         */
        public TrafficMapPoint(String ID, StationCoordinates sc) {
            this(ID);
            coordinate.copyFrom(sc);
        }

        public final Symbol symbol = new Symbol();
        public final StationCoordinates coordinate = new StationCoordinates();
        
        public String label;
        public String getLabel() {
            return label;
        }
    } 

    
    TrafficMapInfo getTrafficMap(String mapId, String locale);
}
