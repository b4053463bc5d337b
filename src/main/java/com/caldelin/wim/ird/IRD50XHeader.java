/*
 * Holds the 16-byte file header: nine meaningful bytes and seven unassigned bytes.
 */
package com.caldelin.wim.ird;

class IRD50XHeader {

  public final byte[] headerBytes = new byte[9];
  public final byte[] Not_Assigned = new byte[7];
  public int systemType;
  public int version;
  public int Included_lanes;
  public int Number_of_Summaries;
  public int Filter_Start_Class;
  public int Filter_End_Class;
  public int State_Flag;
  public int Number_of_Classes;
  public int Special_Format;

  /**
   * True when every one of the seven unassigned bytes is zero.
   */
  public boolean isNotAssignedZero() {
    for (int value : Not_Assigned) {
      if (value != 0)
        return false;
    }
    return true;
  }

  /**
   * Call after headerBytes is filled. Each field takes one signed byte in order, so raw values
   * above 127 become negative.
   */
  protected void init() {
    int i = 0;
    systemType = headerBytes[i++];
    version = headerBytes[i++];
    Included_lanes = headerBytes[i++];
    Number_of_Summaries = headerBytes[i++];
    Filter_Start_Class = headerBytes[i++];
    Filter_End_Class = headerBytes[i++];
    State_Flag = headerBytes[i++];
    Number_of_Classes = headerBytes[i++];
    Special_Format = headerBytes[i++];
  }
}
