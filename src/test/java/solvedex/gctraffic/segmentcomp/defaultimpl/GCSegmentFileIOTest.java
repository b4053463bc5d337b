/*
 * Writes one segment's referencing fields to a form file in a temporary directory, then reads the
 * directory back with the same file IO object and checks that each referencing field round-trips.
 */
package solvedex.gctraffic.segmentcomp.defaultimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.gctraffic.segmentcomp.GCTrafficClassDataScheme;
import solvedex.gctraffic.segmentcomp.GCTrafficSegment;
import solvedex.gctraffic.segmentcomp.GCTrafficSegmentImplDefault;

class GCSegmentFileIOTest {

	/**
	 * JUnit supplies a new empty directory for each test, so the listing can only find the file
	 * written here.
	 */
	@TempDir
	File dir;

	/** A segment's form file read back through listSegments gives the references that were saved. */
	@Test
	void savedSegmentReferencesAreListedBack() throws Exception {
		GCTrafficSegmentImplDefault s = new GCTrafficSegmentImplDefault(GCTrafficClassDataScheme.NO_SCHEME);
		s.getGeometry().center.setLatLng(45.5, -73.6);
		s.getReferencingImpl().segmentKey = 7;
		s.getReferencingImpl().clientSegmentID = "S7";
		s.getReferencingImpl().regionID = "north";
		s.getReferencingImpl().rfc = 3;
		s.getReferencingImpl().sysid = 2;
		s.getReferencingImpl().desc = "Main St bridge";
		GCSegmentFileIO io = new GCSegmentFileIO(dir);
		io.writeFormFile(s);

		List<GCTrafficSegment> listed = new ArrayList<>();
		// The test expects the return value to count the segments passed to the callback; one form
		// file was written, so it should be 1.
		assertEquals(1, io.listSegments(listed::add));
		GCTrafficSegment back = listed.get(0);
		assertEquals("S7", back.getReferencing().getClientSegmentID());
		assertEquals("north", back.getReferencing().getRegionID());
		assertEquals(3, back.getReferencing().getRoadFC());
		assertEquals(2, back.getReferencing().getRoadSysID());
		assertEquals("Main St bridge", back.getReferencing().getDescription());
	}
}
