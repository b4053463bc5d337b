/*
 * Stores the key-value header lines of a PicoCount export and derives station details from them.
 * Decoders record each line with setField, keyed by enum ordinal so a later line for the same
 * field replaces an earlier one, and the getters read back through getField. setDataBlockFields
 * must run before getNumberOfClasses returns anything but 0, and getDate, getDirection and
 * toStation each interpret particular fields.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.TrafficFileDecoder;

public class PicoCountHeader implements TrafficFileDecoder.TrafficFileHeader {

  public static enum PicoCountHeaderFieldEnum {
    Unit_Type, Serial_Number,   ID,Location,Comments,Dwell_1,Dwell_2,Measurements,Start_Date,Start_Time,Export_Version,
    Scheme,Scheme_ID,Time_Stamp_Format,Interval,
    Title,
    Dwell
  }

  public class HeaderFieldIndex {
    public int line;
    public PicoCountHeaderFieldEnum field;
    public String value;
  }

  @Override
  public String getStationID(){
    return getField(PicoCountHeaderFieldEnum.ID);
  }

  public String getLocation(){
    return getField(PicoCountHeaderFieldEnum.Location);
  }
  public String getSerialNumber(){
    return getField(PicoCountHeaderFieldEnum.Serial_Number);
  }
  public String getComments(){
    return getField(PicoCountHeaderFieldEnum.Comments);
  }
  public String getUnitType(){
    return getField(PicoCountHeaderFieldEnum.Unit_Type);
  }
  @Override
  public boolean isMetricOrUSC(){
    String Measurements = getField(PicoCountHeaderFieldEnum.Measurements);
    // A missing Measurements line, or one with a blank value, counts as metric; any value other
    // than exactly Metric means US customary units.
    if(Measurements==null) return true;
    return Measurements.equals("Metric");
  }

  public String dataBlockFields = null;

  public void setDataBlockFields(String value){
    dataBlockFields = value;
    int countClasses = 0;
    // Each '#' marks one class column, e.g. a field line holding #1 through #13 gives 13 classes.
    for(int c=0; c<value.length(); c++){
      if(value.charAt(c)=='#') countClasses++;
    }
    numberOfClasses = countClasses;
  }


  public int intervalMinutes(){  //1 hour or 3600 seconds
    return 60;
  }

  /**
   * One slot per enum constant, indexed by ordinal; a slot stays null until its line is seen.
   */
  public final HeaderFieldIndex[] index = new HeaderFieldIndex[PicoCountHeaderFieldEnum.values().length];
  private int numberOfClasses;

  public void setField(int lineID, PicoCountHeaderFieldEnum field, String value){
    HeaderFieldIndex result = new HeaderFieldIndex();
    result.field = field;
    result.line = lineID;
    // A blank or null value still stores an entry, so hasField is true while getField returns
    // null.
    if(value != null){
      value = value.trim();
      if(value.length()>0) result.value = value;
    }
    index[field.ordinal()] = result;
  }

  public String getField(PicoCountHeaderFieldEnum field){
    return hasField(field) ? index[field.ordinal()].value : null;
  }

  private boolean hasField(PicoCountHeaderFieldEnum field){
    return index[field.ordinal()] != null;
  }

  //title starts with e.g. "Northbound ", the "bound" suffix is dropped
  public int getDirection(){
    if(hasField(PicoCountHeaderFieldEnum.Title)){
      int spaceID = getField(PicoCountHeaderFieldEnum.Title).indexOf(' ');
      // Takes the first word and drops its last five characters, e.g. a title starting "Southbound
      // " gives "South". A title with no space, or one starting with a space, gives 0.
      if(spaceID > 0){
        String boundDir = getField(PicoCountHeaderFieldEnum.Title).substring(0, spaceID);
        String dir = boundDir.substring(0, boundDir.length()-5);
        return Compass.fromString(dir).code();
      }
    }
    return 0;
  }

  public int getNumberOfClasses(){
    return numberOfClasses;
  }

  public Compass getDirectionCompass(){
    int dir = getDirection();
    if(dir > 0) return Compass.fromCode(dir);
    return null;
  }

  public long getDate() throws Exception {
    // Metric files use day-first dates and others month-first; the date and time fields are joined
    // with one space before parsing.
    String pattern = isMetricOrUSC() ? "dd/MM/yyyy HH:mm" : "MM/dd/yyyy HH:mm";
    return TimeUtils.simpleDateFormat(pattern).parse(getDateTimeStr()).getTime();
  }

  public double[] getLatLng() throws Exception{
    return null;
  }

  public String getDateTimeStr(){
    return getField(PicoCountHeaderFieldEnum.Start_Date) + " " + getField(PicoCountHeaderFieldEnum.Start_Time);
  }

  public TrafficMonitoringStation toStation(){
    TrafficMonitoringStation result = new TrafficMonitoringStation(2);
    result.setRoad(getField(PicoCountHeaderFieldEnum.Location));
    result.setDescription(getField(PicoCountHeaderFieldEnum.Comments));
    // Builds two positions, both in lane 1: one facing the header direction and one facing its
    // opposite.
    Compass c = Compass.fromCode(getDirection());
    result.getPosition(0).setDirectionTo(c.code());
    result.getPosition(0).setLane(1);
    result.getPosition(1).setDirectionTo(c.getOppositeDirectionCompass().code());
    result.getPosition(1).setLane(1);
    return result;
  }

  public boolean isVehicleOrTally(){
    // A header with any Interval line, even one with a blank value, returns false.
    return !hasField(PicoCountHeaderFieldEnum.Interval);
  }

}
