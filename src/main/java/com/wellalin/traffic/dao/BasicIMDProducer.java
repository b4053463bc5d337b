package com.wellalin.traffic.dao;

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
				reader.sendToConsumer(reader.read(), this);
			}
		} finally {
			reader.close();
		}
	}
}
