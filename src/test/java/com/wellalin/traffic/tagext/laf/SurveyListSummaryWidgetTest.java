/*
 * Builds one successful survey for station S1 and renders SurveyListSummaryWidget tables from it.
 * The volume case turns on the class-by-hour handler and the download link, and expects a value in
 * the sixth column. The speed case gives the station two mainlane logging positions, 1 and 5. It
 * expects the rendered speed handler call to carry the station id in lower case, quoted as &apos;,
 * along with the position numbers.
 */
package com.wellalin.traffic.tagext.laf;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.common.TrafficSurveyType;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

public class SurveyListSummaryWidgetTest {

	/** One successful survey of station S1 in May 2023. */
	static TrafficSurveyList oneSurvey(TrafficSurveyType type) {
		TrafficSurvey survey = new TrafficSurvey();
		survey.setSurveyId(1);
		survey.setStationId("S1");
		survey.setTypeOfSurvey(type);
		survey.setOfficeStatus(TrafficSurveyStatus.STATUS_SUCCESS);
		survey.setScheduledStartTime(2023, 4, 1, 0);
		TrafficSurveyList surveys = new TrafficSurveyList();
		surveys.add(survey);
		return surveys;
	}

	@Test
	public void volumeSurveyKeepsTheDownloadUnderItsHeader() {
		TrafficSurveyList surveys = oneSurvey(TrafficSurveyType.volume);

		SurveyListSummaryWidget widget = new SurveyListSummaryWidget(new User("admin"));
		widget.options.onClick_ClassByHour = "showClassByHour";
		widget.options.showDownloadLink = true;
		// The last two arguments are null; the table is built from the station and survey list
		// alone.
		HTMLTable table = widget.toTable(new TrafficMonitoringStation(0), surveys, null, null);

		// Year, Month, Office Status, Summary, Class by hour, download
		assertNotNull(table.getBodyRow(0).getCell(5).getValue());
	}

	@Test
	public void eachDirectionsSpeedLinkNamesItsDirection() {
		TrafficSurveyList surveys = oneSurvey(TrafficSurveyType.speed);
		// a station logging north and south bound
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.getLoggingPositions()._addPosition(new LoggingPosition(1, LanePurpose.mainlane, 1));
		station.getLoggingPositions()._addPosition(new LoggingPosition(5, LanePurpose.mainlane, 2));

		SurveyListSummaryWidget widget = new SurveyListSummaryWidget(new User("admin"));
		widget.options.onClick_SpeedSummary = "showSpeed";
		StringWriter html = new StringWriter();
		HTMLRenderer.render(html, widget.toTable(station, surveys, null, null));

		// The quotes around the station id come out escaped as &apos; in the rendered HTML, and
		// "S1" appears as "s1".
		assertTrue(html.toString().contains("showSpeed(&apos;s1&apos;, 1, 1, 5)"), html.toString());
	}
}
