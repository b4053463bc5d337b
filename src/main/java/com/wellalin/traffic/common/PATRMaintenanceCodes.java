/*
 * Records one maintenance event as a cause paired with a corrective action, each drawn from an
 * enum whose getId is the constant name. The String constructor accepts those names back, so
 * values saved through getId can be restored.
 */
package com.wellalin.traffic.common;

public class PATRMaintenanceCodes {

	// causes of maintenance problems
	public enum PATRMaintenanceCauses implements NameDescriptionInterface {

		other("Unknown error"), memfull("Memory full"), calibration("Calibration fault"), reset("System unexpectedly reset"), comms(
			"Communications error"), time("Clock fault"), weather("Weather event"), vandal("Vandalism"), loss("PC fault");

		private String desc;

		private PATRMaintenanceCauses(String desc) {
			this.desc = desc;
		}

		@Override
		public String getId() {
			return this.name();
		}

		@Override
		public String getDescription() {
			return desc;
		}
	}

	// corrective actions
	public enum PATRMaintenanceActions implements NameDescriptionInterface {
		none("No action"), removehw("Removed hardware"), repairhw("Repaired hardware"), installhw("Installed new hardware"), resetlogger(
			"Reset counter"), resetmodem("Reset modem"), fixtime("Adjusted time"), fixtimeds("Adjusted time for daylight savings"), lostdata(
			"Lost data"), other("Other action");

		private String desc;

		private PATRMaintenanceActions(String desc) {
			this.desc = desc;
		}

		@Override
		public String getId() {
			return this.name();
		}

		@Override
		public String getDescription() {
			return desc;
		}
	}

	public PATRMaintenanceCauses	cause;
	public PATRMaintenanceActions	action;

	/**
	 * Leaves cause and action null until they are assigned.
	 */
	public PATRMaintenanceCodes() {

	}

	public PATRMaintenanceCodes(String cause, String action) throws Exception {
		// valueOf needs an exact, case-sensitive constant name: "Memory full" or "MEMFULL" throws
		// IllegalArgumentException and null throws NullPointerException, so no object is built.
		this.cause = PATRMaintenanceCauses.valueOf(cause);
		this.action = PATRMaintenanceActions.valueOf(action);
	}
}
