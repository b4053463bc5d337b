/*
 * Vehicle filter that tags every vehicle passing an optional time filter with each of its classes
 * through a TagConsumer for one location. Every vehsPerMessage vehicles it posts a progress line
 * giving lane, running totals and the last vehicle time. doClose reports the final tag count and
 * closes the tagger, so it must run once filtering ends.
 */
package com.wellalin.traffic.actions;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.TagConsumer;

import java.text.SimpleDateFormat;
import java.util.Date;

class _UDVCTagFilter extends VehicleFilter {

	private String stationId;
	private VehicleClassifier classifier;

	private WimnetProgressMeter meter;
	private boolean tagUntag;
	/**
	 * Vehicles seen since the last progress message; reset to zero each time a message is sent.
	 */
	private int vehicles = 0; 
	private int totalVehicles = 0;
	/**
	 * Counts vehicles that received at least one class tag, counting each vehicle once.
	 */
	protected int taggedVehicles = 0;
	private String lane;
	private int vehsPerMessage;
	private SimpleDateFormat sdf;
	private TimeFilter timeFilter = null;
	private TagConsumer tagger;
	
	public _UDVCTagFilter(User user, TrafficMonitoringStation station, int locid, String lane, VehicleClassifier classifier, TimeFilter timeFilter, boolean tagUntag, int vehsPerMessage, WimnetProgressMeter meter) throws Exception {
		this.stationId = station.getClientID();
		this.classifier = classifier;
		this.meter = meter;
		this.tagUntag = tagUntag;
		this.sdf = TimeUtils.simpleDateFormat(user);
		// A null lane shows as "?" in progress messages.
		this.lane = lane != null ? lane : "?";
		this.tagger = WimnetWebHelper.getWimnetService().getPs().getPsVehicle().getTagConsumer(user, locid);
		this.timeFilter = timeFilter;
		this.vehsPerMessage = vehsPerMessage;
	}
	
	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		// Vehicles with no groups are regrouped before they are counted or classified.
		if (vehicle.numberOfGroups() == 0)
			classifier.reGroup(vehicle);
		totalVehicles++;
		vehicles++;

		// Counting happens before the time filter, so totalVehicles includes vehicles the filter
		// rejects. With vehsPerMessage at 1000, messages go out at the 1000th, 2000th and so on; a
		// value of 0 or less never matches after the increment, so no messages are sent.
		if (vehicles == vehsPerMessage) {
			meter.action(stationId, formatUpdateMessage(vehicle.getTime()));
			vehicles = 0;
		}

		if (timeFilter != null) {
			if (timeFilter.doFilter(vehicle.getTime()) == false)
				return false;
		}
		
		int[] classes = classifier.getVehicleClasses(vehicle);
		for (int i = 0; i < classes.length; i++) {
			int vehClass = classes[i];
			// Classes from the classifier are passed one lower, so class 5 is tagged as 4.
			tagger.tag(vehicle.getId(), vehClass - 1, vehicle.getTransmetrictag(), tagUntag);
			// Only the first class counts the vehicle, so a vehicle with three classes adds 1. A
			// vehicle with no classes returns true but is not counted.
			if (i == 0)
				taggedVehicles++;
		}
		return true;
	}
	
	/**
	 * The result has the form lane:total:tagged:time, for example "2:5000:4800:" followed by the
	 * time in the user's date format.
	 */
	private String formatUpdateMessage(long lastDate) {
		StringBuilder result = new StringBuilder();
	    result.append(lane);
	    result.append(':');
        result.append(totalVehicles);
	    result.append(':');
	    result.append(taggedVehicles);
	    result.append(':');
	    result.append(sdf.format(new Date(lastDate)));
	    return result.toString();
	}

	@Override
	public void doClose() throws Exception {

		// The summary is sent before the tagger is closed and compares its tag count with all
		// vehicles seen.
		meter.action("Tagging", "Completed " + tagger.numberOfTags() + " out of " + totalVehicles);
		tagger.close();
	}

}
