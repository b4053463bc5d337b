/*
 * Declares the contract for mapping dates to seasons and for finding a season's first day in a
 * given year; subclasses choose the hemisphere, and the southern flag is always its negation.
 */
package com.wellalin.traffic.common;

import java.util.Date;

public abstract class SeasonComputer {
   public static enum Season {
      SPRING,SUMMER,FALL,WINTER;
   };

   public abstract Date getFirstDayOfSeason(int year,Season season);

   public abstract Season getSeason(java.util.Date date);

   public abstract boolean isNorthernHemisphere();
   public final boolean isSouthernHemisphere() { return !isNorthernHemisphere(); }
}
