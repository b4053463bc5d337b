/*
 * Checks a sequenced search of a field tech's day in the survey schedule against a PostgreSQL test
 * database. The test rebuilds a schema of its own and loads the table script from PsBase's
 * resources into it. It points the wellalin database settings at that schema and stores two
 * surveys for the same day and installer, with sequences 0 and 1. The search must return only the
 * one with sequence 1.
 */
package com.wellalin.traffic.ps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;

import bias.app.BIAS;
import bias.app.BIASConfiguration;
import bias.security.User;

/** Surveys kept in the survey schedule over the PostgreSQL test database, in a schema of their own. */
class StandardPsSurveyScheduleTest {

	static final String SCHEMA = "ps_survey_schedule_test";

	@Test
	void aSequencedSearchOfAFieldTechsDayGivesOnlyTheSequencedSurveys(@TempDir Path dir) throws Exception {
		// Dropping the schema with CASCADE before creating it clears anything left in it, so the
		// tables start empty.
		StandardPsSiteTest.exec("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		StandardPsSiteTest.exec("CREATE SCHEMA " + SCHEMA);
		String url = StandardPsSiteTest.URL + "?currentSchema=" + SCHEMA;
		try (InputStream in = PsBase.class.getResourceAsStream("wellalin-postgresql.sql");
				Connection c = DriverManager.getConnection(url, "postgres", ""); Statement st = c.createStatement()) {
			// The script is split at a semicolon followed by optional whitespace and a newline, so
			// each statement has to end its line with the semicolon.
			for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n")) {
				// Chunks holding only -- comment lines and whitespace are skipped instead of being
				// sent to the database.
				if (sql.replaceAll("(?m)^--.*$", "").trim().length() > 0) st.execute(sql);
			}
		}
		Path ini = dir.resolve("bias.ini");
		Files.writeString(ini, "database.name.wellalin = " + url + "\ndatabase.wellalin.type = postgresql\n"
				+ "database.wellalin.driver = org.postgresql.Driver\ndatabase.wellalin.username = postgres\n");
		// BIAS is initialised from this file so the schedule's wellalin connection reaches the
		// test schema through currentSchema.
		BIAS.init(new BIASConfiguration(ini.toFile()));
		try {
			StandardPsSurveySchedule schedule = new StandardPsSurveySchedule();
			schedule.init(new StandardPsSiteTest.StoreService(dir.toFile(), "normal"));
			for (int sequence = 0; sequence < 2; sequence++) {
				TrafficSurvey survey = new TrafficSurvey();
				survey.setStationId("S" + sequence);
				survey.setTypeOfSurvey("volume");
				// Months count from 0 here, so both surveys start on 2 March 2020, the day
				// 20200302 searched for below.
				survey.setScheduledStartTime(TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis());
				survey.setSequenceId(sequence);
				survey.field.tech_install = "JB";
				schedule.newSurvey(new User("tester"), survey);
			}

			TrafficSurveyList found = new TrafficSurveyList();
			schedule.getSurveys(PsSurveySearchKey.BY_MESC_SEQUENCED_USER, new Object[] { "JB", "20200302" }, found);
			assertEquals(1, found.size());
			assertEquals(1, found.getSurvey(0).getSequenceId());
		} finally {
			// The registered wellalin connection and the schema are removed even when an assertion
			// fails.
			DataSourceManager.removeJdbc("wellalin");
			StandardPsSiteTest.exec("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		}
	}
}
