package com.wellalin.traffic.mepdg;

/**
 * The information needed to pick which kind of MEPDG input data we want.
 */
public class MPEDGInputSelectionCriteria {

	/**
	 * SurveyID to use as the basis for the VCD; -1 if not set
	 */
	public int VCD_UseSurveyID = -1;
	
	/**
	 * The data used to select which of the several possible data
	 * files might be used
	 */
	public final FileDataIndex baseData = new FileDataIndex();
}
