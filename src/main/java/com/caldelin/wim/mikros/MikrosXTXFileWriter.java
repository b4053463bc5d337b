/*
 * Emits a fixed XTX-style header as text lines through println before the consumer opens. After
 * that it accepts every vehicle, exception and tally it is given without writing anything for
 * them. The header lines are constant except the H3 line, which appends the lane count of the site
 * from getSite(). The printHeader flag, true by default, decides in beforeOpen whether the header
 * is written, so setPrintHeader must be called before opening.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

/**
 * Writes Mikros XTX data. At the moment only a fixed example header is written.
 */
public class MikrosXTXFileWriter extends VehicleConsumer {

	public MikrosXTXFileWriter() {
		super(1, false);
	}

	/**
	 * Read only in beforeOpen, so changing it after open does not affect output already written.
	 */
	private boolean printHeader = true;
	
	private void printHeader() {
		TrafficMonitoringStation spn = getSite();
		println("V0 105 000 XTX Data Format Version 1.05");
		println("H1 203                                00 0");
		println("H2 031227 102858 040103 100000 031218 141700 031227 102858 040103 094500");
		println("H6 20031227 102858 20040103 100000 20031218 141700 20031227 102858 20040103 094500");
		// Needs getSite() to be non-null whenever the header is printed, or this line throws.
		println("H3 Log Program : 1.5  Lanes : " + spn.size());
		println("H4 01 04 RAKTEL/F   9F000108AO MIK0000    TELCON 6.03C         TELCOM 6.11A");
		println("L0 04 04 X M");
		println("L1 01 0 1 00 2 1 1 1 1 1 0300 0100 01");
		println("L1 02 0 2 00 2 1 1 1 1 1 0300 0100 02");
		println("L1 03 0 3 00 2 1 1 1 1 1 0300 0100 03");
		println("L1 04 0 4 00 2 1 1 1 1 1 0300 0100 04");
		println("13 M 2 05 14 1 15 300 00000");
		println("90 15 15 05 14");
		println("91 15 15 M 10 060 070 080 090 100 110 120 130 140");
		println("H9");
		println("C4 0 031227 102858 2 00020");
	}
	
	@Override
	public void beforeOpen() throws Exception {
		if (printHeader)
			printHeader();
	}
	
	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		return true;
	}

	@Override
	public boolean doFilter(Throwable exception) throws Exception {
		return true;
	}

	@Override
	public boolean doFilter(WimnetTally someobject) throws Exception {
		return true;
	}

	@Override
	protected void beforeClose() {
	}

	private String toString(Vehicle vehicle) {
		StringBuffer result = new StringBuffer();
		result.append(10);			
		return result.toString();
	}

	protected void setPrintHeader(boolean value) {
		printHeader = value;
	}
}
