/*
 * Geometry helpers over station coordinate collections. They measure a bounding box in
 * great-circle distance, pick an end element after sorting by latitude or longitude, and sort
 * lists in place through the library comparators.
 */
package com.wellalin.traffic.common;

import com.ixnovia.math.Geodesy;

import solvedex.traffic.formats.CoordinateObjectComputation;
import solvedex.traffic.formats.LatLongCoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GeoMath {
    
    /**
     * True when the north-south extent is strictly larger than the east-west extent; equal extents
     * give false.
     */
    public boolean isNorthSouth_or_EastWest(Collection<? extends StationCoordinates> coordinates){
        double[] heightWidth = getHeightWidth(coordinates);
        return heightWidth[0] > heightWidth[1];
    }
    
    /**
     * Builds the latitude and longitude bounding box. Height is the great-circle distance along
     * the minimum longitude from minimum to maximum latitude. Width is the distance along the
     * minimum latitude from minimum to maximum longitude. The result is {height, width}.
     */
    public double[] getHeightWidth(Collection<? extends StationCoordinates> coordinates){
        
        double[] min = new double[]{ 90, 180 };
        double[] max = new double[]{ -90, -180 };
        StationCoordinates c;
        
        for(Iterator<? extends StationCoordinates> i = coordinates.iterator();i.hasNext();){
            c = i.next();
            if(c.latitude < min[0]){
                min[0] = c.latitude;            
            }
            if(c.longitude < min[1]){
                min[1] = c.longitude;            
            }
            if(c.latitude > max[0]){
                max[0] = c.latitude;            
            }
            if(c.longitude > max[1]){
                max[1] = c.longitude;            
            }            
        }

        double heightLat = Geodesy.GreatCircleDistance(min[0],min[1],max[0],min[1]);
        double widthLng = Geodesy.GreatCircleDistance(min[0],min[1],min[0],max[1]);        
        
        return new double[]{ heightLat, widthLng };
    }
   
        
    /**
     * Sorts a copy, so the caller's collection keeps its order. It returns the first element under
     * the library's latitude comparator, and null for an empty collection.
     */
    public StationCoordinates getMostNortherly(Collection<? extends StationCoordinates> coordinates){
        if(coordinates.size() == 0){
            return null;
        }else{
            ArrayList<StationCoordinates> coords = new ArrayList<StationCoordinates>();
            coords.addAll(coordinates);
            Collections.sort(coords,new CoordinateObjectComputation.SortByLatitude());            
            return coords.get(0);
        }
    }

    public StationCoordinates getMostEasterly(Collection<? extends StationCoordinates> coordinates){
        if(coordinates.size() == 0){
            return null;
        }else{
            ArrayList<StationCoordinates> coords = new ArrayList<StationCoordinates>();
            coords.addAll(coordinates);
            Collections.sort(coords,new CoordinateObjectComputation.SortByLongitude());            
            return coords.get(0);
        }
    }
    

    /**
     * Sorts the caller's list in place.
     */
    public void sortByLatitude(List<? extends LatLongCoordinate> coordinates){
        CoordinateObjectComputation.sortByLatitude(coordinates);
    }    
    
    public void sortByLongitude(List<? extends LatLongCoordinate> coordinates){
        CoordinateObjectComputation.sortByLongitude(coordinates);
    }    
        
    
}
