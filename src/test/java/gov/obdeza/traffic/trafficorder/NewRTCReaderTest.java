package gov.obdeza.traffic.trafficorder;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NewRTCReaderTest {

	/** Classification mode: 13 brackets, one a class, give the 8 intervals they hold. */
	@Test
	void classificationGroupOfThirteen() throws Exception {
		RTCFile file = new RTCFile();
		// There is one bracket per class, each a single zero byte.
		for (int c = 0; c < 13; c++)
			file.append(new byte[] { 0 }, null);
		assertEquals(8, new NewRTCReader.Classification().toCounts(file).size());
	}
}
