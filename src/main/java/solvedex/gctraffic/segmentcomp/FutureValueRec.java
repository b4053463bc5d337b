/*
 * Holds one segment's future-value results, with its regression values and record count, keyed by
 * client ID, and orders records by that ID.
 */
package solvedex.gctraffic.segmentcomp;

public class FutureValueRec implements Comparable<FutureValueRec>
{
  public int records;
  public double grad;
  public double rsq;
  public double value_currentyear;
  public int year_future;
  public double value;
  public double changepct;
  public double changepct_corrected;
  public double value_annualincrease;
  public double value_future;

  public FutureValueRec(String ID)
  {
    this.clientID = ID;
  }

  public String getClientID()
  {
    return clientID;
  }

  public int records()
  {
    return records;
  }


  final protected String clientID;

  @Override
  public int compareTo(FutureValueRec o)
  {
    // A null ID counts as an empty string, so null IDs sort before any non-empty ID and compare
    // equal to each other.
    String this_clientID = clientID != null ? clientID : "";
    String other_clientID = o.clientID != null ? o.clientID : "";
    return this_clientID.compareTo(other_clientID);
  }

}
