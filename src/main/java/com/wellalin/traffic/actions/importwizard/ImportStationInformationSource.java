package com.wellalin.traffic.actions.importwizard;

/**
 * Each constant's comment gives the rule for the original Station ID.
 */
public enum ImportStationInformationSource {
   createnew,           // can't be used if Station ID is already in database
   usestation,          // original Station ID must match
   usestationcoords,    // original Station ID need not match, use its coord and any reference to other stations
   usestationrefs       // just use the refs to other stations
}
