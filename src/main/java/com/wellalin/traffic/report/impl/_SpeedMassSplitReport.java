package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;

/**
 * Reuses the speed-by-mass reporting unchanged; only the report identity and listing options
 * differ.
 */
public class _SpeedMassSplitReport extends _SpeedMassReport {

	public _SpeedMassSplitReport() {
	}


	@Override
	public ReportInfo getInfo() {
		// This identity takes no parameters, so the parent's assertString and assertInt calls
		// would fail unless the request supplies them elsewhere.
		ReportInfo result =
			new ReportInfo(
				"speedbymasssplit",
				/*version*/ "1",
				null,
				/*grouplevel*/false,
				/*monthly*/false,
				true,
				/*canresume*/false,
				/*simplesort*/false,
				/*report*/true,
				/*comments*/true,
				/*outputerrors*/true,
				/*canfilter*/false,
				/*advancedFilters*/false,
				/*turningfriendly*/true,
				/*metricfield*/true,
				/*downloadable*/true,
				1067,
						1068);
		return result;
	}
}
