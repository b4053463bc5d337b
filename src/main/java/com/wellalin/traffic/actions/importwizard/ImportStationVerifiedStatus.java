package com.wellalin.traffic.actions.importwizard;

/**
 * Enumerates the level to which verification reached.
 */
public enum ImportStationVerifiedStatus {
   /**
    * Constant names are case-sensitive when used with Enum.valueOf.
    */
   unverified, invalid, valid
}
