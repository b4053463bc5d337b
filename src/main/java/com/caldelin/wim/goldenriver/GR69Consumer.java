/*
 * A VehicleConsumer that writes GR69 text through GR69Writer. On open it resolves the logging
 * position's speed limit, site and channel, and prints three header lines. After that it passes
 * each vehicle to a GR69Emulator and writes each received tally as two lines. On close it closes
 * the emulator before printing the footer lines.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

public class GR69Consumer extends VehicleConsumer {

	private GR69Writer writer;

	public GR69Consumer() {
		super(4,false);
	}

	
	private GR69Emulator emulator = new GR69Emulator();
	private String sitename;
	private int speedLimit;
	private int lane;

	@Override
	protected void beforeOpen() throws Exception {
		writer = new GR69Writer();
		
		// The emulator is given this consumer, so it must be set up before any vehicle reaches
		// doFilter.
		emulator.init(this,2400, false);
		
		LoggingPosition lp = null;
		// The web service lookup is tried first, and any exception falls back to the site's own
		// position list.
		try {
			lp = WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPosition(getLocId());
		} catch (Exception ex) {
			lp = super.getSite().getPositionById(getLocId());
		}
		
		// The speed is truncated to an int before it reaches the header and footer.
		speedLimit = (int)lp.getSpeed();
		sitename = lp.getClientID();
		lane = lp.getChannel();

		String[] header = writer.formatHeader(sitename, speedLimit);
		println(header[0]);
		println(header[1]);
		println(header[2]);

	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		emulator.receive(vehicle);
		return true;
	}
	
	@Override
	public boolean doFilter(WimnetTally tally) {
		// Each tally is converted to a GR69TallyRecord and written at once as its two formatted
		// lines.
		writeTally(GR69TallyRecord.convert(tally));
		return true;
	}
	
	
	private void writeTally(GR69TallyRecord tally) {
		String[] tallyRec = writer.formatTally(tally);
		println(tallyRec[0]);
		println(tallyRec[1]);
	}

	@Override
	protected void beforeClose() throws Exception {
		emulator.close();			// will write out, the outstanding tally.
		
		String[] footer = writer.formatFooter(sitename, speedLimit);
		println(footer[0]);
		println(footer[1]);
		print(footer[2]);
		
	}
	
}
