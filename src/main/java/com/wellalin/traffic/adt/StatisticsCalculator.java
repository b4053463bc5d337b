package com.wellalin.traffic.adt;

/**
 * Base for annual statistics over one station's volume and truck grids; subclasses supply the
 * actual measures.
 */
public abstract class StatisticsCalculator {
    public enum IncompleteDataResolution {
        explode,
        useannual,
        usehistory

    };
    private AnnualTallyGrid volumegrid;
    private AnnualTallyGrid truckgrid;
    private int[][] vehClassByMonth;
    private String name;

    /**
     * Stores the volume and truck grids and the vehicle class counts,
     * then hands them on to doSetData.
     */
    public final void setData(boolean NE_or_SW,
            AnnualTallyGrid volumes,
            AnnualTallyGrid trucks,
            int[][] vehClassByMonth,
            IncompleteDataResolution expandDataResolution) throws IncompleteDataException {
        // The grids and class counts are stored before doSetData runs, so the getters already
        // return the new data even if that check throws.
        this.volumegrid = volumes;
        this.truckgrid = trucks;
        this.vehClassByMonth = vehClassByMonth;
        doSetData(NE_or_SW, volumes, trucks, vehClassByMonth, expandDataResolution);
    }

    public double[][] getAverageDaysOfWeek(int minhoursInDay_MaximumIs24) throws Exception {
        return volumegrid.getAverageDaysOfWeek(minhoursInDay_MaximumIs24);
    }

    public double[][][] getAverageDaysOfWeekOfMonth(int minhoursInDay_MaximumIs24) throws Exception {
        return volumegrid.getAverageDaysOfWeekOfMonth(minhoursInDay_MaximumIs24);
    }

    /**
     * By default only checks that the volume grid covers a complete year.
     */
    protected void doSetData(boolean NE_or_SW,
            AnnualTallyGrid volumes,
            AnnualTallyGrid trucks,
            int[][] vehClassByMonth,
            IncompleteDataResolution expandDataResolution) throws IncompleteDataException {
        assertCompleteYear(volumes);
    }

    public AnnualTallyGrid getVolumeData() {
        return volumegrid;
    }

    public AnnualTallyGrid getTruckData() {
        return truckgrid;
    }

    public int[][] getVehClassByMonth() {
        return vehClassByMonth;
    }

    public void setName(String value) {
        name = value;
    }

    public String getName() {
        return name;
    }

    /**
     * Annual average daily traffic
     */
    public abstract double AADT()
            throws Exception;

    /**
     * Raw vehicle count for year
     */
    public abstract double RawCount()
            throws Exception;

    /**
     * Raw vehicle count for year including calculated hour
     */
    public abstract double RawCount(int hour)
            throws Exception;

    /**
     * Annual average weekday traffic
     */
    public abstract double AAWT()
            throws Exception;

    /**
     * Annual average weekday traffic, including calculated hour
     */
    public abstract double AAWT(int hour)
            throws Exception;

    /**
     * Annual average weekday truck traffic
     */
    public abstract double AAWTT(int hour)
            throws Exception;

    /**
     * Average of every day in that month
     */
    public abstract double ADTM(int month)
            throws Exception;

    /**
     * Average of every weekday in that month
     */
    public abstract double AWTM(int month)
            throws Exception;

    /**
     * Average of every matching weekday in the month
     */
    public abstract double AWTM(int month, int dayOfWeek)
            throws Exception;

    /**
     * Average of every weekday truck traffic in that month
     */
    public abstract double AWTTM(int month, int dayOfWeek)
            throws Exception;

    /**
     * Average of every day in that month
     */
    public abstract double ADT(int month, int dayOfWeek)
            throws Exception;

    /**
     * Average of every weekday in the year
     */
    public abstract double AWT()
            throws Exception;

    /**
     * Annual Average Daily Truck Traffic
     */
    public abstract double AADTT()
            throws Exception;

    /**
     * Average of mean truck traffic of the supplied month
     */
    public abstract double AADTTM(int month)
            throws Exception;

    /**
     * Average of mean of given hour traffic for the given
     * weekday of the given month out of the entire year of
     * data is returned.
     */
    public abstract double AADTDH(int month, int dayOfWeek, int hour)
            throws Exception;

    public abstract double HourlyTrafficAlldays(int hour)
            throws Exception;

    public abstract double HourlyTrafficWeekdays(int hour)
            throws Exception;

    public abstract double error(double Z_factor)
            throws Exception;

    /**
     * Throws on the first day and hour that has no tally, scanning day by day and then hour by
     * hour within each day.
     */
    protected void assertCompleteYear(AnnualTallyGrid _grid) throws IncompleteDataException {
        for (int d = 0; d < _grid.getDaysInYear(); d++) {
            short[] status = _grid.getTallyStatus(d);
            for (int h = 0; h < 24; h++) {
                // status 0: no tally for this hour
                if (status[h] == 0) {
                    throw IncompleteDataException.day_hour(d,h);
                }
            }
        }
    }

    /**
     * Percent of AADT that is truck traffic (AADTT), 0 if either fails.
     */
    public double getPercentCV() {
        try {
            // Multiplying by 100 first gives a percentage: AADTT 150 over AADT 1000 gives 15.
            return 100 * AADTT() / AADT();
        } catch (Exception ex) {
            return 0;
        }
    }
}
