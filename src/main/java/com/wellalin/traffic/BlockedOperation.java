/*
 * Describes an operation blocked by a running activity: the operation, an optional parameter, and
 * the progress meter of the blocking activity, from which the percent complete and the user name
 * are read.
 */
package com.wellalin.traffic;

class BlockedOperation {
	
	private WimnetProgressMeter blockingActivity;
	private LockableOperation op;
	private String param;
	
	public BlockedOperation(LockableOperation op, String paramName, WimnetProgressMeter meter) {
		this.op = op;
		this.param = paramName; 
		this.blockingActivity = meter;
	}
	public LockableOperation getOperation() {
		return this.op;
	}
	public WimnetProgressMeter getActivity() {
		return this.blockingActivity;
	}
	public String getParameter() {
		return this.param;
	}
	public int getPercentComplete() {
		// Any failure while reading the meter, including a null meter, gives 0.
		try {
			return blockingActivity.getPercentComplete();
		}
		catch(Exception ex) {
		}
		
		return 0;
	}
	public String getUsername() {
		// Null when the meter or its user cannot be read.
		try {
			return blockingActivity.getUser().getName();
		}
		catch(Exception ex) {
		}

		return null;
	}

	public String getDescription() {
		StringBuilder result = new StringBuilder("Locked operation: ");
		result.append(getOperation().getName());
		if (getParameter() != null) {
			result.append(" - ");
			result.append(getParameter());
			result.append(" ");
		}
		if (getUsername() != null) {
			result.append(" started by ");
			result.append(getUsername());
		}
		
		return result.toString();
	}
}
