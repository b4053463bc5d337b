package com.caldelin.wim.culway;

/**
 * 
 * This class provides a method for formatting a CRD tally to produce a String containing the
 * simple plain CRD text representation.
 *
 */
public class CRDFormatter {
	 
	/**
	 * Format an ASCII tally record in StrainCRD format
	 * @param tally msw Raw Tally to encode
	 * @return a String containing the ASCII encoded form of the Tally Record
	 */
	public String format(CulwayRawTallyRec tally)  {
		StringBuffer result = new StringBuffer();
		// Only the opening brace is written, so the result is always "{" whatever the tally holds.
		result.append('{');
  		return result.toString();
	}
 
}
