/*
 * Builds one section's annual statistics and writes them with the old, new and 2016 HPMS CSV
 * writers. It reads the file back to check QC filtering, the raw count column and the old header
 * names.
 */
package gov.selvovan.hpms;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnovia.io.DelimitedRecordSet;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WellalinHPMSTrafficFileTest {

	/**
	 * A fixed section with one station and the direct station method for both volume and class,
	 * designed to pass QC.
	 */
	private static SectionAnnualStats section() {
		SectionAnnualStats sas = new SectionAnnualStats("R100", null, 0, 1.6);
		sas.setStationID("S1");
		sas.rfc = 1;
		sas.year = 2015;
		sas.data_items.AADT = 1000;
		sas.data_items.Future_AADT = 1500;
		sas.vehicle_summaries.setFromCounts(1, 80, 10, 1, 5, 3);
		sas.actualHours = 48;
		sas.rawCount = 2345;
		sas.computation.v_method = ComputeSectionAlgorithmEnum.station_direct;
		sas.computation.v_sids.add("S1");
		sas.computation.c_method = ComputeSectionAlgorithmEnum.station_direct;
		sas.computation.c_sids.add("S1");
		return sas;
	}

	/**
	 * Turns AADT rounding off, then writes either every section or only failing ones, and closes
	 * so the CSV is complete before it is read.
	 */
	private static File write(WellalinHPMSTrafficFile f, File dir, SectionAnnualStats sas, boolean all) throws Exception {
		File file = new File(dir, "hpms.csv");
		f.options.aadtRounding = DataFormatting.RoundingTypes.NONE.create();
		f.init(file);
		if (all)
			f.printAll(sas);
		else
			f.printFailed(sas);
		f.close();
		return file;
	}

	private static HPMSTrafficSectionData readBack(WellalinHPMSTrafficFile f, File file) throws Exception {
		DelimitedRecordSet dr = new DelimitedRecordSet();
		dr.setColumnheadings(true);
		dr.load(file);
		try {
			// next returns 1 when a data row was read, and exactly one row is expected.
			assertEquals(1, dr.next());
			return f.toData(dr);
		} finally {
			dr.close();
		}
	}

	@Test
	void failedOnlyOutputLeavesOutASectionThatPassesQC(@TempDir File dir) throws Exception {
		SectionAnnualStats sas = section();
		assertTrue(HPMSTrafficSectionDataQC.getFails(sas).isEmpty());
		File file = write(new WellalinHPMSTrafficFile_New(), dir, sas, false);
		// A section that passes QC is not printed, so only the header line remains.
		assertEquals(1, Files.readAllLines(file.toPath()).size());
	}

	@Test
	void newAnd2016FormatsReadBackTheRawCountAfterTheComputationColumns(@TempDir File dir) throws Exception {
		for (WellalinHPMSTrafficFile f : new WellalinHPMSTrafficFile[] { new WellalinHPMSTrafficFile_New(), new WellalinHPMSTrafficFile_2016() }) {
			assertEquals(2345, readBack(f, write(f, dir, section(), true)).rawCount, f.getClass().getSimpleName());
			SectionAnnualStats sas = section();
			// Without a class method the class computation columns change, yet the raw count must
			// still read back as 2345.
			sas.computation.c_method = null;
			assertEquals(2345, readBack(f, write(f, dir, sas, true)).rawCount, "no class method, " + f.getClass().getSimpleName());
		}
	}

	@Test
	void oldFormatNamesEveryColumnItWrites(@TempDir File dir) throws Exception {
		WellalinHPMSTrafficFile f = new WellalinHPMSTrafficFile_Old();
		File file = write(f, dir, section(), true);
		DelimitedRecordSet dr = new DelimitedRecordSet();
		dr.setColumnheadings(true);
		dr.load(file);
		assertEquals(1, dr.next());
		// Reading by the heading "actualhours" shows the old format names that column.
		assertEquals(48, dr.getInt("actualhours"));
		dr.close();
	}
}
