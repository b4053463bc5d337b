/*
 * Accepts phase lines but reads nothing from their data text, so only the base class fields are
 * set.
 */
package com.caldelin.wim.scats;

/**
 * ignored
 *
 */
class PhaseRecord extends ScatsPcIntgrfRecord {

    public PhaseRecord() {
        super();
    }

    protected void setupFromData(String otherData) throws Exception {
    }
}
