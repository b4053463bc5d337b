package solvedex.traffic.formats;

/**
 * The speed bins the tallies count by (the TS header record). Bin 0 runs from 0 to the first bin
 * step; each following bin is one regular step wide, so bin i (from 1) runs from
 * {@code first + (i-1) * other} to {@code first + i * other}. The last bin is open ended.
 */
public class ClassifiedSpeedDef {

	private String name;
	/** the number of bins; 0 when speeds are not binned */
	public int numberOfBins;
	private double firstBinStepKph;
	private double otherBinStepKph;

	/**
	 * @param otherBinStepKph the width of the regular bins
	 * @param firstBinStepKph the upper end of bin 0, where the regular bins start
	 */
	public void setFrom(String name, int numberOfBins, double otherBinStepKph, double firstBinStepKph) {
		this.name = name;
		this.numberOfBins = numberOfBins;
		this.otherBinStepKph = otherBinStepKph;
		this.firstBinStepKph = firstBinStepKph;
	}

	public String getName() {
		return name;
	}

	public double getFirstBinStepKph() {
		return firstBinStepKph;
	}

	public double getOtherBinStepKph() {
		return otherBinStepKph;
	}

	/** @return the upper end of the bin in km/h */
	public double getBinUpper(int bin) {
		// e.g. a first step of 10 and a regular step of 5 give 10 for bin 0 and 25 for bin 3.
		return firstBinStepKph + bin * otherBinStepKph;
	}

	/** @return the index of the last bin */
	public int getMaximumBin() {
		// This is -1 when speeds are not binned.
		return numberOfBins - 1;
	}

	/** @return how many speed counts a tally holds: the bins, or 1 (the total) when not binned */
	public int getNumberOfBinsInRecord() {
		// An unbinned tally still holds one count, the total, so this is at least 1 while
		// numberOfBins may be 0.
		return (numberOfBins > 0) ? numberOfBins : 1;
	}

	public boolean isRecording() {
		return numberOfBins > 0;
	}
}
