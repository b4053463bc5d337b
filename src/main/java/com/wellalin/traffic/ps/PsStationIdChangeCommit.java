package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.ApplicationFeatureManager;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.CoreDataTypeEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;

/**
 * Factory to update a STATIONS field in related tables.
 * This version collects and compensates the tables WHICH are found to have changed.
 * 
 */
public class PsStationIdChangeCommit implements PsPrimaryKeyChangeTransaction {
    /**
     * Flags set after each successful step of commit; rollback uses them to undo only the steps
     * that completed.
     */
    private ChangedWhat                     changed = new ChangedWhat();
    /**
     * True once the temporary placeholder station has been added, so rollback knows it must delete
     * it.
     */
    private boolean                         added_dummy = false;
    private int                             currentSiteId;
    private TrafficMonitoringStation        dummy;
    private String                          oldStationId;
    private String                          newStationId;
    private User                        user;
    private PsFactory                       ps;
    private ApplicationFeatureManager       afm;
    /**
     * Id of the temporary placeholder station that holds publication and survey references while
     * the real station id changes.
     */
    private String                          dummyStationId;
    /**
     * Station id the publication references currently point to after commit steps.
     */
    private String                          pubsStationId;
    /**
     * Station id the survey references currently point to after commit steps.
     */
    private String                          surveysStationId;
    /**
     * When false, the STATIONS record itself is left unchanged and only the related tables are
     * renamed.
     */
    private boolean                         updateSITES;
    
    class ChangedWhat {

        /**
         * True when the QE_QUEST_ANSWERS.STATION_ID field was updated
         */
        public boolean qc = false;
        /**
         * True when the QE_QUESTPROP_TALLYIMG.STATION_ID field was updated
         */
        public boolean tallyimages = false;
        /**
         * True when the LM_TRUTHINDATA.RECORD_ID field was updated to be equal
         * to the STATIONS.STATION_ID field
         */
        public boolean tid = false;
        /**
         * True when the SITE_FILES.TYPE_ID field was updated
         */
        public boolean files = false;
        /**
         * True when PubOp.DMID was updated
         */
        public boolean pubs = false;
        /**
         * True when SURVEY.DMID was updated
         */
        public boolean surveys = false;
        /**
         * True when the STATIONS table was updated
         */
        public boolean stationid = false;
    }


    /**
     * Link up to Commit cleanup class.
     * @param ps controls various auxiliary Commits
     * @param currentSiteId the 'physical' record to associate the relationship with
     */
    public PsStationIdChangeCommit(User user, PsFactory ps, ApplicationFeatureManager features, boolean updateSITES, int currentSiteId, long dummyStationId) {
        this.user = user;
        this.ps = ps;
        this.updateSITES = updateSITES;
        this.afm = features;
        this.currentSiteId = currentSiteId;
        // The numeric placeholder id is stored as text because station ids are compared as
        // strings.
        this.dummyStationId = Long.toString(dummyStationId);
    }

    @Override
    public String toString() {
        return "PsStationIdChangeCommit " + currentSiteId;
    }
    
