package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Properties;

/**
 * Emulates a file of  tally records across multiple fixed measurement points.
 * 
 * Allows tallies to be computed from the
 * Wimnet vehicle records.
 */
public abstract class TallyEmulatorMulti {
	private VehicleFilter consumer;
	private int[] indexFromLocId;
	private int[] numVehs;
	private PeriodicMarker marker;

	public TallyEmulatorMulti() {
		marker = new PeriodicMarker();
	}

	/**
	 * Initialises this emulator with the locations monitored by the site.
	 * 
	 * @throws Exception
	 */
	public void init(VehicleFilter whoHasVehicles) throws Exception {
		consumer = whoHasVehicles;

		// Every monitored position is tallied; vehicles from others throw.
		indexFromLocId = new int[getSite().getMonitoredPositions().size()];
		for (int i = 0; i < indexFromLocId.length; i++) {
			indexFromLocId[i] = getSite().getMonitoredPositions().getPosition(i)
					.getId();
		}
		numVehs = new int[indexFromLocId.length];
		doInit();
	}

	protected int getIndexFromLocId(int locid) throws Exception {
		for (int i = 0; i < indexFromLocId.length; i++) {
			if (indexFromLocId[i] == locid) {
				return i;
			}
		}
		throw new Exception("Location not found: " + locid);
	}

	protected int getNumberOfLanes() {
		return indexFromLocId.length;
	}

	protected void setPeriodicMarker(PeriodicMarker aMarker) {
		this.marker = aMarker;
	}

	/**
	 * Sends the tallies of the current period.
	 * 
	 * @throws Exception
	 */
	public final void close() throws Exception {
		// The last period has no vehicle to close it, so the marker is pushed on before sending.
		marker.increment(1); // moves the marker past the current period
		send();
	}

	public abstract String getClassifierClass();

	protected Properties getProcessProperties() {
		return consumer.getProcessProperties();
	}

	protected TrafficMonitoringStation getSite() {
		return consumer.getSite();
	}

	/**
	 * Accumulates the vehicle statistcs up to the tally period and then creates
	 * a WimnetTally with them.
	 * 
	 * @param vehicle
	 * @throws Exception
	 */
	public final void receive(Vehicle vehicle) throws Exception {
		int index = getIndexFromLocId(vehicle.getLocId());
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

				// send last tally
				send();

				// now add in the vehicle that we were looking after
				numVehs[index]++;
				doReceive(vehicle);
			}
		}
	}

	/**
	 * Overriden to implement a specific initialisation logic for this emulator
	 * 
	 * @throws Exception
	 */
	protected abstract void doInit() throws Exception;

	/**
	 * Overriden to implement a specific process for handling each vehicle
	 * record
	 * 
	 * @param vehicle
	 *            is a single vehicle
	 * @throws Exception
	 */
	protected abstract void doReceive(Vehicle vehicle) throws Exception;

	/**
	 * Overriden to implement a specific process for obtaining a tally from a
	 * vehicle record
	 * 
	 * @param tally
	 * @throws Exception
	 */
	protected abstract void populate(WimnetTally tally) throws Exception;

	/**
	 * Sends a tally for each location and resets the vehicle counts.
	 */
	private void send() throws Exception {
		// One tally per location each period, including locations with no vehicles.
		for (int i = 0; i < indexFromLocId.length; i++) {

			WimnetTally tally = new WimnetTally();
			tally.setTime(marker.previous());
			tally.setVehCount(numVehs[i]);
			tally.setLocId(indexFromLocId[i]);
			populate(tally);

			// No tally is sent while the marker has no previous period.
			if (marker.previous() != Long.MIN_VALUE) {
				consumer.consume(tally);
			}
			numVehs[i] = 0;
		}
	}
}
