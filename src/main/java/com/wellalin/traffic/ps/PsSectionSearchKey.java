/*
 * Tells PsRoadwaySections.getSections how to match the search value passed with it.
 */
package com.wellalin.traffic.ps;

public enum PsSectionSearchKey {
	BY_LRSIDLIST, BY_LRSIDSTARTINGWITH, BY_CENTROID, BY_ROUTEID;
}
