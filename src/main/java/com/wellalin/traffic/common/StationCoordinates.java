package com.wellalin.traffic.common;

import solvedex.traffic.formats.LatLongCoordinateInTime;

import java.io.Serializable;

/**
 * Station coordinates with an ID, ordered by that ID.
 **/
 
public class StationCoordinates extends
  LatLongCoordinateInTime implements Comparable<StationCoordinates>,Serializable {
  private static final long serialVersionUID = 1L;
  public String ID = null;
  
  /**
   * Returns the full latitude, longitude, height array; isSame below reads only indexes 0 and 1.
   */
  public final double[] latLong(){return this.toLatLngHeight();}
  public boolean notZero(){return super.isSet();}
  
  public StationCoordinates(){}
  public StationCoordinates(double lat,double lng){this.setLatLng(lat, lng);}
  public double height(){return super.altitude;}
  
  /**
   * Copies the ID and timestamp in addition to the coordinates that setFrom copies.
   */
  public void copyFrom(StationCoordinates other){
    this.ID=other.ID;
    this.setFrom(other);
    this.dateTime=other.dateTime;
  }
  
  public int compareTo(StationCoordinates o){
    // A null own ID compares like an empty string; a null ID on the other object throws from
    // compareTo.
    if (this.ID==null)return "".compareTo(o.ID);return this.ID.compareTo(o.ID);}
  
  public boolean isSame(StationCoordinates o){
    return isSame(this.toLatLngHeight(), o.toLatLngHeight());}
  
  /** Values beyond +/-360 become 0; values above 180 are shifted into the negative range. */
  public static double fixLongitude(double lng){
    // Out-of-range input is not clamped but zeroed, e.g. 400 gives 0 while 270 gives -90.
    if ((lng>360.0d)||(lng<-360.0d))return 0.0d;
    if (lng>180.0d) return lng-360.0d;
    return lng;}
  /** Values beyond +/-90 become 0. */
  public static double fixLatitude(double lat){
    // Zeroing rather than clamping means 95 becomes 0, not 90.
    if ((lat>90.0d)||(lat<-90.0d))return 0.0d;
    return lat;}
  @Override
  public String toString(){return this.latitude+","+this.longitude;}

  /** True if latitude and longitude both differ by no more than 1e-6 */
  public static boolean isSame(double[] latLong1,double[] latLong2){
    // The tolerance is inclusive, so a difference of exactly 0.000001 still counts as the same.
    double DIFF=0.000001d;
    if (Math.abs(latLong1[0] - latLong2[0])>DIFF) return false;
    if (Math.abs(latLong1[1] - latLong2[1])>DIFF) return false;
    return true;
  }
  
}
