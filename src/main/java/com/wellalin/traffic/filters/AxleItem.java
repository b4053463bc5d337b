package com.wellalin.traffic.filters;

/**
 * AxleItem
 * Stores ONE axle and associated data.
 */
class AxleItem
{
	public long time;

	protected double spacing;	// meters

	public double mass;

	public double speedMetersPerSecond;
	
	/**
	 * Fixed at construction because items are reused rather than reallocated.
	 */
	public int	slot;				// Index within the cache array - to determine axle position within vehicle

	private		AxleCache	cache;

	protected boolean active = false;

	public AxleItem(int slot, AxleCache cache)
	{
		this.slot = slot;
		this.cache = cache;
	}
	
	public boolean isActive()
	{
		return active;
	}

	public int getIndex()
	{
		return cache.getIndexFromSlot(this.slot);
	}
	
	public double getClosingSpeed()
	{
		// Index -1 wraps to the slot just before the vehicle's first axle, so the speed is
		// compared against that slot.
		return speedMetersPerSecond - cache.getAxleFromIndex(-1).speedMetersPerSecond;
	}
}
