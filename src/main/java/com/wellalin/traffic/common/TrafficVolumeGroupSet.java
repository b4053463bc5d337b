/*
 * Defines a code table of volume bands, each holding an upper bound and a link to the band below,
 * whose upper bound serves as its lower bound. Bands are added in rising order through addGroup or
 * addGroups, up to a fixed capacity of twenty. calculateBand maps a value, or a record's default
 * statistic, to a 1-based band number. addToGroup finds a band for a volume and counts it there.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.publish.PublishedAnnualRecord;

import java.util.ArrayList;
import java.util.List;

public class TrafficVolumeGroupSet implements CodeTable  {
   
  public class VolumeGroup extends Symbol
  {
    private VolumeGroup below;  // the group below this one, if any
    private double upperBound; // cannot exceed this value
    /**
     * Incremented by addToGroup and left out of Java serialization.
     */
    public transient int itemCount;
    private String name;

    public VolumeGroup(String name, double upperBound, VolumeGroup previousGroup)
    {
      this.name=name;
      this.upperBound = upperBound;
      this.below = previousGroup;
    }

    /**
     * The first band starts at 0. For example, with upper bounds 1000 and 5000, the second band
     * spans 1000 to 5000.
     */
    public double getLowerBound() { return this.below != null? below.getUpperBound() : 0.0; }
    public int getLowerBoundAsInt() { return (int)getLowerBound(); }
    public double getUpperBound() { return this.upperBound; }
    public String getName()  { return this.name; }
  }

  private int MAX_BANDS = 20;
  
  private VolumeGroup[] groups = new VolumeGroup[MAX_BANDS];

  private int groupCount=0;

  private String defaultProperty;
  
  private String id;
  
  
  public void setId(String value)  {
    this.id=value;
  }
  
  // Interface
  public String getId()  {
    return this.id;
  }
  
  public long getGCID()  {
    return 0;
  }
  
  private String[] fieldNames = new String[2];
  
  /**
   * The array itself is returned, so callers that fill it change this table's field names.
   */
  public String[] get2FieldNames()  {
    return fieldNames;
  }

  private String shortDesc;
  private String longDetails;
  private String ref;
  
  public final String getName() { return shortDesc; }

  public String getDetails() { return longDetails; }

  public void setDescriptions(String shortName, String details)  {
    this.shortDesc=shortName;
    this.longDetails=details;
  }

  @Override
  public String getDescription()  {
    return this.shortDesc;
  }
  
  public void setReference(String value)  {
    this.ref = value;
  }
  
  private CodeTableApplication app = CodeTableApplication.pubband;  

  public CodeTableApplication getTableApplication() {
    return app;
  }
  
  public void setTableApplication(CodeTableApplication value)  {
    this.app = value;
  }
  
  public String getReference() { return this.ref; }
  
  public void setDefaultStatistic(String value)  {
    this.defaultProperty = value;
  }
  
  private boolean typeIsValueOrEnumerated = true;
  
  public boolean getTypeIsValueOrEnumerated() {
    return this.typeIsValueOrEnumerated;
  }
  
  public void setTypeIsValueOrEnumerated(boolean value)  {
    this.typeIsValueOrEnumerated=value;
  }
  
  public String getDefaultStatistic()  {
    return this.defaultProperty;
  }
  
  public VolumeGroup getBand(int index)
  {
    return groups[index];
  }

    public String getBandDescription(int index)
    {
        return groups[index].getName();
    }

  public VolumeGroup addGroup(String groupName, double upperBound)
  {
    // When all twenty slots are used, nothing is added and the last band is returned instead.
    if (groupCount==groups.length) return groups[groupCount-1]; // an error condition
    groups[groupCount] = new VolumeGroup(groupName,upperBound,groupCount > 0? groups[groupCount-1] : null);
    groupCount++;
    return groups[groupCount-1];
  }

  public void addGroups(int[] upperBounds)
  {
    for(int x=0; x<upperBounds.length; x++)
    {
      // Names are 1-based, so bounds {1000, 5000} become Band 1 and Band 2.
      addGroup("Band " + (x+1), upperBounds[x]);
    }
  }

  public VolumeGroup addToGroup(double volume)
  {
    for (int i=0; i<groupCount; i++) {
      // The bound is exclusive here, so a volume of 1000 with bounds 1000 and 5000 lands in the
      // second band. Volumes at or above the top bound are counted in the last band.
      if (volume < groups[i].getUpperBound()) {
        groups[i].itemCount++;
        return groups[i];
      }
    }
    // error
    groups[groupCount-1].itemCount++;
    return groups[groupCount-1];
  }

  public int size() { return groupCount; }
  
  public boolean isSystemDefined() { return false; }
  
  /**
   * Calculate the band that is the case of the overall volume, or by some Statistic Property eg ER.
   */
  public int calculateBand(PublishedAnnualRecord rec) {
      try {
        // Any failure reading the statistic gives 0, the same result as a value above the top
        // band.
        double value = rec.getOverallValue(this.defaultProperty);
        return this.calculateBand(value);
      }  catch (Exception e) {
        return 0;  // error.
      }
  }
  
  /**
   * Calculation based on a particular station.
   */
  public int calculateBand(TrafficMonitoringStation station)  {
    return 0;  // no band is calculated for a station
  }

    public int calculateBand(double value)
    {
        // Only a value below the first band's lower bound, that is a negative one, gives -1. The
        // count check comes first, so groups[0] is not read when there are no bands.
        if (groupCount == 0 || value < groups[0].getLowerBound())
            return -1;

        if (Double.isNaN(value) || value > groups[groupCount - 1].getUpperBound())
            return 0;

        for (int i = 0; i < groupCount; i++)
        {
            // Bounds are inclusive here: with bounds 1000 and 5000, a value of 1000 gives 1,
            // 1000.5 gives 2, and 6000 gives 0.
            if (value <= groups[i].getUpperBound())
            {
                return i + 1;
            }
        }
        return 0;
    }
    
    @Override
    public List<NameDescriptionInterface> getValues() {
      return new ArrayList<>();  // no values are stored in these objects
    }
    
}
