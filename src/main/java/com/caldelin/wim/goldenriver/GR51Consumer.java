/*
 * Writes vehicles and tallies as GR51 text. The first item of either kind prints the header, built
 * from the logging position's speed, the year of that item's time and the site client ID. Tallies
 * are formatted straight away, while vehicles go to a GR51Emulator. Closing closes the emulator,
 * then reprints the header lines after BEGIN and adds the END line.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class GR51Consumer extends VehicleConsumer {
	private GR51FormatWriter format;
	private GR51Emulator emulator;
	private GR51HeaderRec header;
	private String[] headers;
	private String ending;
	
	public GR51Consumer() {
		super(4, false);
	}

	@Override
	protected void beforeOpen() throws Exception {
		this.format = new GR51FormatWriter(true);
		this.emulator = new GR51Emulator();
		// Created before output opens, because every vehicle is forwarded to it.
		this.emulator.init(this, 0, false);
	}

	@Override
	protected void beforeClose() throws Exception {
		this.emulator.close();
		// Starts at 1 so the BEGIN line is not repeated; if no record arrived, headers is null
		// and nothing is written.
		if (headers == null)
			return;
		for (int i = 1; i < headers.length; i++) 
			super.println(headers[i]);
		super.println(ending);
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		// Runs before forwarding so the header precedes any counts.
		this.checkAndPrintHeader(vehicle.getTime());
		this.emulator.receive(vehicle);
		return true;
	}

	@Override
	public boolean doFilter(WimnetTally tly) {
		this.checkAndPrintHeader(tly.getTime());
		this.writeTally(GR51TallyRecord.read(tly));
		return true;
	}

	private void writeTally(GR51TallyRecord t) {
		String[] lines = this.format.formatTally(t);
		for (int i = 0; i < lines.length; i++) {
			super.println(lines[i]);
		}
	}
	
	private void checkAndPrintHeader(long firstDate) {
		// headers doubles as the printed-once flag; it also fixes year and site for the whole
		// output from the first item.
		if (this.headers == null) {
			this.header = this.newHeader(firstDate);
			this.headers = this.format.formatHeader(this.header);
			this.ending = GR51FormatWriter.formatEnding(this.header);
			for (int i = 0; i < this.headers.length; i++) {
				super.println(this.headers[i]);
			}
		}		
	}
	
	private GR51HeaderRec newHeader(long firstDate) {
		double speed = super.getSite().getLoggingPositions().getPositionById(getLocId()).getSpeed();
		GregorianCalendar gc = TimeUtils.newCalendar(firstDate);
		int year = gc.get(Calendar.YEAR);
		String siteid = super.getSite().getClientID();
		GR51HeaderRec result = new GR51HeaderRec(speed, year, siteid);
		return result;
	}

	/**
	 * Base version reports length 0; subclasses return a fixed value.
	 */
	public double kludgeLength(Vehicle veh) {
		return 0;
	}

}
