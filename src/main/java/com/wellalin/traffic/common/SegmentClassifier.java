/*
 * Divides a vehicle's axle groups into segments with numeric type codes and renders those segments
 * as text. Classify chooses a layout from the group count and from how the last group's spacing
 * compares with a cutoff. ForceClassify applies the layout for a given trailer code. Both first
 * regroup the axles when the vehicle has no groups, and they add no segments when only one group
 * results.
 */
package com.wellalin.traffic.common;

public class SegmentClassifier {
   /**
    * Public mutable statics, so changing a cutoff affects every later classification in the
    * process; they are compared with group spacing in its own units.
    */
   public static double DOG_DOUBLE_CUTOFF = 5.0;
   public static double PIG_SEMI_CUTOFF = 5.0;
   
   public static String asSegmentShortString(Vehicle aVehicle)
   {
      if (aVehicle.numberOfSegments() == 0)
         return "";
      String vStr = aVehicle.getSegment(0).asSegmentString();
      if (aVehicle.numberOfGroups() == 1)
         return vStr;
      for (int i = 1; i < aVehicle.numberOfSegments(); i++)
         vStr += "-" + aVehicle.getSegment(i).asSegmentString();
      return vStr;
   }

      public static String asSegmentLongString(Vehicle aVehicle)
   {
      if (aVehicle.numberOfSegments() == 0)
         return "";
      // Joins segment names looked up from each type code, so two segments give "name0-name1".
      String vStr = VehicleSegment.SegmentName(aVehicle.getSegment(0).getSegmentType());
      if (aVehicle.numberOfSegments() == 1)
         return vStr;
      for (int i = 1; i < aVehicle.numberOfSegments(); i++)
         vStr += "-" + VehicleSegment.SegmentName(aVehicle.getSegment(i).getSegmentType());
      return vStr;
   }
 /**
     * Splits a vehicle with two to four axle groups into segments, choosing the
     * segment types by the spacing of the last group.
     * @param aVehicle 
     */
   public static void Classify(Vehicle aVehicle)
   {
      if (aVehicle.numberOfGroups() == 0)
         aVehicle.reclassifyGroups();
      if (aVehicle.numberOfGroups() <= 1)
         return;
      // Existing segments are cleared first, so repeated calls do not accumulate. A vehicle with
      // more than four groups ends up with no segments.
      aVehicle.clearSegments();
      if (aVehicle.numberOfGroups() == 2)
         aVehicle.addSegment(0, 1, 10);
      if (aVehicle.numberOfGroups() == 3)
      {
         // When the third group's spacing is at or below the cutoff, groups 0-1 become type 20 and
         // group 2 type 40; otherwise they become 10 and 30.
         if (aVehicle.getGroup(2).getSpacing() <= PIG_SEMI_CUTOFF)
         {
            aVehicle.addSegment(0, 1, 20);
            aVehicle.addSegment(2, 2, 40);
         }
         else
         {
            aVehicle.addSegment(0, 1, 10);
            aVehicle.addSegment(2, 2, 30);
         }
      }
      if (aVehicle.numberOfGroups() == 4)
      {
         // When the fourth group's spacing is at or below the cutoff, groups 0-1 become type 20
         // and groups 2-3 one type-50 segment. Otherwise groups 0-1 become type 10 and groups 2
         // and 3 each a type-30 segment.
         if (aVehicle.getGroup(3).getSpacing() <= DOG_DOUBLE_CUTOFF)
         {
            aVehicle.addSegment(0, 1, 20);
            aVehicle.addSegment(2, 3, 50);
         }
         else
         {
            aVehicle.addSegment(0, 1, 10);
            aVehicle.addSegment(2, 2, 30);
            aVehicle.addSegment(3, 3, 30);
         }
      }
   }
     /**
      * Existing segments are not cleared, so new ones are appended. Trailer codes other than 30,
      * 40 or 50, or group counts those cases do not handle, add nothing.
      */
     public static void ForceClassify(Vehicle aVehicle, int TrailerType)
   {
      if (aVehicle.numberOfGroups() == 0)
         aVehicle.reclassifyGroups();
      if (aVehicle.numberOfGroups() <= 1)
         return;
      switch(TrailerType)
      {
         case 30:
            if (aVehicle.numberOfGroups() == 4)
            {
               aVehicle.addSegment(0,  1, 10);
               aVehicle.addSegment(2,  2, 30);
               aVehicle.addSegment(3,  3, 30);
            }
            else if (aVehicle.numberOfGroups() == 3)
            {
               aVehicle.addSegment(0,  1, 10);
               aVehicle.addSegment(2,  2, 30);
            }            
            break;
         case 40:
            if (aVehicle.numberOfGroups() == 3)
            {
               aVehicle.addSegment(0,  1, 20);
               aVehicle.addSegment(2,  2, 40);
            }
            break;
         case 50:
            if (aVehicle.numberOfGroups() == 4)
            {
               aVehicle.addSegment(0,  1, 20);
               aVehicle.addSegment(2,  3, 50);
            }
            break;
      }
   }
}
