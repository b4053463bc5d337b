/*
 * Collects pavement-design traffic factors for one site and lane. It owns one instance each of the
 * growth, class distribution, monthly, hourly, axle load and general inputs, plus the project
 * information. Single vehicles enter through addVehicle and hourly totals through
 * addHourlyClassCounts; both feed the class, monthly and hourly factors via addClassCount, while
 * only addVehicle feeds axle-group counts and loads. The getters return the live components, so
 * callers such as the file reader change this object directly.
 */
package org.selvovan.trafload;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

/**
 * Contains traffic factors for use in calculating traffic loads for pavement design.
 * Factors are stored in arrays for vehicle classes 4 to 13.
 */
public class TrafficFactorsFile {

    //==========================
    //constructors
    public TrafficFactorsFile() {
        this(null, null);
    }

    /**
     * Field initializers run before this body, so pi already exists here even though it is
     * declared below.
     */
    public TrafficFactorsFile(String siteid, String siteName) {
        pi.setSiteId(siteid);
        pi.setSiteName(siteName);
    }

    /**
     * Site information is taken from the station, lane and direction from the logging position.
     */
    public void set(String userDescription, TrafficMonitoringStation station, LoggingPosition lp) {
        pi.setSiteId(station.getClientID());
        pi.setSiteName(station.getPostedRouteNumber());
        pi.stationGroupDesc = station.getPrimaryRegionName();
        pi.userDescription = userDescription;
        // station.size() becomes the lane count that the writer prints under NLANES.
        pi.numberoflanes = station.size();
        pi.set(lp);
    }

    /**
     * Each component is created once per object; reset clears contents in place, so references
     * handed out by the getters stay valid.
     */
    private final TrafficGrowthFactors tgf = new TrafficGrowthFactors();
    private final VehicleClassDistributionFactors vcdf = new VehicleClassDistributionFactors();
    private final MonthlyAdjustmentFactors maf = new MonthlyAdjustmentFactors();
    private final HourlyTruckDistribution htdf = new HourlyTruckDistribution();
    private final AxleLoadDistributionFactors alf = new AxleLoadDistributionFactors();
    private final GeneralTrafficInputs gti = new GeneralTrafficInputs();
    private final ProjectInformation pi = new ProjectInformation();

    public String getSiteId() {
        return pi.siteId;
    }

    public String getSiteName() {
        return pi.siteName;
    }

    public int getNumberOfLanes() {
        return pi.numberoflanes;
    }

    public int getLane() {
        return pi.lane;
    }

    public int getDirection() {
        return pi.direction;
    }

    public VehicleClassDistributionFactors getVehicleClassDistribution() {
        return vcdf;
    }

    public MonthlyAdjustmentFactors getMonthlyAdjustmentFactors() {
        return maf;
    }

    public HourlyTruckDistribution getHourlyTruckDistribution() {
        return htdf;
    }

    public TrafficGrowthFactors getTrafficGrowthFactors() {
        return tgf;
    }

    public AxleLoadDistributionFactors getAxleLoadDistributionFactors() {
        return alf;
    }

    public GeneralTrafficInputs getGeneralTrafficInputs() {
        return gti;
    }

    public ProjectInformation getProjectInformation() {
        return pi;
    }
    //=======================

    public void reset() {
        // Project information is not reset, so site, lane and direction survive while all
        // accumulated factors are cleared.
        tgf.reset();
        vcdf.reset();
        maf.reset();
        htdf.reset();
        alf.reset();
        gti.reset();
    }

    /**
     * Levels the monthly, hourly and axle load distributions.
     */
    public void level() {
        maf.level();
        htdf.level(100.0);
        alf.level(100.0);
    }

    public void addVehicle(Vehicle vehicle, boolean addToMAF_VCD_HDF) {
        final int vehclass = vehicle.getVehicleClass();
        // Only classes 4 to 13 with at least two axles are kept, matching the ten-slot arrays
        // indexed by class minus 4; a class 3 or single-axle vehicle is dropped unrecorded.
        if (vehclass <= 3 || vehclass >= 14 || vehicle.numberOfAxles() <= 1) {
            return;
        }

        TimeUtils.DateTimeElements dte = new TimeUtils.DateTimeElements();
        dte.setYMDH(TimeUtils.newCalendar(vehicle.getTime()));

        // With the flag false, the monthly, hourly and wheelbase data are left alone, yet the
        // vehicle count and axle-group data below are still added.
        if (addToMAF_VCD_HDF) {
            addClassCount(dte, vehclass, 1, vehicle.wheelBase());
        }

        vcdf.getClassInfo(vehclass).countVeh_Vehicles += 1.0;
        for (int groupid = 0; groupid < vehicle.numberOfGroups(); groupid++) {
            final int naxles = vehicle.getGroup(groupid).numberOfAxles();
            final int newgroupid = AxleGroupBlockData.convertGroupClass(naxles);
            // -1 marks an axle count with no group slot; such groups add neither a group count nor
            // a load.
            if (newgroupid == -1) {
                continue;
            }

            vcdf.getClassInfo(vehclass).addGroup(newgroupid, 1.0);
            alf.getGroup(newgroupid).add(vehicle.getGroup(groupid).getGroupMass(), dte.month, vehclass);
        }
    }

    public void addHourlyClassCounts(TimeUtils.DateTimeElements dte, int[] vehClassCounts) {
        // Array indices are classes, and a short array skips the missing ones; e.g. an array of
        // length 10 adds classes 4 to 9 only.
        for (int vehClass = 4; vehClass < 14; vehClass++) {
            if (vehClass < vehClassCounts.length) {
                // Hourly totals carry no wheelbase, so zero is added, and countVeh_Vehicles is not
                // raised by this path.
                addClassCount(dte, vehClass, vehClassCounts[vehClass], 0);
            }
        }
    }

    private void addClassCount(TimeUtils.DateTimeElements dte, final int vehClass, final int count, final double sumWBase) {
        vcdf.getClassInfo(vehClass).sumWheelbase += sumWBase;
        maf.add(dte.month, dte.day, dte.hour, vehClass, count);
        htdf.add(dte.hour, count);
    }

    /**
     * The reader stores lane -1 here for a LANE,ALL line.
     */
    public class ProjectInformation {

        public String siteId;
        public String siteName;
        public int numberoflanes;
        public int lane;
        public int direction;
        public int yearOfAnalysis;
        public long runDate;
        public String stationGroupDesc;
        public String userDescription;

        public void set(LoggingPosition lp) {
            lane = lp.getLaneAsInt();
            try {
                // Any exception, including a NullPointerException from a null direction, is
                // swallowed and direction keeps its previous value.
                direction = lp.getDirection().code();
            } catch (Exception e) {
            }
        }

        public String getFullDescription() {
            return stationGroupDesc + " " + yearOfAnalysis;
        }

        public void setSiteId(String value) {
            siteId = value;
        }

        public void setSiteName(String value) {
            siteName = value;
        }

        public void setNumberOfLanes(int value) {
            numberoflanes = value;
        }

        public void setLane(int value) {
            lane = value;
        }

        public void setDirection(int value) {
            direction = value;
        }
    }
}
