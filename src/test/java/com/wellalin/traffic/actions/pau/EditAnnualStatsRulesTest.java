/*
 * Edits the annual statistics rules of 2015 through the console, then reads them back both from
 * the year's properties file and from the rules that the service's computer holds. Once factors
 * are locked, the console refuses any further edit, and it also refuses a month outside 1 to 12.
 */
package com.wellalin.traffic.actions.pau;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "editannualstatsrule": the console edits the rules of a year, kept in the year's file.
 */
class EditAnnualStatsRulesTest {

	@TempDir
	File dir;

	@Test
	void editsTheRulesOfAYearAndKeepsThem() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		// The console keeps each year's rules in this folder, which must exist before the first
		// edit.
		new File(dir, "annualstatshistory").mkdirs();

		assertEquals("ok\r\n", fx.run("editannualstatsrule", "2015,seasonalmonth,11"));
		assertEquals("ok\r\n", fx.run("editannualstatsrule", "2015,usesdhvfactors,false"));
		assertEquals("ok\r\n", fx.run("editannualstatsrule", "2015,lockfactors,true"));
		// After lockfactors is set to true, a further edit is refused until the year is unlocked.
		assertTrue(fx.run("editannualstatsrule", "2015,seasonalmonth,3").startsWith("ERROR: You must first unlock this year's traffic factors"));
		// Month 13 is refused, so the saved month stays the one set by the first edit.
		assertTrue(fx.run("editannualstatsrule", "2015,seasonalmonth,13").startsWith("ERROR: Invalid month 13"));

		Properties saved = PropertiesIO.load(new File(dir, "annualstatshistory/2015.properties"));
		// The month 11 given in the command is stored as 10, one less, both in the file and in the
		// rules.
		assertEquals("10", saved.getProperty("stations.factors.seasonalstartmonth"));
		AnnualStationStatisticsYearHistory.AnnualProcessRules rules = fx.service.getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(2015);
		assertEquals(10, rules.startMonthForSeasonalFactors);
		assertFalse(rules.usePeakHourFactoringForShortTerm);
		assertFalse(rules.canEditStationFactors);
		// Year 2016 was never locked, so its station factors can still be edited.
		assertTrue(fx.service.getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(2016).canEditStationFactors);
	}
}
