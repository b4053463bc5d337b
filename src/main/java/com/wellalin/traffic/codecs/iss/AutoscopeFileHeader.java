/*
 * Holds a version string and a list of detector IDs.
 */
package com.wellalin.traffic.codecs.iss;

import java.util.ArrayList;
import java.util.List;

public class AutoscopeFileHeader  {
	public String version;
	public List<Integer> Detector_ID_List = new ArrayList<Integer>();
}
