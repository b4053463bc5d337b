package solvedex.traffic.formats;

/**
 * Something observed at one moment on a channel, such as a vehicle passing.
 */
public abstract class ObservationRec extends RawTrafficDataTrafficElement {
}
