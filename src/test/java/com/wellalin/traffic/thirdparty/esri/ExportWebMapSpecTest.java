/*
 * Checks that an extent set up from a centre, a size in kilometres and an image width spans that
 * size on the ground. It also checks that the output image keeps the extent's proportions.
 */
package com.wellalin.traffic.thirdparty.esri;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovia.math.Geodesy;

import org.junit.jupiter.api.Test;

class ExportWebMapSpecTest {

	@Test
	void theExtentHasTheWidthAndHeightOfTheImage() {
		ExportWebMapSpec spec = new ExportWebMapSpec();
		// 4 km wide and 3 km high around a centre in Melbourne
		spec.setupFromExtent(-37.8, 144.96, 4.0, 3.0, 800);
		double[] x = spec.mapOptions.extent_x;
		double[] y = spec.mapOptions.extent_y;
		// The ground width is measured along the centre's latitude, with a 20 m tolerance.
		assertEquals(4000.0, Geodesy.GreatCircleDistance(-37.8, x[0], -37.8, x[1]), 20.0);
		assertEquals(3000.0, Geodesy.GreatCircleDistance(y[0], 144.96, y[1], 144.96), 20.0);
		// An 800-pixel width for 4 km by 3 km gives 800 × 3 / 4 = 600 pixels of height.
		assertEquals(600, spec.exportOptions.outputSize[1]);
	}
}
