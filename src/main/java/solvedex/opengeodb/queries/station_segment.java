/*
 * Declares a print method taking a parameter and a GeoJSON writer, outside the NetworkQuery
 * hierarchy.
 */
package solvedex.opengeodb.queries;

import com.ixnovia.io.json.GeoJSONWriter;

public class station_segment {
    
    public void print(String param, GeoJSONWriter gjsonWriter) throws Exception {
        
    }
}
