package com.wellalin.traffic.publish;

import com.wellalin.traffic.common.NameDescriptionInterface;

/**
 * Standard interface to use for a class to calculate some monthly or annual traffic statistic.
 *
 * For example, might implement a class which calculates the aawt for a given month. 
 * 
 */
public abstract class PublishedRecordStatCalculator implements NameDescriptionInterface {
  private String id;
  private String desc;

  /**
   * Subclasses set the id and description; both stay null until this is called.
   */
  protected final void setIdDesc(String id, String desc) {
    this.id = id;
    this.desc = desc;
  }

  public final String getId() {
    return id;
  }

  public final String getDescription() {
    return desc;
  }

  /**
   * Converts a not-published result into the caller's chosen default, so callers need not catch
   * the exception. Other exceptions still propagate.
   */
  public double calculate(int month, String key, PublishedAnnualRecord data, double valueNotFound) {
    try {
      return doCalculate(month, key, data);
    } catch (ResultNotPublishedException ex) {
      return valueNotFound;
    }
  }

  /**
   * Implementations throw ResultNotPublishedException when the value cannot be produced.
   */
  public abstract double doCalculate(int month, String key, PublishedAnnualRecord data)
      throws ResultNotPublishedException;

  public abstract String[] getProperties();


}
