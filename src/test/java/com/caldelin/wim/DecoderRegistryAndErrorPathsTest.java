package com.caldelin.wim;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.TrafficServerCustomizationDriver;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.processor.FileDecoderException;
import com.wellalin.traffic.queries.FileReadersQuery;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry the decoders join, and the paths a failing file takes through
 * TrafficFileDecoder.produce.
 */
class DecoderRegistryAndErrorPathsTest {

	@TempDir
	File dir;

	/**
	 * afterInit keeps every decoder that loads and reports the others by class name; of the
	 * vendor and agency decoders only the zipped Mikros reader, which takes its folder from the
	 * running service, may be reported.
	 */
	@Test
	void registryLoadsTheVendorDecoders() throws Exception {
		FileReadersQuery registry = new FileReadersQuery();
		try {
			registry.afterInit();
		} catch (Exception ex) {
			// The message names the decoders that failed to load, separated by spaces; only words
			// that look like class names of these packages are checked.
			for (String name : ex.getMessage().split(" ")) {
				if (name.startsWith("com.caldelin.") || name.startsWith("gov.") || name.startsWith("org.")) {
					assertEquals("com.caldelin.wim.mikros.MikrosZippedFileReader", name);
				}
			}
		}
		// A decoder that loads is found by its key even when afterInit throws for another.
		assertEquals("com.caldelin.wim.fhwa.FHWACardSplitter", registry.doQuery("fhwa_split").pclassname);
		// No two registry entries share a key: a duplicate would make the set smaller than the
		// list.
		assertEquals(registry.doQueryAll().size(), new HashSet<String>(registry.doQueryAll().getAllKeys()).size());
	}

	/** The decoders each state customization lists load, under keys of their own. */
	@Test
	void customizationDecodersLoadUnderTheirOwnKeys() throws Exception {
		FileReadersQuery registry = new FileReadersQuery();
		try {
			registry.afterInit();
		} catch (Exception ex) {
			// the unloadable ones are checked above
		}
		List<TrafficServerCustomizationDriver> drivers = Arrays.asList(
			new gov.fenriria.traffic.CustomizationDriver(), new gov.syranor.traffic.CustomizationDriver(),
			new gov.obnera.traffic.CustomizationDriver(), new gov.jaldavo.traffic.CustomizationDriver(),
			new gov.miteza.traffic.CustomizationDriver(), new gov.zaltato.traffic.CustomizationDriver(),
			new gov.valnoro.traffic.CustomizationDriver());
		int count = 0;
		for (TrafficServerCustomizationDriver driver : drivers) {
			// one customization runs at a time, beside the built-in decoders
			Set<String> keys = new HashSet<String>(registry.doQueryAll().getAllKeys());
			for (String c : driver.getCustomDatasourceClasses()) {
				// Each listed class needs an accessible no-argument constructor and must be a
				// BasicTrafficFileDecoder, or the test fails here.
				BasicTrafficFileDecoder decoder = (BasicTrafficFileDecoder) Class.forName(c).getDeclaredConstructor().newInstance();
				assertTrue(keys.add(decoder.getInfo().key), c + " reuses the key " + decoder.getInfo().key);
				count++;
			}
		}
		// The total over the seven drivers; adding or dropping a listed decoder changes it.
		assertEquals(17, count);
	}

	/**
	 * A file the decoder cannot read ends the load with a parse exception that keeps the
	 * decoder's own error (here the file and line of a statistical file too short to hold data).
	 */
	@Test
	void aFailingFileEndsTheLoadWithTheDecodersError() throws Exception {
		File f = new File(dir, "F1220517.034");
		// One line, far short of the statistical file's header.
		Files.write(f.toPath(), Arrays.asList("too short"));
		WimnetException ex = assertThrows(WimnetException.class, () -> DecoderRun.run("ecm_s", "-M", f, DecoderRun.station(1)));
		assertEquals(WimnetException.TrafficServerExceptionType.fileReaderParseException.getId(), ex.getExceptionId());
		// The cause keeps the decoder's own exception, with the file that failed.
		FileDecoderException cause = (FileDecoderException) ex.getCause();
		assertEquals(f, cause.file);
	}

	/** A bad record is passed on as an error and the rest of the file still loads; the result spans the vehicles read. */
	@Test
	void aBadRecordDoesNotStopTheFile() throws Exception {
		File f = new File(dir, "site.txt");
		// The middle record has "one" where a number stands, giving one error; the records either
		// side still load.
		Files.write(f.toPath(), Arrays.asList(
			"17/05/2023 08:12:34 1 0 97.5 2 5400 7800 430",
			"17/05/2023 08:12:40 one 0 90 2 5000 7000 400",
			"17/05/2023 09:00:00 2 0 90 2 5000 7000 400"));
		DecoderRun run = DecoderRun.run("hitrac100", "set1", f, DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());
		assertEquals(1, run.errors.size());
		// TimeUtils.newCalendar takes a zero-based month, so 4 is May. firstTime and lastTime come
		// from the two good records.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), run.result.firstTime);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 9, 0, 0, 0).getTimeInMillis(), run.result.lastTime);
	}
}
