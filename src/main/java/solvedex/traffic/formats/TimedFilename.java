package solvedex.traffic.formats;

/**
 * A file name that carries the time its data starts.
 */
public interface TimedFilename extends TimedObject {

	/**
	 * @return the start date, e.g. "2012-03-01"; null when the name carries no date
	 */
	String toISODate();
}
