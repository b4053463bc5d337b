package solvedex.traffic.formats;

import sytator.domod.TimedInterface;

/**
 * Anything placed in time: a vehicle, a tally, a file. The time is a local wall-clock time held
 * as UTC milliseconds (see {@link RawFmtUtils}).
 */
public interface TimedObject extends TimedInterface {

	/**
	 * The time follows the wall-clock rule given above.
	 */
	@Override
	long getTime();
}
