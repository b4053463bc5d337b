package com.wellalin.traffic.actions.download;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules CSV of the time filter export, read back as the bulk time filter import reads it.
 */
class TimeFiltersDownloadTest
{
	@Test
	void aLocationRuleIsReadBackAtTheLocation(@TempDir File dir) throws Exception
	{
		TimeFilterDayRule rule = new TimeFilterDayRule(TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis());
		rule.setDescription("roadworks");
		File csv = new File(dir, "rules.csv");
		try (PrintWriter out = new PrintWriter(csv))
		{
			// as the export writes the rules of a location-level and of a station-level filter
			TimeFiltersDownload.writeRuleAsCSV(out, rule, "s01", 42, "lanes", 3);
			TimeFiltersDownload.writeRuleAsCSV(out, rule, "s01", -1, "stations", 4);
		}

		List<TimeFilterDayRule> read = TimeFiltersDownload.loadRulesAsCSV(csv);

		assertEquals(TimeFilterGroupLevel.LOCATION, read.get(0).getLevel());
		assertEquals("42", read.get(0).getObjectId());
		assertEquals(TimeFilterGroupLevel.STATION, read.get(1).getLevel());
		assertEquals("s01", read.get(1).getObjectId());
	}
}
