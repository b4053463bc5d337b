package com.wellalin.traffic.ps;

/**
 * A transaction that changes coordinates, committed or rolled back as a whole.
 *
 */
public interface PsCoordinateChangeTransaction
    {
    /**
     * Applies every coordinate change requested since the transaction began.
     */
    void commit() throws Exception;

    /**
     * lat and lon are parallel arrays of equal length.
     */
    void request(double lat[], double lon[]) throws Exception;

    void rollback() throws Exception;
    
    }
