/*
 * Camera network for when no cameras exist: lookups return null, add and remove report false, and
 * there are zero indexes.
 */
package com.wellalin.traffic;

import bias.security.User;

import com.wellalin.traffic.common.TrafficMonitoringStation;

final class NullCameraNetwork extends CustomTrafficCameraNetwork{
	public NullCameraNetwork(){
	}

	public TrafficCameraView getCamera(TrafficMonitoringStation station, User u){
		return null;
	}

	/**
	 * Nothing is ever stored, so removeCamera also has nothing to remove.
	 */
	public boolean addCamera(User u, int indexID, TrafficCameraView view) throws Exception{
		return false;
	}

	public boolean removeCamera(User u, int indexID, String id) throws Exception{
		return false;
	}

	public String getCredit(){
		return "No cameras available";
	}

	public boolean isExtended(){
		return false;
	}

	public int getNumberOfIndexes(){
		return 0;
	}

	public TrafficCameraIndex getCameraIndex(int indexID, boolean onlyCamerasForThisVehicle) throws Exception{
		return null;
	}
}
