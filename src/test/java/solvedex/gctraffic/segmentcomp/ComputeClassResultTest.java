/*
 * Feeds this year's class shares and last year's shares of directly measured segments into the
 * class result. The result pairs segments by id, averages each class's relative change per road
 * class and region, and applies that change to last year's shares of another segment. It also
 * averages this year's shares per road class.
 */
package solvedex.gctraffic.segmentcomp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class ComputeClassResultTest {

	private static final GCTrafficClassDataScheme SCHEME = new GCTrafficClassDataScheme(1, "test", 2);

	private static GCTrafficSegmentImplDefault segment(String id, String region, int rfc, int year, double class1, double class2) {
		GCTrafficSegmentImplDefault s = new GCTrafficSegmentImplDefault(SCHEME);
		s.referencing.clientSegmentID = id;
		s.referencing.regionID = region;
		s.referencing.rfc = rfc;
		s.setYear(year);
		s.classSystemData.setPct(1, class1);
		s.classSystemData.setPct(2, class2);
		return s;
	}

	@Test
	void classChangesOfARoadClassAreAveragedAndAppliedToLastYearsShares() {
		ComputeClassResult result = new ComputeClassResult();
		result.addCurrentDirect(segment("A", "north", 3, 2021, 88, 12));
		// Region ids match regardless of case: NORTH joins north, and the lookup below uses North.
		result.addCurrentDirect(segment("B", "NORTH", 3, 2021, 85, 15));
		result.addCurrentDirect(segment("C", "south", 4, 2021, 90, 10));
		// X has a history but no current segment, so only A and B pair up.
		result.addDirectClassHistories(List.of(segment("A", "north", 3, 2020, 90, 10), segment("B", "north", 3, 2020, 90, 10),
				segment("X", "north", 3, 2020, 50, 50)));

		assertEquals(2, result.withHistory().size());
		assertNull(result.getByRFC(4), "C has no history");
		ComputeClassChangeResultItemList rfc3 = result.getByRegionRFC("North", 3);
		assertEquals(2, rfc3.size());
		// Class 2 grew by 20% on A and by 50% on B: 35% on average.
		assertEquals(0.35, rfc3.getAvgChangeFraction(2), 1e-9);

		// Class 1 fell by 2.2% and 5.6%, so last year's 80/20 changes to 80*173/180 and 20*1.35,
		// then is scaled back to a total of 100.
		GCTrafficSegmentImplDefault target = new GCTrafficSegmentImplDefault(SCHEME);
		// applyTo writes the changed shares into the target and reports whether there were shares
		// to change.
		assertTrue(rfc3.applyTo(segment("D", "north", 3, 2020, 80, 20).getClassData(), target.classSystemData));
		double class1 = 80 * 173 / 180.0;
		assertEquals(100 * class1 / (class1 + 27), target.getClassData().getClassPct(1), 1e-9);
		assertEquals(100 * 27 / (class1 + 27), target.getClassData().getClassPct(2), 1e-9);
		assertFalse(rfc3.applyTo(new GCTrafficSegmentImplDefault(SCHEME).getClassData(), target.classSystemData),
				"no shares last year");

		// The RFC average uses this year's shares of every direct segment of the class.
		assertEquals(86.5, result.getAvgClassData(3).getClassPct(1), 1e-9);
		// No direct segment has road class 5, so there is no average.
		assertNull(result.getAvgClassData(5));
	}
}
