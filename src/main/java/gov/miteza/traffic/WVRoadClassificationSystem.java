/*
 * Names a road classification scheme with a fixed description, id and reference document link; the
 * classification logic itself is inherited unchanged.
 */
package gov.miteza.traffic;

import gov.selvovan.hpms.OldRoadClassificationSystemImpl;

/**
 * <a href="http://gis.miteza.com/gti/GISTemplates/HPMS_Reports/2009annualstatsweb.pdf">MITEZA 2009 Annual Report on Highway Statistics</a><br/>
 */
public class WVRoadClassificationSystem extends OldRoadClassificationSystemImpl {

	@Override
	public String getDescription() {
		return "WV DOT Road Classifications";
	}

	@Override
	public String getId() {
		return "wvdotrfc";
	}

	@Override
	public String getReference() {
		return "http://gis.miteza.com/gti/GISTemplates/HPMS_Reports/2009annualstatsweb.pdf";
	}

}
