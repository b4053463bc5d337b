package com.wellalin.traffic.common;

/**
 * Writes the axle grouping of a vehicle, of any number of axles, as a pattern: an "o" for each
 * axle of a group, each group followed by a "-". A vehicle with a single steer axle, a tandem
 * and a tridem gives "o-oo-ooo-".
 */
public class DynamicLengthVehicleGrouper {

	private Vehicle vehicle;

	public void setVehicle(Vehicle value) {
		vehicle = value;
	}

	/**
	 * @return the group pattern of the vehicle set, or "" if none is set
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		if (vehicle == null) {
			return "";
		}
		for (int g = 0; g < vehicle.numberOfGroups(); g++) {
			int axles = vehicle.getGroup(g).numberOfAxles();
			for (int a = 0; a < axles; a++) {
				result.append('o');
			}
			// A dash closes every group, the last one included. A vehicle with no groups gives "".
			result.append('-');
		}
		return result.toString();
	}
}
