/*
 * Uploads a GeoJSON file whose single LineString feature has id seg1 and only a ref_rfc property,
 * against a stored segment seg1. It checks that exactly one edit is made and that it keeps the
 * stored L7, 2.0 and 5.0.
 */
package com.wellalin.traffic.actions.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.jsp.BIASServletRequest;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.ConsoleFixture;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.sectioncomp.SectionPubComputer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LRS upload: a GeoJSON line updates the stored segment of its id.
 */
class LRSUpdatesTest {

	@Test
	void anUpdateKeepsTheStoredReferencesTheFeatureLacks(@TempDir File dir) throws Exception {
		// The stored segment carries L7 twice and the values 2.0 and 5.0, none of which the
		// feature supplies.
		SectionAnnualStats stored = new SectionAnnualStats("L7", "L7", 2.0, 5.0);
		stored.setClientSegmentID("seg1");
		List<Object[]> edits = new ArrayList<>();
		// getCurrentSegment returns the stored segment whatever is asked; each editCurrentSegment
		// call keeps its whole argument array for inspection.
		PsSegmentsCurrent segments = (PsSegmentsCurrent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsSegmentsCurrent.class }, (p, m, args) -> {
			if (m.getName().equals("getCurrentSegment")) return stored;
			if (m.getName().equals("editCurrentSegment")) edits.add(args);
			return null;
		});
		ConsoleFixture fx = new ConsoleFixture(dir);
		fx.ps = new PsFactory() {
			@Override
			public SectionPubComputer getSectionPubComputer() {
				return new SectionPubComputer() {
					@Override
					public PsSegmentsCurrent getPsSegmentsCurrent() {
						return segments;
					}
				};
			}
		};
		File json = new File(dir, "lrs.geojson");
		Files.writeString(json.toPath(), "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"seg1\","
				+ "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[144.9,-37.8],[145.0,-37.8]]},\"properties\":{\"ref_rfc\":3}}]}");
		// Only getUser is overridden, returning the fixture's user.
		BIASServletRequestWrapper request = new BIASServletRequestWrapper((BIASServletRequest) null) {
			@Override
			public User getUser() {
				return fx.user;
			}
		};

		// receive must report "ok"; the files are passed as a mutable list.
		assertEquals("ok", new LRSUpdates().receive(new ArrayList<>(List.of(json)), request, WimnetProgressMeter.createDummy(fx.user)));
		assertEquals(1, edits.size());
		// Arguments 1, 4 and 5 of the edit must still be L7, 2.0 and 5.0 from the stored segment.
		assertEquals("L7", edits.get(0)[1]);
		assertEquals(2.0, edits.get(0)[4]);
		assertEquals(5.0, edits.get(0)[5]);
	}
}
