package com.wellalin.traffic.dao;

import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoder;

/**
 * Reads a day data file (intermediate data), of the kind the subclass opens, and sends its
 * objects on in the order of the file.
 */
public abstract class BasicIMDProducer extends TrafficFileDecoder {

	/**
	 * @return the file of the name, opened to read
	 */
	protected abstract DayDBFile createReader(String fileName) throws Exception;

	@Override
	public void doProduce(String infile) throws Exception {
		DayDBFile reader = createReader(infile);
		try {
			while (!reader.EOF()) {
				WimnetObject obj = reader.read();
				// Tallies go through eatTally so a subclass can change them. All other objects are
				// sent on by the file itself.
				if (obj instanceof WimnetTally)
					eatTally((WimnetTally) obj);
				else
					reader.sendToConsumer(obj, this);
			}
		} finally {
			// The file is closed even when reading or a consumer fails.
			reader.close();
		}
	}

	/**
	 * Takes each tally read from the file; by default it is sent on as it is. A subclass may
	 * change the tally (its location, for example) and forward it itself.
	 */
	protected void eatTally(WimnetTally tally) throws Exception {
		// An override that does not call consume drops the tally.
		consume(tally);
	}
}
