package solvedex.traffic.formats;

/**
 * The length bins the tallies count by (the TL header record), given by their upper ends in
 * meters. Bin 0 holds vehicles of unknown length, bin i (from 1) those up to upper end i-1.
 */
public class ClassifiedLengthDef {

	private String name;
	private double[] upperMeters = new double[0];

	/** @param upperMeters the upper end of each bin in meters, shortest first */
	public void setFrom(String name, double[] upperMeters) {
		this.name = name;
		// Cloned so that later changes to the caller's array do not move the bins.
		this.upperMeters = upperMeters.clone();
	}

	public String getName() {
		return name;
	}

	/** @return the upper ends in meters */
	public double[] getBinUppers() {
		return upperMeters.clone();
	}

	/** @return the number of counts a tally holds: the bins plus the unknown bin 0, or 0 */
	public int getNumberOfBins() {
		// e.g. upper ends {5.5, 12} give 3 counts: unknown, up to 5.5 and up to 12. No bins gives
		// 0, not 1.
		return (upperMeters.length > 0) ? upperMeters.length + 1 : 0;
	}

	public boolean isRecording() {
		return upperMeters.length > 0;
	}
}
