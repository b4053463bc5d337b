package com.wellalin.traffic.common;

/**
 * List containing distinct Axle data records.
 * This chain IS SPECIFIC TO THE SELECTED AXLE GROUP AND INSTANCE OF THE VEHICLE RECORD.
 * The next group existing in the Vehicle record will have it's own list of axle records.
 */
public interface AxleList
{
	/**
	 * The list belongs to one axle group of one vehicle instance, so other groups keep separate
	 * lists.
	 */
	public int numberOfAxles();
	public Axle getAxle(int index);
	public void addAxle(Axle aAxle);
        
        /**
         * removes all axles
         */
        public void clear();
        
}
