package com.wellalin.traffic.udvclass;

/**
 * For some reason a UDVC can't be created
 */

@SuppressWarnings("serial")
public class UDVClassException extends Exception {

  /**
   * Thrown when the min/max length arrays don't hold one entry per axle spacing.
   */
  public static final int ID_ITEM_BOUNDS_DONT_MATCH = 20;

  private int id;

  public UDVClassException(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

}
