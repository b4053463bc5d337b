/*
 * Exposes doProduce, which takes a file name and returns without reading it.
 */
package com.caldelin.wim.scats;

public class StrategicMonitorTextReader {
	public void doProduce(String fileName) throws Exception {
	}
}
