/*
 * Holds a list of statistics and answers queries over their index records: the distinct stat
 * names, the first record, and sublists chosen by predicates or by stat name. Each sublist is a
 * new list in the original order, and this list is left unchanged.
 */
package solvedex.opengeodb.statistics;

import solvedex.opengeodb.statistics.OpenGeoDBStatistic.OpenGeoDBStatisticIndexing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

public class OpenGeoDBStatisticList extends ArrayList<OpenGeoDBStatistic> {
    private static final long serialVersionUID =1L;

    public Set<String> getStatIDs() {
        HashSet<String> result = new HashSet<>();
        for (OpenGeoDBStatistic stat : this) {
            result.add(stat.index.stat);
        }
        return result;
    }

    public OpenGeoDBStatisticList select(Iterable<Predicate<OpenGeoDBStatisticIndexing>> filters) {
        OpenGeoDBStatisticList result = new OpenGeoDBStatisticList();
        for (OpenGeoDBStatistic s : this) {
            boolean accept = true;
            // Filters are combined with AND and checking stops at the first failure; an empty
            // filter collection accepts every statistic.
            for(Predicate<OpenGeoDBStatisticIndexing> filter : filters){
                if(!filter.test(s.index)){
                    accept = false;
                    break;
                }
            }
            if (accept) {
                result.add(s);
            }
        }
        return result;
    }

    public OpenGeoDBStatistic getFirstRecord() {
        // Returns null rather than throwing on an empty list; getFirstRecordIndex behaves the same
        // way.
        if (this.size() == 0) {
            return null;
        }
        return this.get(0);
    }

    public OpenGeoDBStatisticIndexing getFirstRecordIndex() {
        if (this.size() == 0) {
            return null;
        }
        return this.get(0).index;
    }

    public OpenGeoDBStatisticList selectStatistic(String statID) {
        OpenGeoDBStatisticList result = new OpenGeoDBStatisticList();
        for (OpenGeoDBStatistic s : this) {
            // Unlike StatFilter, this match ignores case, so "vol" finds both "VOL" and "Vol".
            if (s.index.stat.equalsIgnoreCase(statID)) {
                result.add(s);
            }
        }
        return result;
    }
}
