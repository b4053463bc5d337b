package com.wellalin.traffic.actions;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficTag;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.TagConsumer;

/**
 * Tags or untags each vehicle it sees. Every vehicle passes through, so the filter never drops
 * data.
 */
class _TagFilter extends VehicleFilter {
	private WimnetProgressMeter meter;
	private boolean tagUntag;
	private int tagid;
	private TrafficTag tt = new TrafficTag();
	private TagConsumer veh_tagger;	
	
	public _TagFilter(User user, int locid, int tagid, boolean tagUntag, WimnetProgressMeter meter) throws Exception {
		this.tagid = tagid;
		this.tagUntag = tagUntag;
		this.meter = meter;

		this.veh_tagger = WimnetWebHelper.getWimnetService().getPs().getPsVehicle().getTagConsumer(user, locid);
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		
		// Vehicles needing no change pass through untouched
		if (!shouldAct(vehicle.getTransmetrictag()))
			return true;
		
		// The current tag data is passed along so the consumer can change only this tag.
		this.veh_tagger.tag(vehicle.getId(), this.tagid, vehicle.getTransmetrictag(), this.tagUntag);
		return true;
	}

	/*
	 * Returns true if the vehicle's tag data should be updated
	 */
	private boolean shouldAct(int _checktag) throws Exception {
		
		// Tagging always applies
		if (tagUntag) return true;
		
		// Untagging only applies where the tag is currently set
		tt.setData(_checktag);
		// tt is reused for each vehicle, and setData overwrites its earlier state.
		return tt.hasTag(this.tagid);
	}

	@Override
	public void doClose() throws Exception {

		this.veh_tagger.close();
	}

}
