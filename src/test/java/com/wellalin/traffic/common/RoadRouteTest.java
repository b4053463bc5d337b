/*
 * Checks that a road route survives Java serialization: a route with id 7, layer 2, client id M1
 * and one link of id 9 is written to a byte array with ObjectOutputStream and read back, and the
 * copy must keep all four values.
 */
package com.wellalin.traffic.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class RoadRouteTest {

	@Test
	void serializedRouteKeepsIdentity() throws Exception {
		RoadRoute route = new RoadRoute();
		route.setId(7);
		route.setLayer(2);
		route.setClientId("M1");
		RoadLink link = new RoadLink();
		link.setId(9);
		route.addLink(link);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(route);
		}
		RoadRoute copy = (RoadRoute) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(7, copy.getId());
		assertEquals(2, copy.getLayer());
		assertEquals("M1", copy.getClientId());
		assertEquals(9, copy.getLink(0).getId());
	}
}
