/*
 * Base for single-record exports that holds a vehicle predicate and a tally predicate, both set
 * together through setFilters, for subclasses to apply.
 */
package com.wellalin.traffic.common;

import solvedex.gcf.export.SolveDexExportFactory;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

import java.util.function.Predicate;

/**
 * Base for single record exports, holding the vehicle and tally filters.
 *
 */
public abstract class GCExportSingleImpl implements SolveDexExportFactory.SolveDexExportSingle{
    

    /**
     * Both predicates stay null until setFilters is called.
     */
    protected Predicate<VehicleRec> vehicleFilter;
    protected Predicate<VehicleTallyRec> tallyFilter;


    public final void setFilters( Predicate<VehicleRec> vehicleFilter, Predicate<VehicleTallyRec> tallyFilter ){
        this.vehicleFilter = vehicleFilter;
        this.tallyFilter = tallyFilter;
    }

    
    
    
    
}
