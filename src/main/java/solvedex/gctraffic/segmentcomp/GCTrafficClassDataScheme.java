/*
 * Describes a vehicle class scheme as an array of per-class records, indexed directly by class ID,
 * each with a name and a truck flag. getTruckPct uses the flags to total truck percentages from
 * class data.
 */
package solvedex.gctraffic.segmentcomp;

/**
 * How the vehicle class data should be handled.
 * 
 */
public class GCTrafficClassDataScheme
{
  /**
   * Add 1 to allow range iteration.
   */
  public GCTrafficClassDataScheme(long GCID, String name, int maxClassID)
  {
    this.GCID = GCID;
    this.maxClassID = maxClassID;

    // The array is one longer than maxClassID so that the ID can be used as the index, so a
    // maxClassID of 13 gives records 0 to 13, including the unused ID 0.
    classRecs = new GCTrafficClassDataRec[1 + maxClassID];
    for (int i = 0; i < classRecs.length; ++i)
      classRecs[i] = new GCTrafficClassDataRec(i);

    this.name = name;
  }

  public final long GCID;

  public final int minClassID = 1;

  public final int maxClassID;

  /**
   * Sums the class percentages of all truck classes.
   */
  public double getTruckPct(GCTrafficClassData data)
  {
    double result = 0;
    // Only classes marked by setTruckClasses add their percentage. With classes 5 and 6 marked at
    // 3.0 and 2.5, the result is 5.5.
    for (GCTrafficClassDataRec vc : classRecs)
      result += vc.isTruck ? data.getClassPct(vc.ID) : 0;

    return result;
  }

  public String getName()
  {
    return name;
  }

  public String getClassName(int vc)
  {
    return classRecs[vc].name;
  }

  public void setClassName(int vc, String value)
  {
    classRecs[vc].name = value;
  }

  public void setTruckClasses(int... classIDs)
  {
    for (int vc : classIDs)
      classRecs[vc].isTruck = true;
  }

  public class GCTrafficClassDataRec
  {
    public GCTrafficClassDataRec(int id)
    {
      this.ID = id;
    }

    final public int ID;

    public boolean isTruck = false;
    public String name;
  }

  final private GCTrafficClassDataRec[] classRecs;

  private String name;

  /**
   * With a maxClassID of 0, this scheme holds only the record for ID 0.
   */
  public static final GCTrafficClassDataScheme NO_SCHEME = new GCTrafficClassDataScheme(0, "none", 0);
}
