/*
 * Vehicle filter that tags or untags each vehicle whose classifier group array matches one of a
 * list of patterns. doFilter regroups the vehicle and tests it with match. doClose closes the tag
 * consumer once filtering ends.
 */
package com.wellalin.traffic.actions;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.TagConsumer;

import java.util.ArrayList;
import java.util.Iterator;

class _TagFilterByConfig extends VehicleFilter {
	private WimnetProgressMeter meter;
	private boolean tagUntag;
	private int tagid;
	private ArrayList<GroupArray> patterns;
	private VehicleClassifier _vc;	
	private TagConsumer tagger;
	
	public _TagFilterByConfig(User user, int locid, int tagid, boolean tagUntag, ArrayList<GroupArray> patterns, VehicleClassifier vc, WimnetProgressMeter meter) throws Exception {
		this.tagid = tagid;
		this.tagUntag = tagUntag;
		this.patterns = patterns;
		this._vc = vc;
		this.meter = meter;
		
		this.tagger = WimnetWebHelper.getWimnetService().getPs().getPsVehicle().getTagConsumer(user, locid);
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		
		// Set/reset filter group from existing vehicle
		this._vc.reGroup(vehicle);
		if (match(vehicle.toGroupArray()))
			this.tagger.tag(vehicle.getId(), this.tagid, vehicle.getTransmetrictag(), this.tagUntag);
		
		// Always true, so no vehicle is dropped by this filter whether or not it was tagged.
		return true;
	}

	@Override
	public void doClose() throws Exception {

		this.tagger.close();
	}

	/**
	 * Walks the patterns in order and stops at the first one that compares greater than the
	 * vehicle, so the patterns must be sorted ascending by compareTo. For example, with patterns A
	 * < B < C and a vehicle between A and B, the scan stops at B and returns false.
	 */
	public boolean match(int[] vehicle) {
		
		Iterator<GroupArray> it = this.patterns.iterator();
		while (it.hasNext()) {
			GroupArray compare = it.next();
			int result = compare.compareTo(vehicle);
			if (result == 0) return true;
			if (result > 0) return false;
		}
		return false;
		
	}
}
