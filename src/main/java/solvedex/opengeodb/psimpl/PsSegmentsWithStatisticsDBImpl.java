/*
 * Finds segments that have a given statistic recorded for a given year by plugging a custom query
 * into the segments store's shared query runner. getSegmentsWithStatisticInYear builds the query
 * object, binds it to the segments store and network with init, then executes it.
 */
package solvedex.opengeodb.psimpl;

import solvedex.opengeodb.OpenGeoNetworkID;
import solvedex.opengeodb.PsSegmentsWithStatistics;
import solvedex.traffic.network.GCNetworkSegmentList;

import java.sql.PreparedStatement;

public class PsSegmentsWithStatisticsDBImpl  implements PsSegmentsWithStatistics {

	private final PsOpenGeoDBFactory factory;
	
	public PsSegmentsWithStatisticsDBImpl(PsOpenGeoDBFactory factory) {
		this.factory = factory;
	}
	
	@Override
	public GCNetworkSegmentList getSegmentsWithStatisticInYear(OpenGeoNetworkID networkID, int year, String stat) throws Exception {
		SegmentsWithStatistics s = new SegmentsWithStatistics(year, stat);
		s.init(factory.segments, networkID);
		return s.executeQuery();
		}
	
	static class SegmentsWithStatistics extends PsSegmentsDBImpl.AbstractGetSegments {
		
		final int year;
		final String stat;
		
		SegmentsWithStatistics(int year, String stat) {
			this.year=year;
			this.stat = stat;
		}
	
		@Override
		String getSql() {
			String statisticsTable = parent.factory.sql.SQLCreateTable.STATISTICS_TABLE(networkID.domain);
			String segmentsTable = parent.factory.sql.SQLCreateTable.SEGMENTS_TABLE(networkID.domain);

			// The subquery collects distinct refids of statistics rows for that year and stat with
			// a non-null V00_00; the outer query returns segments whose id is among them.
			String statistics = "SELECT DISTINCT(refid) FROM " + statisticsTable + " WHERE year = ? AND stat = ? AND V00_00 IS NOT NULL";
			return "SELECT " + parent.factory.sql.SEGMENT_FIELDS_WITH_GEOM_25 + " FROM " + segmentsTable
					+ " WHERE id IN (" + statistics+")";
		}
	
		@Override
		void setParams(PreparedStatement ps) throws Exception {
			// Order matches the subquery's two placeholders: year first, then stat.
			ps.setInt(1, year); 
			ps.setString(2, stat);
		}
	}


	
	
}
