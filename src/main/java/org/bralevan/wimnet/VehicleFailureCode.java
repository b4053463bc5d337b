/*
 * Enumerates per-vehicle failure flags, each with a numeric ID, a description and a bit position,
 * and marks which of them count as weight, class or straddling issues for the status-record
 * interface.
 */
package org.bralevan.wimnet;

import com.wellalin.traffic.common.VehicleStatusRecordEnum;

public enum VehicleFailureCode implements VehicleStatusRecordEnum {

   //ID,Description
   Loop_Sensor(1, "Loop Sensor Failure"),
   Axle_Sensor(2, "Axle Sensor Failure"),
   Weigh_Sensor(3, "Weigh Sensor Failure"),
   Off_Scale(4, "Off-Scale detection during weighing"),
   // Reserved
   Spare5(5, "Spare 5"),
   Spare6(6, "Spare 6"),
   Spare7(7, "Spare 7"),
   Spare8(8, "Spare 8"),
   // General Failure
   General_Failure(9, "General Failure");

   

   /**
    * IDs run 1 to 9 in declaration order, so getBit, which uses the ordinal, returns ID minus 1;
    * for example, Off_Scale has ID 4 and bit 3.
    */
   public final int ID;
   private String description;

   VehicleFailureCode(int id, String desc) {
      this.ID = id;
      this.description = desc;
   }

   /**
    * For example, General_Failure gives "err9".
    */
   public String getId() {
      return "err" + ID;
   }

   public String getDescription() {
      return this.description;
   }

   public int getBit() {
      return ordinal();
   }
   
   public boolean isReverse(){
      return false;
   }
   public boolean isStraddling() {
      return this == Off_Scale;
   }

   public boolean isWeightIssue() {
      return this == Weigh_Sensor;
   }

   public boolean isClassIssue() {
      return this == Axle_Sensor || this == Loop_Sensor;
   }

   public VehicleStatusRecordEnum[] getAll() {
      return VehicleFailureCode.values();
   }
   
}
