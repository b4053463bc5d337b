/*
 * Kinds of lockable long-running operations, each with a display name; both annual statistics
 * constants share one name.
 */
package com.wellalin.traffic;

public enum LockableOperation{
	dataloader("Data loader"),
	realtimemode("Real time mode"),
	cacheddata("Cached data"),
	exportdata("Export large data set"),
	annualstats_oneyear("Annual statistics"),
	annualstats_all("Annual statistics");

	private String name;

	private LockableOperation(String name){
		this.name=name;
	}

	public String getName(){
		return this.name;
	}
}
