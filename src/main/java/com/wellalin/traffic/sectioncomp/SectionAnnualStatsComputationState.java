package com.wellalin.traffic.sectioncomp;

import java.util.ArrayList;
import java.util.List;

/**
 * Editable and computed state of a segment: its status plus, for each of the v, c and w
 * categories, a method and the station IDs it uses.
 */
public class SectionAnnualStatsComputationState {
	public static enum ComputationStatus {
		waiting, confirmed, error, unknown;
	}
	/** status code, -1 is waiting, 0 is confirmed, 1 is error */
	public int status;
	/**
	 * The stored code is shifted by one to index the enum, so -1 becomes waiting, 0 confirmed and
	 * 1 error. Any other code falls out of range and becomes unknown.
	 */
	public ComputationStatus getStatus() {
		try {
			return ComputationStatus.values()[this.status + 1];
		} catch (Exception ex) {
			return ComputationStatus.unknown;
		}
	}
	/** comment associated with the status */
	public String comment;
	/** method for volume computation */
	public ComputeSectionAlgorithmEnum v_method;
	/** parameter associated with the computation method */
	public String _param;
	/**
	 * Station IDs used by v_method; c_sids and w_sids do the same for c_method and w_method.
	 */
	public final List<String> v_sids = new ArrayList<String>();
	public ComputeSectionAlgorithmEnum c_method;
	public final List<String> c_sids = new ArrayList<String>();
	public ComputeSectionAlgorithmEnum w_method;
	public final List<String> w_sids = new ArrayList<String>();
}
