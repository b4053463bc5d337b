/*
 * Builds predicates over a statistic's index record for OpenGeoDBStatisticList.select, which keeps
 * a statistic only if every predicate passes. getTCandStat pairs a TC filter with a stat filter,
 * so both must match.
 */
package solvedex.opengeodb.statistics;

import solvedex.opengeodb.statistics.OpenGeoDBStatistic.OpenGeoDBStatisticIndexing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

public class OpenGeoDBStatisticFilterFactory {

    public static Predicate<OpenGeoDBStatisticIndexing> getTC(int tc) {
        return new TCFilter(tc);
    }

    public static Predicate<OpenGeoDBStatisticIndexing> getStat(String stat) {
        return new StatFilter(stat);
    }

    public static Collection<Predicate<OpenGeoDBStatisticIndexing>> getTCandStat(int tc, String stat){
        ArrayList<Predicate<OpenGeoDBStatisticIndexing>> l = new ArrayList<>();
        l.add(getTC(tc));
        l.add(getStat(stat));
        return l;
    }
    
    static class TCFilter implements Predicate<OpenGeoDBStatisticIndexing> {

        private final int TC;
        
        TCFilter(int _TC){
            this.TC = _TC;
        }
        
        @Override
        public boolean test(OpenGeoDBStatisticIndexing t) {
            // The match is exact, so a filter built with -1 selects only statistics that are not
            // TC dependent.
            return t.TC == TC;
        }

    }

    static class StatFilter implements Predicate<OpenGeoDBStatisticIndexing> {

        private final String stat;

        StatFilter(String _stat) {
            // The name is upper-cased once here and compared case-sensitively, so it matches only
            // stats stored in upper case: "vol" matches "VOL" but not "Vol".
            this.stat = _stat.toUpperCase();
        }

        @Override
        public boolean test(OpenGeoDBStatisticIndexing t) {
            return this.stat.equals(t.stat);
        }

    }
}
