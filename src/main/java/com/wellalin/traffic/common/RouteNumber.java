/*
 * Holds one route identifier: a road system code, a route id type, the route number as both an int
 * and a string, an optional direction and an optional branch number. getId builds the display text
 * from these. The type's id goes before or after the number, as the type's flag decides. Without a
 * type, the system code's id is prefixed with no space. Any branch and direction are then
 * appended. compareTo looks only at the system code, which is what route selection by system
 * relies on.
 */
package com.wellalin.traffic.common;

import java.io.Serializable;

public class RouteNumber implements Serializable,NameDescriptionInterface,Comparable<RoadSystemCode> {
   private static final long serialVersionUID=1L;

   private RoadSystemCode rsc;
   private RouteIdType routeIdType;
   private int routeNum;
   private String routeNumStr="0";
   private String direction;
   private int branchNumber;

   public RoadSystemCode getSystemCode() { return rsc; }

   /**
    * Compares this route's system code with a bare code rather than with another route. Identical
    * references, including both null, give 0. A null own code sorts first; otherwise the call goes
    * to RoadSystemCode.compareTo.
    */
   public int compareTo(RoadSystemCode other) {
      if(rsc==other) return 0;
      if(rsc==null) return -1;
      return rsc.compareTo(other);
   }

   public RouteIdType getType() {
      return routeIdType;
   }

   public int getNumber() { return routeNum; }

   public String getNumberAsStr() { return routeNumStr; }

   public void set(RoadSystemCode roadSystem, RouteIdType roadType) {
      rsc=roadSystem;
      routeIdType=roadType;
   }

   /**
    * The text is kept exactly as given for display, while routeNum gets its parsed value. For
    * example, "007" displays as "007" but getNumber returns 7; text with non-digits makes parseInt
    * throw NumberFormatException.
    */
   public void setNumber(String value) throws Exception {
      routeNumStr = value;
      routeNum=Integer.parseInt(value);
   }

   /**
    * The string form is regenerated from the int, so any earlier text form is replaced. A branch
    * of 0 or less adds no "/branch" suffix in getId.
    */
   public void setNumber(int number, int branch) {
      routeNum=number;
      routeNumStr=Integer.toString(number);
      branchNumber=branch;
   }

   public int getBranch() { return branchNumber; }

   public void setDirection(String value) { direction=value; }

   public String getDirection() { return direction; }

   /**
    * Returns the route number for presentation on screens, etc.
    */
   public String getId() {
      StringBuilder result = new StringBuilder();
      if(routeIdType!=null) {
         if(routeIdType.getIdIsPrefixOrSuffix()) {
            result.append(routeIdType.getId());
            result.append(' ');
            result.append(routeNumStr);
         } else {
            result.append(routeNumStr);
            result.append(' ');
            result.append(routeIdType.getId());
         }
      } else {
         if(rsc!=null) {
            result.append(rsc.getId());
         }
         result.append(routeNumStr); // No space--as ex; "M1a".
      }   
      // Example: a type id "I" with the prefix flag set, number "95", branch 2 and direction "N"
      // give "I 95/2N".
      if(branchNumber>0) {
         result.append('/');
         result.append(branchNumber);
      }      
      if(direction!=null) { result.append(direction); }
      return result.toString();
   }

   public String getDescription() {
      // Prefers the system code's description, falls back to the type's, and is null when both are
      // absent.
      return rsc!=null?rsc.getDescription():(routeIdType!=null?routeIdType.getDescription():null);
   }

   public final String toString() { return getId(); }

   /**
    * Plain field assignment, so afterwards this route shares the same RoadSystemCode and
    * RouteIdType objects as rn.
    */
   public void copyFrom(RouteNumber rn) {
      rsc=rn.rsc;
      routeIdType=rn.routeIdType;
      routeNum=rn.routeNum;
      routeNumStr=rn.routeNumStr;
      direction=rn.direction;
      branchNumber=rn.branchNumber;
   }
}
