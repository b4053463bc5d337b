package solvedex.traffic.formats.operators;

import java.util.Arrays;
import java.util.Iterator;

import solvedex.traffic.formats.RawTrafficDataPlusFilename;

/**
 * Several loaded traffic data files, handed together to an operator that joins them.
 */
public class MultipleRawTrafficDataLoaderArray implements Iterable<RawTrafficDataPlusFilename> {

	private final RawTrafficDataPlusFilename[] files;

	public MultipleRawTrafficDataLoaderArray(RawTrafficDataPlusFilename[] files) {
		// The array is cloned so later changes to the caller's array do not change this one; the
		// file objects themselves are shared.
		this.files = files.clone();
	}

	@Override
	public Iterator<RawTrafficDataPlusFilename> iterator() {
		// The list is a fixed-size view, so remove() on this iterator throws
		// UnsupportedOperationException.
		return Arrays.asList(files).iterator();
	}
}
