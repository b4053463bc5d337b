/*
 * Fallback linear referencing service with no LRS of its own. getNearest asks the
 * PsSegmentsCurrent it was given for the closest road segment within a tolerance and copies that
 * segment's ids, km range, route, road class and region into an LRSResult. getLRS only wraps the
 * given id and measure, while getMeasure and getLatLongHeight return zeros.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;

final class LinearReferencingServiceDefault implements CustomLinearReferencingService{

	private PsSegmentsCurrent ps;

	public LinearReferencingServiceDefault(PsSegmentsCurrent psSegmentsCurrent){
		this.ps=psSegmentsCurrent;
	}

	public void init(Configuration config, ApplicationCustomizationFactory factory) throws Exception {
	}
	public String getExtensionName(){
		return "LRS Service";
	}

	public String getExtensionDescription() {
		return "No LRS defined";
	}

	public boolean isExtended(){
		return false;
	}


	// just finds the nearest geo road segment and returns the LRS of that (i.e. the nearest point on the section as an alternative coordinate system)
	public LRSResult getNearest(double[] latlongHeight, double toleranceMeters) throws Exception{
		SectionAnnualStats segment=ps.getNearest(latlongHeight, toleranceMeters);

		LRSResult result=new LRSResult();
		// Both LRS ids come from the segment with measures left at 0.0; no position along the
		// segment is computed.
		result.setLRS_Station(0, segment.getLRSID(), 0.0, segment.getLRSID2(), 0.0);

		result.setLRS_ClientSegmentID(segment.getClientSegmentID());
		result.setLRS_TrafficSegment(segment.StartKm, segment.EndKm);
		result.setPostedRouteNumber(segment.routeId);
		result.setRoadClass(segment.rfc);
		result.setDefaultPrimaryRegion(segment.regionDescription);
		// The query point, not a point on the segment, is echoed back as the result's location.
		result.setLatLng(latlongHeight[0], latlongHeight[1]);

		return result;
	}

	public double getMeasure(String lrsID, double[] latlong) throws Exception{
		return 0.0;
	}

	public double[] getLatLongHeight(String lrsID, double measureKm) throws Exception{
		// A zeroed three-element array, so latitude, longitude and height are all 0.
		return new double[3];
	}

	public LRSResult getLRS(String lrsID, double measureKm) throws Exception{
		LRSResult result=new LRSResult();

		result.setLRS_Station(lrsID, measureKm);

		return result;
	}
}
