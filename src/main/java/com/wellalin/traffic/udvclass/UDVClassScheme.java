package com.wellalin.traffic.udvclass;

/**
 * The properties of a user defined vehicle classification scheme; its rules are kept in a
 * {@link UDVClassRuleList}.
 */
public class UDVClassScheme {

  private String name;

  private String description;

  private String owner;

  /** Largest spacing (metres) between two axles of one group. */
  private double grouplength = 2.1;

  /** The class of vehicles that match no rule. */
  private int unclassified;

  /** Identifier of the classification system in the GC format, 0 if none. */
  private long gcid;

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String value) {
    description = value;
  }

  /**
   * @return the user who created the scheme
   */
  public String getOwner() {
    return owner;
  }

  public void setOwner(String value) {
    owner = value;
  }

  /**
   * This stays 2.1 when the XML has no group length attribute.
   */
  public double getGrouplength() {
    return grouplength;
  }

  public void setGrouplength(double value) {
    grouplength = value;
  }

  /**
   * UDVClassXMLReader reads this before the rules and hands it to each rule it builds.
   */
  public int getUnclassified() {
    return unclassified;
  }

  public void setUnclassified(int value) {
    unclassified = value;
  }

  public void setGCID(long value) {
    gcid = value;
  }

}
