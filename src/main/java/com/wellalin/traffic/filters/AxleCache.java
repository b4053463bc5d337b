package com.wellalin.traffic.filters;

/*********************************
 * The collection that stores all axle details required to compute spacing & gaps.
 * Also removes the need to 'copy' axle details between objects.
 */
class AxleCache
{
	/**
	 * Ring buffer of axles; startVehicleSlot is the first axle of the current vehicle and
	 * endVehicleSlot is the last pushed, so -1 means nothing has been pushed yet.
	 */
	protected	int	startVehicleSlot = 0;
	protected	int endVehicleSlot = -1;
	private AxleItem[] array;
	
	/**
	 * Initialize each axle with the parent collection data
	 * 
	 * @param maxAxles
	 */
	public AxleCache(int maxAxles)
	{
		array = new AxleItem[maxAxles];
		
		for(int i = 0; i < maxAxles; i++)
		{
			array[i] = new AxleItem(i, this);
		}
	}
	
	public int length()
	{
		return array.length;
	}
	
	public AxleItem getAxleFromIndex(int axleIndex)
		throws ArrayIndexOutOfBoundsException
	{
		int slot = getSlot(startVehicleSlot, axleIndex);
		return array[slot];
	}
	
	public AxleItem getAxleFromSlot(int slot)
		throws ArrayIndexOutOfBoundsException
	{
		return array[slot];
	}
	
	public int getSlot(int startSlot, int count)
		throws ArrayIndexOutOfBoundsException
	{
		// Wraps by at most one array length, so startSlot plus count must stay within (-length,
		// 2*length). Example with length 10: getSlot(0,-1) gives 9 and getSlot(9,2) gives 1.
		int index = startSlot + count;
		
		if(index < 0)
			index += array.length;
		else if(index >= array.length)
			index -= array.length;
		
		return index;
	}
	
	public long getTimeOffset(int slot)
	{
		return array[slot].time - array[startVehicleSlot].time;
	}
	
	public AxleItem getLastAxle()
	{
		return array[endVehicleSlot];
	}
	
	/**
	 * Push axle details into the next slot in the array.
	 * 
	 * @param time
	 * @param mass
	 * @param speedKPH
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public void	pushAxle(long time, double mass, double speedKPH)
		throws ArrayIndexOutOfBoundsException
	{
		//	Move to the next slot
		this.endVehicleSlot++;
		
		// Wraps the write position back to zero so the fixed-size array is reused as a ring.
		if(this.endVehicleSlot == this.array.length)	// We've gone off the end of the cache ...
			this.endVehicleSlot = 0;					// re-start from zero.
			
		//	This should never happen ... push and pull are equal and in sync.
		AxleItem axle = array[this.endVehicleSlot];
		
		// The slot still belongs to a vehicle that has not been released by markInactive, so the
		// cache is full.
		if(axle.active)
			throw new ArrayIndexOutOfBoundsException(this.endVehicleSlot);
		
		//	Assign the details to an existing slot.
		axle.time = time;
		// Converts km/h to m/s. Example: 36 km/h becomes 10 m/s.
		axle.speedMetersPerSecond = speedKPH / 3.6;
		
		// The slot behind this one in the ring holds the preceding axle. For the very first push
		// it is an unused slot whose time and speed are zero.
		int	aheadSlotId = getSlot(axle.slot, -1);
		axle.spacing = getSpacing(
				array[aheadSlotId].time, 
				array[aheadSlotId].speedMetersPerSecond,
				axle.time);
		
		axle.mass = mass;
		axle.active = true;
	}
	
	/**
	 * Returns the number of axles in a vehicle
	 * 
	 * @return	Number of axles
	 */
	public int numberOfAxles()
	{
		// Assumes endVehicleSlot lies within the current vehicle; with one axle at the start slot
		// the result is 1.
		return getIndexFromSlot(endVehicleSlot)+1;
	}

	protected int getIndexFromSlot(int slot)
	{
		int	result = slot - this.startVehicleSlot;
		if(result < 0)	// the vehicle wraps around the end of the cache
			result += this.array.length;
		
		return result;
	}
	
	/**
	 * Removes the assigned axle list form the cache, and moves
	 * the start pointer to the next vehicle
	 * 
	 * @param countAxles
	 */
	public void markInactive(int countAxles)
	{
		// Zero or negative counts leave the cache unchanged.
		if(countAxles <= 0)
			return;
		
		int	slotId = this.startVehicleSlot;
		
		// Mark each slot as inactive
		for(int axleId = 0; axleId < countAxles; axleId++)
		{
			slotId = getSlot(this.startVehicleSlot, axleId);
			array[slotId].active = false;
		}
			
		// Found last axle slot. ... increment by one and store
		this.startVehicleSlot = getSlot(slotId,1);
	}

	/**
	 * Computes the gap (in meters) between this axle and the previous
	 * 
	 * @param aheadObjectArrivalTime
	 * @param aheadObjectSpeedMetersPerSecond
	 * @param thisObjectArrivalTime
	 * @return	Gap in meters
	 */
	public double getSpacing(long aheadObjectArrivalTime, double aheadObjectSpeedMetersPerSecond, long thisObjectArrivalTime)
	{
		//	Compute the clearance distance in meters
		return (thisObjectArrivalTime - aheadObjectArrivalTime) * aheadObjectSpeedMetersPerSecond / 1000;
	}
}
