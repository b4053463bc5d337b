package com.wellalin.traffic.dao;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetComment;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

/**
 * Writes the objects it consumes to a day data file (intermediate data), of the kind the
 * subclass creates for the address, and passes them on.
 */
public abstract class BasicIMDConsumer extends VehicleConsumer {

	private DayDBFile writer;

	/**
	 * @param mode which objects the consumer takes, e.g. {@link VehicleConsumer#MODE_VBV_ONLY}
	 */
	protected BasicIMDConsumer(int mode) {
		super(mode, true);
	}

	/**
	 * @return a new, empty file of the name to write to
	 */
	protected abstract DayDBFile createWriter(String fileName) throws Exception;

	@Override
	protected void beforeOpen() throws Exception {
		// Each open creates a new file; until then writer is null.
		writer = createWriter(getFileAddress());
	}

	@Override
	protected void beforeClose() throws Exception {
		if (writer != null) {
			writer.close();
			// Cleared so that a second close does nothing.
			writer = null;
		}
	}

	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception {
		if (mayConsumeVehicles()) {
			// Every vehicle is passed on, whether it was written or not.
			writer.write(vehicle);
		}
		return true;
	}

	@Override
	protected boolean doFilter(WimnetTally tally) throws Exception {
		if (mayConsumeTallies()) {
			writer.write(tally);
		}
		return true;
	}

	@Override
	protected boolean doFilter(WimnetComment comment) throws Exception {
		// The mode is not checked for comments; they are written whenever the file can hold them.
		if (writer.canWrite(comment)) {
			writer.write(comment);
		}
		return true;
	}
}
