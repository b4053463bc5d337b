/*
 * DCD writer that interleaves tallies fetched from the web service with vehicles in time order.
 * beforeOpen prints the header for midnight of the start date and loads tallies between the
 * datefrom and dateto process properties. doFilter first writes every pending tally whose time
 * plus one hour is earlier than the vehicle, and beforeClose writes whatever is left. It always
 * uses four-digit years and mode 3, so tallies are written.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.ps.PsVehicleTallies;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DCDWithTallyWriter extends DCDWriter {

    /**
     * Cursor value meaning that no tally is pending.
     */
    private static int UNDEFINED = -1;

    public DCDWithTallyWriter() {
        super(3);
        tallies = new TallyList();
    }

    private TallyList tallies;
	private int tallyCursor = UNDEFINED;
	/**
	 * Holds the pending tally's time plus one hour; a tally at 10:00 gives 11:00, so a vehicle at
	 * 11:00:01 flushes it first and one at 10:59 does not.
	 */
	private Date compare_dcd_tally_date = new Date();

    @Override
	protected boolean get2DigitYear() {
		return false;
	}

	@Override
	public void beforeOpen() throws Exception {
		super.beforeOpen();
		Date from = TimeUtils.newCalendar().getTime();
    	try {
    		SimpleDateFormat sdf = TimeUtils.simpleDateFormat(getProcessProperty("timeformat"));
    		from = sdf.parse(getProcessProperty("datefrom"));
    		GregorianCalendar gc = TimeUtils.newCalendar(from.getTime());
			// The header is dated at midnight of the start day, not at the exact start time.
			TimeUtils.resetMidnight(gc);
    		Date to = sdf.parse(getProcessProperty("dateto"));
    		printHeader(gc.getTimeInMillis());

			PsVehicleTallies.PsExportTallies export = WimnetWebHelper.getWimnetService().getPs().getPsVehicleTallies()
					.getProducer(getLocId(), null);
			export.getTallies(from.getTime(), to.getTime(), true, null, true, tallies);
			if (tallies.size() > 0) {
				tallyCursor = 0;
				compare_dcd_tally_date.setTime(tallies.getTally(tallyCursor).getTime() + TimeUtils.MSEC_IN_HOUR);
			}
		} catch (Exception ex) {
			// Any parse or service failure is printed and writing continues without tallies; if it
			// happens before printHeader, no header is written.
			ex.printStackTrace();
    	}
	}

    @Override
    public boolean doFilter(Vehicle vehicle) throws Exception {
		if (tallyCursor > UNDEFINED) {
			while (vehicle.getDate().compareTo(compare_dcd_tally_date) > 0) {
				super.doFilter(tallies.getTally(tallyCursor));
				tallyCursor++;
				if (tallyCursor >= tallies.size()) {
					// Once the list is used up, the cursor returns to UNDEFINED so later vehicles
					// skip the tally check.
					tallyCursor = UNDEFINED;
					break;
				}
				compare_dcd_tally_date.setTime(tallies.getTally(tallyCursor).getTime() + TimeUtils.MSEC_IN_HOUR);
			}
		}
		return super.doFilter(vehicle);
    }
    
    @Override
    public void beforeClose() {
    	// nothing left to write once every tally has been emitted
    	if (tallies.size() == 0 || tallyCursor == UNDEFINED) return;
		// Writes the remaining tallies in order; each failure is printed so the rest are still
		// written.
		while (tallyCursor < tallies.size()) {
			try {
				super.doFilter(tallies.getTally(tallyCursor));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			tallyCursor++;
		}
	}
}
