package com.wellalin.traffic.common;

import java.util.Comparator;

/**
 * A set of LoggingPosition comparators for various situations when locations
 * need to be sorted.
 *
 */
public class LoggingPositionComparators {

    static class SortByChannelID implements Comparator<LoggingPosition> {

        @Override
        public int compare(LoggingPosition o1, LoggingPosition o2) {
            // Subtraction serves as the comparison; very large positive and negative channel
            // numbers together could overflow and reverse the order.
            return o1.getChannel() - o2.getChannel();
        }
    }

    /**
     * Sorts by increasing location ID.
     */
    static class SortByLocID implements Comparator<LoggingPosition> {

        @Override
        public int compare(LoggingPosition o1, LoggingPosition o2) {
            return o1.getId() - o2.getId();
        }
    }

    /**
     * Sorts by increasing direction to, then by increasing lane number.
     */
    static class SortByDirectionThenLane implements Comparator<LoggingPosition> {

        @Override
        public int compare(LoggingPosition o1, LoggingPosition o2) {
            int result = o1.getDirection(true) - o2.getDirection(true);
            if (result != 0) {
                return result;
            }
            return o1.getLaneAsInt() - o2.getLaneAsInt();
        }
    }

    static class CustomLocationSorterRHD extends CustomLocationSorter {

        @Override
        public int compare(LoggingPosition o1, LoggingPosition o2) {
            if (o1 == null || o2 == null) {
                return compareNulls(o1, o2);
            }

            int c1 = o1.getDirection(true);
            int c2 = o2.getDirection(true);
            // Direction codes decide first; lane order only breaks ties within one direction.
            int r = compareDirs(c1, c2);

            if (r != 0) {
                return r;
            }

            //higher lane first in positive directions, lower lane first otherwise
            return ((positiveDirection(c1)) ? 1 : -1) * (o2.getLaneAsInt() - o1.getLaneAsInt());
        }

        /**
         * Compares direction codes; RHD sorts higher codes first.
         */
        protected int compareDirs(int c1, int c2) {
            return c2 - c1;
        }

        /**
         * Does the direction code count as a positive direction?
         */
        protected boolean positiveDirection(int c1) {
            // Codes below 4 and code 8 count as positive; all others, including 4 to 7, are
            // negative.
            return c1 < 4 || c1 == 8;
        }

        private int compareNulls(Object o1, Object o2) {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                // Nulls sort before any position.
                return -1;
            }
            return 1;
        }
    }

    static class CustomLocationSorterLHD extends CustomLocationSorterRHD {

        @Override
        protected int compareDirs(int c1, int c2) {
            return c1 - c2;
        }

        /**
         * The opposite of the RHD positive direction.
         */
        @Override
        protected boolean positiveDirection(int c1) {
            // Every code that is positive for RHD is negative here, so the lane order within each
            // direction is reversed.
            return !super.positiveDirection(c1);
        }
    }

    /**
     * @return a Comparator which sorts LoggingPositions by increasing ChannelID
     */
    public static Comparator<LoggingPosition> getSortByChannelID() {
        return new SortByChannelID();
    }

    /**
     * @return a Comparator which sorts logpos's by Id
     */
    public static Comparator<LoggingPosition> getSortByLocID() {
        return new SortByLocID();
    }

    /**
     * @return a Comparator which sorts logpos's by increasing direction to, then
     * by increasing lane number.
     * @see #getSortByDrivingDirection(boolean)
     */
    public static Comparator<LoggingPosition> getSortByDirectionThenLane() {
        return new SortByDirectionThenLane();
    }

    /**
     * Special comparator for use with data from RHD roads. The sort order is
     * direction-then-lane, with higher direction codes first; within a
     * positive direction higher lanes come first, otherwise lower lanes.
     *
     * @see #getSortByLHD()
     * @see #getSortByDrivingDirection(boolean)
     */
    public static CustomLocationSorter getSortByRHD() {
        return new CustomLocationSorterRHD();
    }

    /**
     * The counterpart of {@link #getSortByRHD()} for LHD-pattern
     * countries/regions: lower direction codes first and the lane order
     * reversed.
     *
     * @see #getSortByRHD()
     * @see #getSortByDrivingDirection(boolean)
     */
    public static CustomLocationSorter getSortByLHD() {
        return new CustomLocationSorterLHD();
    }

    /**
     * Chooses the sort order for the driving direction.
     *
     * @param rightHandDriving true for RHD, false for LHD
     * @return sort order which is either {@link #getSortByRHD() } or
     * {@link #getSortByLHD() } as appropriate.
     */
    public static CustomLocationSorter getSortByDrivingDirection(boolean rightHandDriving) {
        return (rightHandDriving) ? getSortByRHD() : getSortByLHD();
    }
}
