package com.wellalin.traffic.ps;

import com.wellalin.traffic.common.CoreDataTypeEnum;
import com.wellalin.traffic.common.TruthInDataIssue;

import java.util.List;

/**
 * Persister for each parent data issue
 */
public interface PsTruthInData extends PsInitializable {

    /**
     * Callback used by the listing methods to stream issues one at a time.
     */
    public interface TIDReceiver {

        /**
         * Return false to stop receiving
         */
        public boolean receive(TruthInDataIssue issue);
    }

    /**
     * Adds an issue and returns its unique id
     */
    public long add(TruthInDataIssue issue) throws Exception;

    /**
     * Returns true if the ref was deleted
     */
    public boolean remove(long id) throws Exception;

    /**
     * Removes a refID and all its child audits
     */
    public boolean removeByRecordId(CoreDataTypeEnum type, String refId) throws Exception;

    /**
     * Updates last change date, description and audit records.
     * Nb. audits with a null id will be added, with a non-null ID they will be updated.
     */
    public void update(TruthInDataIssue audit) throws Exception;

    /**
     * Passes every issue to the receiver until it returns false.
     */
    public void listAll(TIDReceiver receiver) throws Exception;

    /**
     * Same as listAll, limited to one data type.
     */
    public void listByType(CoreDataTypeEnum type, TIDReceiver receiver) throws Exception;

    /**
     * Returns the issues attached to one record of the given type.
     */
    public List<TruthInDataIssue> listByRecordId(CoreDataTypeEnum type, String refId) throws Exception;

    /**
     * Updates the record ID for all issues of the given data type.
     */
    public void updateRecordId(CoreDataTypeEnum type, String originalId, String newId) throws Exception;
}
