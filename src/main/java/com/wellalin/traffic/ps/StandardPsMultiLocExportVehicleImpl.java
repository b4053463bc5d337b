/*
 * Exports vehicles for several locations by running one single-location export per location id,
 * each created by StandardPsVehicle, and merging their FilterSummary results. With one location or
 * with threading off, the locations run one after another on the caller's thread, share the
 * progress meter and write straight into the caller's output filter. Otherwise each location runs
 * on its own thread in a common ThreadGroup and collects its vehicles into a private list. The
 * calling thread polls until all threads have ended, then either rethrows a recorded error or
 * merges the summaries and replays the collected vehicles into the output filter, in location
 * order.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.FilterSummary;
import com.wellalin.traffic.filters.VehicleFilter;

import java.util.ArrayList;

/**
 * Implementation of the {@link PsVehicle.PsExportVehicle} 
 * to perform all the application logic stuff when 
 * exporting vehicles from multiple locations
 */
public class StandardPsMultiLocExportVehicleImpl implements PsVehicle.PsExportVehicle{

    /**
     * The array order sets the order in which locations are queried and their results merged; an
     * empty array produces an empty FilterSummary on either path, since no location is run.
     */
    private final int [] locids;
    private final StandardPsVehicle standardPsVehicle;
    private final WimnetProgressMeter meter;
    
    /**
     * If this is set to true, the query is split per location
     * and the locations are queried simultaneously in separate threads
     */
    private final boolean useMultiThreading;
    
    
    public StandardPsMultiLocExportVehicleImpl(int[] locids, WimnetProgressMeter meter, StandardPsVehicle standardPsVehicle, boolean useThreading) {
        this.locids = locids;
        this.meter = meter;
        this.standardPsVehicle = standardPsVehicle;
        this.useMultiThreading = useThreading;
    }
    
    
    @Override
    public FilterSummary produceFromLocation(long dateFrom,
                                             long dateTo,
                                             int numAxles,
                                             int numGroups,
                                             int vehClass,
                                             int tag,
                                             boolean getAxles,
                                             int maxnumber,
                                             VehicleFilter outputFilter) throws Exception {
        
        // Passes -1 for all four speed and weight bounds and otherwise forwards the arguments
        // unchanged.
        return produceFromLocation(dateFrom, dateTo, numAxles, numGroups, vehClass,
                        -1, -1, -1, -1,
                        tag, getAxles, maxnumber, outputFilter);
        
    }
    
    
    @Override
    public FilterSummary produceFromLocation(long dateFrom,
                                             long dateTo,
                                             int numAxles,
                                             int numGroups,
                                             int vehClass,
                                             double speedKmhFrom,
                                             double speedKmhTo,
                                             double weightTnFrom,
                                             double weightTnTo,
                                             int tag, 
                                             boolean getAxles, 
                                             int maxnumber, 
                                             VehicleFilter outputFilter) throws Exception {
        
        
        
        // A single location never gets a thread of its own, whatever useMultiThreading says.
        if (locids.length == 1 || !useMultiThreading) {
            
            return singleThreading(dateFrom, dateTo, numAxles, numGroups, vehClass,
                    speedKmhFrom, speedKmhTo, weightTnFrom, weightTnTo,
                    tag, getAxles, maxnumber, outputFilter);
            
        }else {
            
            return multiThreading(dateFrom, dateTo, numAxles, numGroups, vehClass,
                    speedKmhFrom, speedKmhTo, weightTnFrom, weightTnTo,
                    tag, getAxles, maxnumber, outputFilter);
            
        }
        
        
    }
    
    
    
    
    private FilterSummary singleThreading(long dateFrom,
                                             long dateTo,
                                             int numAxles,
                                             int numGroups,
                                             int vehClass,
                                             double speedKmhFrom,
                                             double speedKmhTo,
                                             double weightTnFrom,
                                             double weightTnTo,
                                             int tag, 
                                             boolean getAxles, 
                                             int maxnumber, 
                                             VehicleFilter outputFilter) throws Exception {
        
        
        
        FilterSummary result = new FilterSummary();
        
        for (int i=0;i<locids.length;i++) {

            // Each location gets a fresh implementation, and result.add merges its summary into
            // the running total.
            StandardPsVehicle.StandardPsExportVehicleImpl impl = standardPsVehicle.createStandardPsExportVehicleImpl(locids[i], true);

            // pass progress meter to the implementation
            impl.setProgressMeter(meter);

            FilterSummary summary = impl.produceFromLocation(dateFrom, dateTo, numAxles, numGroups, vehClass, 
                    speedKmhFrom, speedKmhTo, weightTnFrom, weightTnTo, tag, getAxles, maxnumber, outputFilter);

            result.add(summary);
        }
        
        return result;
    }
    
    
    private FilterSummary multiThreading(long dateFrom,
                                             long dateTo,
                                             int numAxles,
                                             int numGroups,
                                             int vehClass,
                                             double speedKmhFrom,
                                             double speedKmhTo,
                                             double weightTnFrom,
                                             double weightTnTo,
                                             int tag, 
                                             boolean getAxles, 
                                             int maxnumber, 
                                             VehicleFilter outputFilter) throws Exception {
        
        
        
        // The group is used only to count the live worker threads in the wait loop below.
        ThreadGroup threadGroup = new ThreadGroup("StandardPsMultiLocExportVehicleImpl from " + locids);
        
        SingleLocExportVehicleRunnable runnables[] = new SingleLocExportVehicleRunnable[locids.length];
            
        for (int i=0;i<locids.length;i++) {
            
            // All parameters are copied into the runnable's fields before start, and Thread.start
            // makes those writes visible to the new thread.
            SingleLocExportVehicleRunnable r = new SingleLocExportVehicleRunnable(locids[i]);
            
            r.dateFrom = dateFrom;
            r.dateTo = dateTo;
            r.numAxles = numAxles;
            r.numGroups = numGroups;
            r.vehClass = vehClass;
            r.speedKmhFrom = speedKmhFrom;
            r.speedKmhTo = speedKmhTo;
            r.weightTnFrom = weightTnFrom;
            r.weightTnTo = weightTnTo;
            r.tag = tag;
            r.getAxles = getAxles;
            r.maxnumber = maxnumber;
                    
            Thread thread = new Thread(threadGroup, r, r.toString());
            
            runnables[i] = r;
            
            thread.start();
            
        }
        
        // Polls every 500 ms until no thread in the group is alive, so the wait lasts at least as
        // long as the slowest location.
        while (threadGroup.activeCount() > 0) {
            
            Thread.sleep(500);
        }
            
        
        FilterSummary result = new FilterSummary();
            
        // Checks the runnables in location order and throws the first recorded error; vehicles
        // from locations before the failing one have already been replayed into outputFilter by
        // then. A Throwable that is not an Exception is wrapped in one.
        for (SingleLocExportVehicleRunnable runnable:runnables) {
            
            if (runnable.error != null) {
                
                if (runnable.error instanceof Exception) {
                    
                    throw (Exception)runnable.error;
                    
                }else {
                    
                    throw new Exception(runnable.error);
                }
            }
            
            // A null summary, as left by a failed or unfinished runnable, is skipped.
            if (runnable.result != null) result.add(runnable.result);
            
            // consume is called only on the calling thread, so the caller's filter is never used
            // by two threads at once.
            for (Vehicle v:runnable.outputFilter.vehicles) {
                
                outputFilter.consume(v);
            }
        }
        
        return result;
        
    }
    
 
    
