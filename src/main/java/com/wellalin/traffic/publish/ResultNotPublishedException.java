/*
 * Defines the exception raised when a statistic, year or location value is not published. Private
 * construction forces callers through three static factories, each picking an exception type and
 * packing location id, year and property name into a three-string parameter array on the parent
 * class; the getters read those slots back by position.
 */
package com.wellalin.traffic.publish;

import com.wellalin.traffic.WimnetException;

/**
 * Thrown when a value is not published. It takes parameters which represent the station id, the year and the stat which was requested
 */
public class ResultNotPublishedException extends WimnetException {
  private static final long serialVersionUID = 1L;

  /**
   * Private so that every instance carries parameters set by one of the factories below.
   */
  private ResultNotPublishedException(TrafficServerExceptionType tp) {
    super(tp);
  }

  public static ResultNotPublishedException property(String property) {
    ResultNotPublishedException result =
        new ResultNotPublishedException(TrafficServerExceptionType.resultNotPublishedValue);
    // Location and year are unknown here, so both are stored as 0.
    result.setParams(0, 0, property);
    return result;
  }

  public static ResultNotPublishedException year(int year) {
    ResultNotPublishedException result = new ResultNotPublishedException(TrafficServerExceptionType.resultNotPublishedYear);
    result.setParams(0, year, "");
    return result;
  }

  public static ResultNotPublishedException propertyYear(int year, int locid, String property) {
    ResultNotPublishedException result =
        new ResultNotPublishedException(TrafficServerExceptionType.resultNotPublishedValueYear);
    result.setParams(locid, year, property);
    return result;
  }

  /**
   * Slot order is 0 location, 1 year, 2 property, and the getters below depend on it.
   */
  private void setParams(int locid, int year, String prop) {
    String[] p = new String[3];
    p[0] = Integer.toString(locid);
    p[1] = Integer.toString(year);
    p[2] = prop;
    super.setParams(p);
  }

  public int getYear() {
    return super.getParam(1, 0);
  }

  public int getLocId() {
    return super.getParam(0, 0);
  }

  public String getStatistic() {
    return super.getParam(2, null);
  }

  @Override
  public String toString() {
    // For example, year 2015, location 12 and "aadt" give "2015:12:aadt".
    return getYear() + ":" + getLocId() + ":" + getStatistic();
  }
}
