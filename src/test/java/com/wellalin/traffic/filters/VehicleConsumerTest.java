/*
 * Checks the order of a vehicle consumer's output when a number and then a Properties object are
 * printed from beforeClose.
 */
package com.wellalin.traffic.filters;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class VehicleConsumerTest {

	@Test
	void textPrintedBeforePropertiesComesBeforeThem() throws Exception {
		Properties props = new Properties();
		props.setProperty("site", "s01");
		// beforeClose runs as part of doClose, so both prints reach the stream after doInit.
		VehicleConsumer consumer = new VehicleConsumer(VehicleConsumer.MODE_NOTHING, true) {
			@Override
			protected void beforeClose() throws Exception {
				print(42);
				print(props);
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		consumer.setAddress(out);
		consumer.doInit();
		consumer.doClose();

		// The output must start with 42 followed by '#', and end with the property line and the
		// platform line separator.
		String text = out.toString("ISO-8859-1");
		assertTrue(text.startsWith("42#"), text);
		assertTrue(text.endsWith("site=s01" + System.lineSeparator()), text);
	}
}