    /**
     * Buffers each vehicle passed to doFilter and returns false; each runnable owns one, so no
     * list is shared between threads.
     */
    class ListOfVehicles extends VehicleFilter {
        
        private ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
        
        @Override
        protected boolean doFilter(Vehicle v) throws Exception {
            
            vehicles.add(v);
            return false;
        }
    }
    
    
    /**
     * The caller sets the query fields before the thread starts, and the worker thread writes
     * either result or error.
     */
    class SingleLocExportVehicleRunnable implements Runnable {
    
        final int locid;
        
        /**
         * Also serves as the thread name, for example "Query loc 7 from 0".
         */
        public String toString() { 
            
            return "Query loc " + locid + " from " + dateFrom;
            
            
        }
        
        private SingleLocExportVehicleRunnable(int locId) {
            
            this.locid = locId;
        }
        
        long dateFrom;
        long dateTo;
        int numAxles;
        int numGroups;
        int vehClass;
        double speedKmhFrom;
        double speedKmhTo;
        double weightTnFrom;
        double weightTnTo;
        int tag;
        boolean getAxles;
        int maxnumber;
        
        final ListOfVehicles outputFilter = new ListOfVehicles();
        
        FilterSummary result;
        Throwable error;
        
        @Override
        public void run() {
            
            // The implementation is created inside run, so each location's export is built and
            // executed on its own worker thread.
            StandardPsVehicle.StandardPsExportVehicleImpl impl = StandardPsMultiLocExportVehicleImpl.this.standardPsVehicle.createStandardPsExportVehicleImpl(locid, true);
            
            try {
                
                result = impl.produceFromLocation(dateFrom, dateTo, numAxles, numGroups, vehClass, 
                        speedKmhFrom, speedKmhTo, weightTnFrom, weightTnTo, 
                        tag, getAxles, maxnumber, outputFilter);
                
            }catch(Throwable th) {
                
                // Catching Throwable stores any failure, Errors included, for multiThreading to
                // rethrow instead of letting it end the thread unseen.
                this.error = th;
            }
            
        }
    }
    
    
}
