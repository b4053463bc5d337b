package solvedex.opengeodb.statistics;

import java.util.function.LongSupplier;

public class OpenGeoDBStatistic extends OpenGeoDBValue {

    /**
     * Key fields of a statistic; getAsLong exposes recid as its numeric identity.
     */
    public static class OpenGeoDBStatisticIndexing implements LongSupplier {
        public long recid;
        public long referenceid;
        public int year;
        public String stat;
        public TypeOfStatisticEnum stattype;

        @Override
        public final long getAsLong() {
            return recid;
        }

        public int hour = -1; // -1 means the stat is not hour dependent. And hour is hour beginning, i.e. 0,1,...23

        public int TC = -1; // -1 means the stat is not TC dependent

        public long batchid;
        
        @Override
        public String toString(){
            return year + " " + stat + " " + TC+ " " + hour;
        }
    }

    public final OpenGeoDBStatisticIndexing index = new OpenGeoDBStatisticIndexing();

    public OpenGeoDBStatistic() {
        // One value slot per month, indexed January = 0.
        super(12);
    }

    /**
     * Month must be 0..11, otherwise ArrayIndexOutOfBoundsException.
     */
    public void setMonthValue(int monthJanEq0, double value) {
        values[monthJanEq0].value = value;
    }
}
