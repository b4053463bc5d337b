/*
 * Builds request URIs with the supplier-facing builder, parses them back and checks that object
 * type, id, date path, query parameters and tally duration come out as built. It also covers index
 * URIs, whose trailing segment chooses the child type, and the requests that the parser refuses
 * with IllegalArgumentException.
 */
package solvedex.gcfuri.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.wellalin.traffic.thirdparty.gcfm.GCFUriBuilderForTrafficServer;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.TallyDurationEnum;

class GCFUriParserTest {

	@Test
	void urisBuiltForTheSupplierParseBackToTheSameRequest() {
		String daily = GCFUriBuilderForTrafficServer.toStationDailyURI("abc", "ST 01", 2021, 3, 15, 7);
		// The supplier id becomes the host with a supplier suffix, the date parts follow the
		// station id as path segments, and the duration becomes the query.
		assertEquals("gcf://abc.supplier/counts/station/ST 01/2021/3/15?duration=7", daily);
		GCFCountsSelectedPeriodUri u = (GCFCountsSelectedPeriodUri) GCFUriParser.parse(daily);
		assertEquals(GeoType.station, u.object_type);
		assertEquals("ST 01", u.getObjectID());
		assertEquals("counts/station/ST 01/2021/3/15", u.toURIPathString());
		assertEquals("duration=7", u.getParams());

		String yearly = GCFUriBuilderForTrafficServer.toStationYearlyCountsURI("abc", "X", 2020);
		// The yearly request asks for hourly tallies through td=hr, which parses to the hr
		// duration.
		assertEquals("gcf://abc.supplier/counts/station/X/2020?td=hr", yearly);
		assertEquals(TallyDurationEnum.hr, ((GCFCountsSelectedPeriodUri) GCFUriParser.parse(yearly)).responseTD);

		String survey = GCFUriBuilderForTrafficServer.toSurveyURI("abc", 42, true);
		assertEquals("gcf://abc.supplier/survey/station/42?observations=all", survey);
		GCFUri s = GCFUriParser.parse(survey);
		// Passing true keeps the query attached to the path string.
		assertEquals("survey/station/42?observations=all", s.toURIPathString(true));
		// A stored path with its query reads back without a separate query.
		assertEquals(survey.substring(survey.indexOf("/survey")), GCFUriParser.parsePathAndParams("/" + s.toURIPathString(true), (String) null).toString());
	}

	@Test
	void indexUrisSelectTheChildTypeAndRejectUnknownRequests() {
		GCFUri index = GCFUriParser.parsePathAndParams("/index/region/VIC/segment", new HashMap<>());
		assertTrue(index instanceof GCFIndexUri);
		assertEquals(GeoType.region, index.object_type);
		// The segment after the object id chooses the child type; when only a type follows index,
		// as in /index/route, that type is the effective one.
		assertEquals(GeoType.segment, index.getEffectiveGEO());
		assertEquals(GeoType.route, GCFUriParser.parsePathAndParams("/index/route", (String) null).getEffectiveGEO());
		// "network" is not a GeoType: the index still parses, without an object type.
		assertNull(GCFUriParser.parsePathAndParams("/index/network/all", (String) null).getEffectiveGEO());

		// Refused: a scheme other than gcf, an unknown first path segment, and month 13 in a date
		// path.
		assertThrows(IllegalArgumentException.class, () -> GCFUriParser.parse("http://abc/counts/station/X"));
		assertThrows(IllegalArgumentException.class, () -> GCFUriParser.parsePathAndParams("/unknown/station/X", (String) null));
		assertThrows(IllegalArgumentException.class, () -> GCFUriParser.parsePathAndParams("/counts/station/X/2020/13", (String) null));
	}
}
