package gov.obnera.traffic;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JackAndAnnieStationReaderTest {

	@TempDir
	File dir;

	/** A station row whose direction cell holds only spaces is still read. */
	@Test
	void blankDirectionKeepsTheRow() throws Exception {
		// The fifth cell, the direction, holds only two spaces.
		File f = DecoderRun.workbook(new File(dir, "stats.xlsx"), "Stats", "TRAFF_ID", "380112|PR|1|1|  |Main St");
		assertEquals(1, new JackAndAnnieStationReader().loadShortTermAnnualStats(f).size());
	}
}
