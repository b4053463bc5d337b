package solvedex.formats.io;

import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Receives traffic data record by record, as a decoder reads it or a producer makes it: first the
 * header, then the tallies, vehicles and monitoring events, then close. A receiver returns false
 * from a method to ask for no more records.
 */
public interface RawTrafficDataFileDecoderCallback {

	/**
	 * @return false to receive no records
	 */
	public boolean onHeader(RawTrafficDataHeader header) throws Exception;

	/**
	 * @return the header received
	 */
	public RawTrafficDataHeader getHeader();

	/**
	 * Each add returns false to ask for no more records.
	 */
	public boolean addTally(VehicleTallyRec tly) throws Exception;

	public boolean addObservation(VehicleRec obs) throws Exception;

	public boolean addMonitoringEvent(MonitoringEventRec evt) throws Exception;

	/**
	 * Called once after the last record.
	 */
	public void close() throws Exception;
}
