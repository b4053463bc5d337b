/*
 * Chooses the on-system, off-system or total record of a SectionProcessSummaryData. Each constant
 * also carries a string form and a CSS class.
 */
package com.wellalin.traffic.sectioncomp.laf;

import com.wellalin.traffic.sectioncomp.SectionProcessSummaryData;

public enum SystemOnOff { on("true", "tddataoff") {
										@Override
										public SectionProcessSummaryData.SectionProcessSummaryDataRec getRec(SectionProcessSummaryData sc) { return sc.getOnSystem(); }
									},
						   off("false", "tddataon") {
									@Override
									public SectionProcessSummaryData.SectionProcessSummaryDataRec getRec(SectionProcessSummaryData sc) { return sc.getOffSystem(); }
								},
						   all("all", "tdsubtitle1") {
									@Override
									public SectionProcessSummaryData.SectionProcessSummaryDataRec getRec(SectionProcessSummaryData sc) { return sc.getTotalSystem(); }
								}
;

public final String desc; //"true", "false" or "all"
public final String styleClass; //css class for this part

SystemOnOff(String d, String sc) {
	desc = d;
	styleClass=sc;
}

/**
 * Each constant overrides this to call the matching getter (getOnSystem, getOffSystem or
 * getTotalSystem).
 */
public abstract SectionProcessSummaryData.SectionProcessSummaryDataRec getRec(SectionProcessSummaryData sc);
}
