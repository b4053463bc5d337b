/*
 * Reads a growth factor file whose data line is followed by a blank line, checking that the blank
 * line is skipped and class 5 still gets its rate.
 */
package org.selvovan.trafload;

import static org.junit.jupiter.api.Assertions.*;

import java.io.LineNumberReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class GrowthFactorsFileIOTest {

	@Test
	void trailingBlankLineIsSkipped() throws Exception {
		String text = "; AADTFORECAST,site_id,site_name,vc_id,direction,model,abbr,input,rate\n"
				+ "AADTFORECAST,17,\"Main St\",5,1,1,LIN,1,3.5\n"
				+ "\n";
		TrafficFactorsFile file = new TrafficFactorsFile();
		new GrowthFactorsFileIO().read(new LineNumberReader(new StringReader(text)), file);
		// The class comes from the vc_id column, 5, and the factor from the rate column, 3.5.
		assertEquals(3.5, file.getTrafficGrowthFactors().getFactor(5), 1e-9);
	}
}
