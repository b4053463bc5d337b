/*
 * Collects Autoscope interval records grouped by detector ID, in the order they are added. add
 * also records each CPU identifier seen and the highest length bin with a nonzero count. It also
 * sets the reporting period from the gap between a detector's first two records.
 */
package com.wellalin.traffic.codecs.iss;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AutoscopeFile {
	public final AutoscopeFileHeader header = new AutoscopeFileHeader();

	private final Map<Integer, List<AutoscopeTrafficRecord>> trafficEvents = new HashMap<Integer, List<AutoscopeTrafficRecord>>();

	public void add(AutoscopeTrafficRecord rec) {
		CPUs.add(rec.CPU_Identifier);
		List<AutoscopeTrafficRecord> result = this.getEvents(rec.Detector_ID);
		if (result == null) {
			result = new ArrayList<AutoscopeTrafficRecord>();
			trafficEvents.put(rec.Detector_ID, result);
		}
		// E.g. counts {3,0,2,0,0} set maxLengthBinID to 2, so numberOfLengthBinsUsed returns 3.
		for (int i = 0; i < rec.LengthClass_Count_A_to_E.length; i++) {
			if (rec.LengthClass_Count_A_to_E[i] > 0) {
				if (i > maxLengthBinID)
					maxLengthBinID = i;
			}
		}
		// Measured when a detector's second record arrives; each detector overwrites it, so the
		// last detector to reach two records sets the period.
		if (result.size() == 1) {
			periodMSecs = rec.getTime() - result.get(0).getTime();
		}
		result.add(rec);
	}

	public final HashSet<String> CPUs = new HashSet<String>();

	public Set<Integer> getDetectorIDs() {
		return trafficEvents.keySet();
	}

	/**
	 * Stays -1 while no bin has been nonzero, making numberOfLengthBinsUsed 0.
	 */
	private int maxLengthBinID = -1;

	public int numberOfLengthBinsUsed() {
		return maxLengthBinID + 1;
	}

	private long periodMSecs;

	public int getPeriodMins() {
		// E.g. 900000 ms gives 15.
		return (int) (periodMSecs / 60000L);
	}

	public List<AutoscopeTrafficRecord> getEvents(int detectorID) {
		return this.trafficEvents.get(detectorID);
	}

	public long getStartDate(int detectorID) {
		List<AutoscopeTrafficRecord> result = this.getEvents(detectorID);
		if (result != null && result.size() > 0)
			return result.get(0).Date_Time;
		// Returns 0 when the detector is unknown or has no records.
		return 0;
	}

	public final File originalFile;

	public AutoscopeFile(File origFile) {
		this.originalFile = origFile;
	}
}