    /**
     * Throws an exception if another station already has that name.
     * @param oldId to be removed
     * @param newId to be added
     * @throws Exception 
     */
    @Override
    public void request(Object oldId, Object newId) throws Exception {
        // Ids are stored before the existence check so that commit and rollback can use them
        // whatever the check outcome.
        oldStationId = oldId.toString();
        newStationId = newId.toString();
        TrafficMonitoringStation inTheWayStation = null;
        try {
            // A failed lookup returns without error, so the request goes ahead without the
            // duplicate check.
            inTheWayStation = ps.getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, newId, false);
        } catch (Exception ex) {
            return;
        }
        if (inTheWayStation != null) {
            // Another station already uses newId; this throws and stops the request before
            // anything is changed.
            ThrowWimnetException.siteExists(inTheWayStation);
        }
    }

    /**
     * If requested, change code in the STATION column, along with the LM_TRUTHINDATA[RECORD_ID]
     * object to match. Commit CHANGED entries to quality and tally image.
     * @throws Exception subscriptions used by the updates
     */
    @Override
    public void commit() throws Exception {
        // Placeholder station is created archived and labelled for deletion, so it can hold
        // references while station ids are being swapped.
        dummy = new TrafficMonitoringStation(0);
        dummy.setClientID(dummyStationId);
        dummy.setArchiveDate(System.currentTimeMillis());
        dummy.setRoad("INTERNAL RECORD ONLY");
        dummy.setDescription("DELETE ME");
        int siteId = ps.getPsSite().addStation(user, dummy);
        // The placeholder gets the id assigned by addStation so that it can be deleted later.
        dummy.setId(siteId);
        added_dummy = true;
        
        // Publications and surveys are moved to the placeholder id first, so they point to an
        // existing station while the old station id is renamed.
        ps.getPsPublications().updateStationId(user, oldStationId, dummyStationId);
        pubsStationId = dummyStationId;
        changed.pubs = true;
        ps.getPsSurveySchedule().updateStationId(user, oldStationId, dummyStationId);
        surveysStationId = dummyStationId;
        changed.surveys = true;

        // Renames the STATIONS record only when requested; the publication and survey references
        // are moved to the new id either way.
        if (updateSITES) {
            ps.getPsSite().modifyStationId(user, oldStationId, newStationId);
            changed.stationid = true;
        }
        // Once the new id exists, references move from the placeholder to the new id. The recorded
        // ids follow them, so rollback moves them from where they currently are.
        ps.getPsPublications().updateStationId(user, dummyStationId, newStationId);
        pubsStationId = newStationId;
        ps.getPsSurveySchedule().updateStationId(user, dummyStationId, newStationId);
        surveysStationId = newStationId;
        // After this point added_dummy stays true, so a later rollback deletes the placeholder a
        // second time.
        ps.getPsSite().deleteStation(user, dummy);

        // Tables without foreign keys to STATIONS can be updated directly, without a placeholder.
        updateDataWithNoForeignKeyConstraints();
    }
    
    /**
     * Update data that has NO foreign key constraints
     * @throws Exception 
     */
    private void updateDataWithNoForeignKeyConstraints() throws Exception {
        // Each flag is set only after its update returns, so rollback reverses only the completed
        // updates.
        ps.getPsFileControl().updateStationId(user, oldStationId, newStationId);
        changed.files = true;
        ps.getPsQuality().updateStationId(user, oldStationId, newStationId);
        changed.qc = true;
        ps.getPsVehicleImages().changeStationId(user, oldStationId, newStationId);
        changed.tallyimages = true;
        ps.getPsTruthInData().updateRecordId(CoreDataTypeEnum.Station, oldStationId, newStationId);
        changed.tid = true;
        // Feature updates are not tracked by a flag and are not reversed by rollback.
        afm.updateStationId(user, oldStationId, newStationId);
    }
    
    /**
     * Try to rollback **all ** changes made, but throw any exceptions so they know what they did,
     * though they may not know what was rolled back
     * @throws Exception 
     */
    @Override
    public void rollback() throws Exception {
        // Rolling back begins in reverse
        try {
            // Updates without foreign keys are undone first, in the reverse of commit order.
            if (changed.tid) {
                ps.getPsTruthInData().updateRecordId(CoreDataTypeEnum.Station, newStationId, oldStationId);
            }
            if (changed.tallyimages) {
                ps.getPsVehicleImages().changeStationId(user, newStationId, oldStationId);
            }
            if (changed.qc) {
                ps.getPsQuality().updateStationId(user, newStationId, oldStationId);
            }
            if (changed.files) {
                ps.getPsFileControl().updateStationId(user, newStationId, oldStationId);
            }
        } finally {
            // The finally block runs even if the undo steps above throw, so the keyed tables and
            // placeholder are still restored. Their exceptions still reach the caller.
            if (changed.stationid) {
                ps.getPsSite().modifyStationId(user, newStationId, oldStationId);
            }
            if (changed.surveys) {
                // Survey and publication rows are moved back to the old id from the id that
                // commit last put them on.
                ps.getPsSurveySchedule().updateStationId(user, surveysStationId, oldStationId);
            }
            if (changed.pubs) {
                ps.getPsPublications().updateStationId(user, pubsStationId, oldStationId);
            }
            // Removes the placeholder station last, once no restored references point to it.
            if (added_dummy) {
                ps.getPsSite().deleteStation(user, dummy);
            }
        }
    }
}
