package com.wellalin.traffic.common;

/**
 * A traffic tag is a handy way to tag a record so that certain attributes are used.
 * Implementation: each tag is one bit, so the overall record can hold many flags and be saved
 *           as a single integer of binary flags or OR'ed values.
 */
public class TrafficTag  {

  private int data;
  
  public TrafficTag()  {
    // do nothing
  }
  
  public TrafficTag(int initialData) throws Exception  {
    this.setData(initialData);
  }
  
  public void setData(int value) { 
    this.data=value;
  }
  
  public int getData() { return this.data; }
  
  /**
   * Does this tag contain this flag?
   */
  public boolean hasTag(int tagid) {    
    // Tag ids count from 0, so tag 3 tests the bit with value 8.
    return ((this.data >> tagid) & 1) == 1;
  }
  
  /**
   * Lists the set bits, numbered from 1, separated by spaces.
   */
  public String toString() {
    if (this.data == 0)  return "0";
    StringBuffer result = new StringBuffer();
    int compare = this.data;
    boolean hasAtLeastOne=false;
    for (int i=0; i<32; i++) {
      if ((compare & 1)==1) {
        // this is the bit
        if (hasAtLeastOne)  result.append(' ');
        result.append(i+1);
        hasAtLeastOne=true;
      }
      compare=compare >> 1;
    }
    return result.toString();
  }
  
  public void setTag(int tagid, boolean tagOrUntag) {
    int mask = 1 << tagid;
    if (tagOrUntag)  {
      this.data|=mask;   // bitwise set
    } else {              // bitwise clear
      // Inverting the mask leaves every bit set except this tag, so the AND clears only that bit.
      mask^=0xffffffff;
      this.data&=mask;
    }
  }
}
