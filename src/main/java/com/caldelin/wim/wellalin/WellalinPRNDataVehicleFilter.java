/*
 * Feeds vehicles and tallies into a WellalinPRNData record. When the first add is refused and
 * auto-add is on, it adds the item's channel to the header and retries once. Both doFilter methods
 * return true whether or not the item was stored.
 */
package com.caldelin.wim.wellalin;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;

import solvedex.traffic.formats.VehicleTallyRec;

class WellalinPRNDataVehicleFilter extends VehicleFilter {
	private final WellalinPRNData parent;
	private final boolean autoAddNewChannels;

	WellalinPRNDataVehicleFilter(final WellalinPRNData p, final boolean autoAddChannels) {
		parent = p;
		autoAddNewChannels = autoAddChannels;
	}

	@Override
	public boolean doFilter(final Vehicle veh) throws Exception {
		boolean didAdd = parent.addVehicle(veh);
		if ((!didAdd) && (autoAddNewChannels)) {
			parent.header.S.addChannel(veh.getChannel());
			didAdd = parent.addVehicle(veh);
		}
		return true;
	}

	@Override
	public boolean doFilter(final WimnetTally tly) throws Exception {
		// Tallies with a time of 0 are passed over without being converted.
		if (tly.getTime() == 0L) {
			return true;
		}
		// The tally is converted once, before the channel check, and the same record is used for
		// the retry after the channel is added.
		VehicleTallyRec rec = WellalinPRNData.convertTally(tly, null, parent.header);
		boolean didAdd = parent.addTally(rec);
		if ((!didAdd) && (autoAddNewChannels)) {
			parent.header.S.addChannel(tly.getChannel());
			didAdd = parent.addTally(rec);
		}
		return true;
	}
}
