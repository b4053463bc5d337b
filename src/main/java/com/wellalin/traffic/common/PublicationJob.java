/*
 * Holds one publication job's key, time, publisher and operation type. It derives the job type
 * from the key prefix, and the year and group description from a parameter string.
 */
package com.wellalin.traffic.common;

public class PublicationJob {
    public String key;
    public long time;
    public String publisher;
    public String operationType;

    public PubJobOperationType getJobType() {
        // The key must be non-null. The part before the first underscore names the type, so
        // "pau_123" gives pau; a key with no underscore or with an unknown prefix gives null.
        int pos = key.indexOf('_');
        if (pos == -1) {
            return null;
        }

        final String typeStr = key.substring(0, pos);
        try {
            return PubJobOperationType.valueOf(typeStr);
        } catch (Exception e) {
            return null;
        }
    }

    public PublicationJobParameter getParameter() {
        return this.parameter;
    }

    private final PublicationJobParameter parameter = new PublicationJobParameter();

    public int getYear() {
        return parameter.getYear();
    }

    @Override
    public String toString() {
        return key;
    }

    public String summary() {
        if (this.parameter == null) {
            return this.key;
        }

        return this.parameter.toString();
    }

    public static class PublicationJobParameter {
        private String p;
        private int year;
        private String stationGroupDesc;

        public int getYear() {
            return this.year;
        }

        public String getStationGroupDescription() {
            return this.stationGroupDesc;
        }

        /**
         * Expects the form "2019 - North": the first four characters give the year, and everything
         * from index 7 gives the group description. Shorter or non-numeric input leaves the year
         * and description at their earlier values, but the raw string is always stored.
         */
        public void set(final String value) {
            try {
                this.year = Integer.parseInt(value.substring(0, 4));
                try {
                    this.stationGroupDesc = value.substring(7);
                } catch (Exception e2) {
                }
            } catch (Exception e) {

            }
            this.p = value;
        }

        public void set(final int year, final String stationGroupDesc) {
            set(year + " - " + stationGroupDesc);
        }

        @Override
        public String toString() {
            return this.p;
        }

        public String toUpperCase() {
            return this.p != null ? this.p.toUpperCase() : null;
        }
    }

    public enum PubJobOperationType implements NameDescriptionInterface {
        pau, standardvolumes, standardclasses, austwimreport, auswim, annualstats, annualspeed, futureaadt, upload,
        importarchive, testimportxml;

        @Override
        public String getId() {
            return name();
        }

        @Override
        public String getDescription() {
            return name();
        }

    }


}
