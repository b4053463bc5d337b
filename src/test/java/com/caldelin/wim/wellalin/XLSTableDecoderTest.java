/*
 * Checks that XLSTableDecoder.split stops with a FileDecoderException carrying the row number when
 * a row's start time cannot be read. A proxied PsSite answers only the station search. A service
 * that hands out this site is installed through WimnetWebHelper before the workbook is split.
 */
package com.caldelin.wim.wellalin;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.processor.FileDecoderException;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsSite;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XLSTableDecoderTest {

	@TempDir
	File dir;

	/** A row whose start time does not parse stops the file with its row number, not dropped unseen. */
	@Test
	void rowWithUnparseableStartTimeIsReported() throws Exception {
		// For getStations the handler returns 0 when the method returns int and null otherwise;
		// any other method throws UnsupportedOperationException with the method's name.
		PsSite site = (PsSite) Proxy.newProxyInstance(PsSite.class.getClassLoader(), new Class<?>[] { PsSite.class },
				(p, m, a) -> {
					// only the station search; other lookups fail, as without a service
					if (m.getName().equals("getStations")) return m.getReturnType() == int.class ? 0 : null;
					throw new UnsupportedOperationException(m.getName());
				});
		WimnetWebHelper.setWimnetService(new WimnetServiceImpl() {
			@Override
			public PsFactory getPs() {
				return new PsFactory() {
					@Override
					public PsSite getPsSite() {
						return site;
					}
				};
			}
		});
		// Row 1 is the header and row 2 has a start in year/month/day/hhmm form; row 3's "17 May
		// 2023" is the start expected to fail, hence line number 3.
		File f = DecoderRun.workbook(new File(dir, "t.xlsx"), "s", "|id|dir||start|hours|volume",
				"|12|n||2023/05/17/0800|24|100", "|12|s||17 May 2023|24|90");
		WimnetProgressMeter meter = new WimnetProgressMeter(null, null, "test", null, null, 0, null, false, null);
		FileDecoderException ex = assertThrows(FileDecoderException.class,
				() -> new XLSTableDecoder().split(f, dir, meter.createCounter(1000)));
		assertEquals(3, ex.lineNumber);
	}
}
