package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Calendar;
import java.util.Properties;

/**
 * Emulates a file of  tally records. Allows
 *  tallies to be computed from the Wimnet vehicle records.
 */
public abstract class TallyEmulator {
	/**
	 * The source filter also supplies site, location and properties.
	 */
	private  VehicleFilter heWhoHasVehicles;
	private  VehicleFilter consumer;
	protected int[] indexFromLocId;
	private int[] numVehs;
	private PeriodicMarker marker;

	public TallyEmulator(){
        marker = new PeriodicMarker();
	}

	/**
	 * Creates a tally emulator with the specified PeriodicMarker
	 * 
	 * @param days
	 * @param hours
	 * @param minutes
	 */
	public TallyEmulator(int days, int hours, int minutes) {
		marker = new PeriodicMarker(days, hours, minutes, false, 0);
	}

	/**
	 * Iniialises this emulator.
	 *
	 * @param whoHasVehicles is the filter that data is being received from
	 * @param fillHours is a number of hours (e.g. 3) over which to fill tallies
	 * @param isMultiLocation
	 * @throws Exception
	 */
	public void init(VehicleFilter whoHasVehicles, int fillHours, boolean isMultiLocation)throws Exception{
		this.heWhoHasVehicles = whoHasVehicles;
		// With fillHours positive, gaps shorter than that many hours get filler tallies; zero or
		// less sends tallies straight to the source.
		if (fillHours > 0){
			this.consumer= new TallyFiller(TimeUtils.MSEC_IN_HOUR * fillHours, this);
			consumer.join(whoHasVehicles);
		} else {
			consumer = whoHasVehicles;
		}
		if (isMultiLocation){
			indexFromLocId = new int[getSite().getMonitoredPositions().size()];
			for (int i=0;i< indexFromLocId.length;i++){
				indexFromLocId[i] =getSite().getMonitoredPositions().getPosition(i).getId();
			}
		} else {
			// Single location mode uses only the source's own location.
			indexFromLocId = new int[]{this.getLocId()};
		}
		numVehs = new int[indexFromLocId.length];
		doInit();
	}

	public int getIndexFromLocId(int locid) throws Exception {
		for (int i = 0; i < indexFromLocId.length; i++) {
			if (indexFromLocId[i] == locid) {
				return i;
			}
		}
		// A vehicle from an unlisted location aborts processing.
		throw new Exception("Location not found: "+locid);
	}

    protected void setPeriodicMarker(PeriodicMarker aMarker){
        this.marker = aMarker;
    }

	/**
	 * Sends the tallies of the current period.
	 * @throws Exception
	 */
	public final void close() throws Exception {
		// The last period has no vehicle to close it, so the marker is pushed on to make
		// previous() the last period start.
		marker.increment(1); // moves the marker past the current period
		send();
	}

	public abstract String getClassifierClass();
	
	protected int getLocId(){
		return heWhoHasVehicles.getLocId();
	}
	
	protected Properties getProcessProperties(){
		return heWhoHasVehicles.getProcessProperties();
	}
	
	protected TrafficMonitoringStation getSite(){
		return this.heWhoHasVehicles.getSite();
	}

	/**
	 * @return an array containing all the loc-ids managed by this emulator.
	 */
	public int[] getLocIds() {
		return indexFromLocId;
	}

	
	/**
	 * Accumulates the vehicle statistcs up to the tally period and then 
	 *  creates a WimnetTally with them.
	 * @param vehicle
	 * @throws Exception
	 */
	public final void receive(Vehicle vehicle) throws Exception {
		int index = this.getIndexFromLocId(vehicle.getLocId());
		// The first vehicle only starts the marker; nothing is sent.
		if (!marker.hasStarted()) {
			marker.assess(vehicle.getTime());
			numVehs[index]++;	
			doReceive(vehicle);
		} else {

			// determine whether the period covered by the tally has elapsed
			// and set current stepperEnd to the new value
			if (!marker.assess(vehicle.getTime())) {
				numVehs[index]++;	
				doReceive(vehicle);
			} else {
			
				// The elapsed period is sent before this vehicle is counted, so it falls into the
				// new period.
				send();
				
				// now add in the vehicle that we were looking after
				numVehs[index]++;	
				doReceive(vehicle);
			}		
		}
	}

	/**
	 * Overriden to implement a specific initialisation logic for this emulator
	 * @throws Exception
	 */
	protected abstract void doInit() throws Exception;
	/**
	 * Overriden to implement a specific process for handling each vehicle record
	 * @param vehicle is a single vehicle
	 * @throws Exception
	 */
	protected abstract void doReceive(Vehicle vehicle) throws Exception;
	/**
	 * Overriden to implement a specific process for obtaining a tally from a vehicle record
	 * @param tally
	 * @throws Exception
	 */
	protected abstract void populate(WimnetTally tally) throws Exception ;

	/**
	 * Sends a tally for each location and resets the vehicle counts.
	 */
	private void send() throws Exception {
		for (int i = 0; i < indexFromLocId.length; i++) {

			WimnetTally tally = new WimnetTally();
			tally.setTime(marker.previous());
			tally.setVehCount(numVehs[i]);
			tally.setLocId(indexFromLocId[i]);
            
            Calendar cal = TimeUtils.newCalendar(marker.previous());
            int currentMinutes = cal.get(Calendar.MINUTE);
            // Gives which sub-period of the hour the tally starts in, e.g. minute 30 with
            // 15-minute periods is period 3.
            int numPeriods = (int)Math.floor(currentMinutes/marker.minutes);
            // Hourly tallies are not marked as sub-periods.
            if  (marker.minutes!=60)
            {
                tally.setSubperiod(numPeriods+1, marker.minutes);
            }
            
 			populate(tally);

			// No tally is sent while the marker has no previous period.
			if (marker.previous() != Long.MIN_VALUE) {
				consumer.consume(tally);
			}
			// Counts reset even when nothing was sent.
			numVehs[i] = 0;
		}
	}

	/**
	 * @param tally
	 * @throws Exception
	 */
	protected void consumeFiller(WimnetTally tally) throws Exception {
			// Filler tallies go to the source, not through the filler, so they are not filled
			// again.
			populate(tally);

			if (marker.previous() != Long.MIN_VALUE) {
				heWhoHasVehicles.consume(tally);
			}
		}	

}
