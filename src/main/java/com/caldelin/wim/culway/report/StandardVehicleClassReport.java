/*
 * Accumulates per-vehicle statistics for one vehicle class: counts by load category and hour,
 * pavement loading and freight sums, axle and group totals, and gross mass, overload and speed
 * histograms. addVehicle sorts each vehicle into exactly one category, checking in the order GVM
 * overload, group overload, unloaded, then legal, and updates the matching tallies. addResult
 * folds another report's histograms, counts, sums and group tallies into this one. The getters
 * then sum across hours or categories on demand.
 */
package com.caldelin.wim.culway.report;

import com.caldelin.wim.culway.CulwayLegalLoadCalculator;
import com.wellalin.traffic.common.FreightCalculator;
import com.wellalin.traffic.common.SpeedLimiter;
import com.wellalin.traffic.common.Vehicle;
import com.ixnovia.math.Histogram;

public class StandardVehicleClassReport {
    /**
     * Category indices: count uses 0..3, but the loading and freight arrays have only three slots,
     * so slot OVL (2) holds both GVM- and group-overloaded vehicles; EITHER is not referenced in
     * this class.
     */
    public static final int UNL = 0,
                            LEG = 1,
                            GVM = 2,
                            GRP = 3,
                    EITHER = 4;
    public static final int OVL = GVM;
    
    /**
     * Field initializers run before the constructor body, so the histograms are built with 150
     * here; changing this later does not resize existing histograms.
     */
    public int NUMBER_OF_BINS = 150;
    
    /**
     * Rows are categories 0..3 and columns are hours 0..23.
     */
    private int[][] count = new int[4][24]; //Limits, Period
    private double esa[] = new double[3];
    private double sa_cemented[] = new double[3];
    private double sa_asphalt[] = new double[3];
    private double sa_subgrade[] = new double[3];
    
    private double freight[] = new double[3];
    /**
     * Index g counts vehicles having a group at position g; only the first eight positions are
     * kept.
     */
    private int countGroups[] = new int[8];
    private int countGroupsOverloaded[] = new int[8];
    private int numgroups = 0;
    private int numaxles = 0;
    
    private double tare;

    private Histogram m_GVM = null;
    private Histogram m_AboveMassLimit = null;
    private Histogram totalSpeeds = null;
    private Histogram hourlySpeeds[] = new Histogram[24];
    
    private CulwayLegalLoadCalculator legal;
    private FreightCalculator freightCalculator;
    private SpeedLimiter speedLimit;
    private int aboveLimit;
    
    /**
     * Every histogram gets NUMBER_OF_BINS and the bin size passed in, and all 24 hourly speed
     * histograms share speedbin.
     */
    public StandardVehicleClassReport(double gvmbin, double gvmOverloadBin, double speedbin, CulwayLegalLoadCalculator lc, SpeedLimiter sl) {
        m_GVM = new Histogram(0, NUMBER_OF_BINS, gvmbin);
        m_AboveMassLimit = new Histogram(0, NUMBER_OF_BINS, gvmOverloadBin);
        totalSpeeds = new Histogram(0, NUMBER_OF_BINS, speedbin);
        for (int b = 0;b<24;b++) {
            hourlySpeeds[b] = new Histogram(0, NUMBER_OF_BINS, speedbin);
        }
        legal = lc;
        freightCalculator = new FreightCalculator();
        speedLimit = sl;
    }
    
    /**
     * period indexes both hourlySpeeds and the count columns, so it must be 0..23. Axle, group,
     * speed, gross mass and tare tallies are taken for every vehicle before it is classified.
     */
    public void addVehicle(Vehicle vehicle, int period) throws Exception {
        final double tolerance = 0.0;
        numaxles += vehicle.numberOfAxles();
        numgroups += vehicle.numberOfGroups();
        
        double newFreight = freightCalculator.calculateFreight(vehicle);
        
        m_GVM.add(vehicle.grossMass());
        totalSpeeds.add(vehicle.getSpeed());
        hourlySpeeds[period].add(vehicle.getSpeed());
        if (speedLimit.testLimit(vehicle) > 0)
            aboveLimit++;
        
        tare += vehicle.getTareMass();
        
        // The checks are exclusive and ordered, so a vehicle that is over both GVM and a group
        // limit counts only under GVM.
        if (legal.overloadedGVM(vehicle, tolerance)) {
            
            count[OVL][period]++;
            
            esa[OVL] += vehicle.getESA();
            sa_cemented[OVL] += vehicle.getSA_Cemented();
            sa_asphalt[OVL] += vehicle.getSA_Asphalt();
            sa_subgrade[OVL] += vehicle.getSA_Subgrade();
            
            freight[OVL] += newFreight;
            
            // Only GVM-overloaded vehicles feed this histogram; group-only overloads do not.
            double amountOfOverloading = legal.degreeOfGVMOverloading(vehicle, tolerance);
            m_AboveMassLimit.add(amountOfOverloading);
        }
        else if (legal.overloadedGroup(vehicle, 0, true)) {
            
            count[GRP][period]++;
            
            // Group-overloaded vehicles are counted under GRP but their loading and freight go
            // into slot OVL.
            esa[OVL] += vehicle.getESA();
            sa_cemented[OVL] += vehicle.getSA_Cemented();
            sa_asphalt[OVL] += vehicle.getSA_Asphalt();
            sa_subgrade[OVL] += vehicle.getSA_Subgrade();
            
            freight[OVL] += newFreight;
            
            // count overloaded axle groups
            for (int g=0; g<vehicle.numberOfGroups(); g++) {
                // Positions beyond the eighth are skipped, so a ten-group vehicle updates at most
                // indices 0..7.
                if (g < countGroupsOverloaded.length
                        && vehicle.getGroup(g).isOverloaded())
                    countGroupsOverloaded[g]++;
            }
        }
        else if (legal.unloaded(vehicle, 0)) {
            count[UNL][period]++;
            
            esa[UNL] += vehicle.getESA();
            sa_cemented[UNL] += vehicle.getSA_Cemented();
            sa_asphalt[UNL] += vehicle.getSA_Asphalt();
            sa_subgrade[UNL] += vehicle.getSA_Subgrade();
            
            freight[UNL] += newFreight;
        }
        else {
            count[LEG][period]++;
            
            esa[LEG] += vehicle.getESA();
            sa_cemented[LEG] += vehicle.getSA_Cemented();
            sa_asphalt[LEG] += vehicle.getSA_Asphalt();
            sa_subgrade[LEG] += vehicle.getSA_Subgrade();
            
            freight[LEG] += newFreight;
        }
        addGroupInfo(vehicle);
    }
    
    /**
     * A vehicle with three groups increments positions 0, 1 and 2; one with twelve is capped at
     * eight.
     */
    private void addGroupInfo(Vehicle v) {
        int max = v.numberOfGroups();
        if (max > countGroups.length) max = countGroups.length;
        for (int g=0; g<max; g++) {
            countGroups[g]++;
        }
    }
    
    /**
     * Both reports must have been built with matching histogram settings for the merges to line
     * up, and result is left unchanged.
     */
    public void addResult(StandardVehicleClassReport result) {
        totalSpeeds.merge(result.totalSpeeds);
        
        for (int p=0; p<24; p++) {
            hourlySpeeds[p].merge(result.hourlySpeeds[p]);
        }
        
        m_GVM.merge(result.m_GVM);
        m_AboveMassLimit.merge(result.m_AboveMassLimit);
        
        for (int p=0; p<24; p++) {
            for (int b=0; b<4; b++) {
                count[b][p] += result.count[b][p];
            }
        }
        
        for (int b=0; b<3; b++) {
            esa[b] += result.esa[b];
            sa_cemented[b] += result.sa_cemented[b];
            sa_asphalt[b] += result.sa_asphalt[b];
            sa_subgrade[b] += result.sa_subgrade[b];
            freight[b] += result.freight[b];
        }
        
        numaxles += result.numaxles;
        numgroups += result.numgroups;
        
        for (int g=0; g<countGroups.length; g++) {
            countGroups[g] += result.countGroups[g];
            countGroupsOverloaded[g] += result.countGroupsOverloaded[g];
        }
    }
    
    public int getAboveSpeedLimit() {
        return aboveLimit;
    }
    
    public Histogram getSpeedDaily() {
        return totalSpeeds;
    }
    
    public Histogram getSpeedHourly(int period) {
        return hourlySpeeds[period];
    }
    
    public Histogram getGVM() {
        return m_GVM;
    }
    
    
    public Histogram getAboveMassLimit() {
        return m_AboveMassLimit;
    }
    
    
    /**
     * Sums the unloaded, legal and overloaded slots; e.g. 1.5, 2.0 and 0.5 give 4.0.
     */
    public double getESA() {
        double result = 0;
        for (int b=0; b<3; b++) {
            result += esa[b];
        }
        return result;
    }
    
    /**
     * category must be 0..2; slot 2 combines GVM and group overloads.
     */
    public double getESA(int category) {
        return esa[category];
    }
    
    
    public double getSA_Cemented() {
        double result = 0;
        for (int b=0; b<3; b++) {
            result += sa_cemented[b];
        }
        return result;
    }
    
    public double getSA_Asphalt() {
        double result = 0;
        for (int b=0; b<3; b++) {
            result += sa_asphalt[b];
        }
        return result;
    }
    
    
    public double getSA_Subgrade() {
        double result = 0;
        for (int b=0; b<3; b++) {
            result += sa_subgrade[b];
        }
        return result;
    }
    
    
    
    public double getTare() {
        return tare;
    }
    
    public double getFreight() {
        double result = 0;
        for (int b=0; b<3; b++) {
            result += freight[b];
        }
        return result;
    }
    
    public double getFreight(int category) {
        return freight[category];
    }
    
    
    
    
    
    /**
     * Adds all four categories over all 24 hours, so each added vehicle counts exactly once.
     */
    public int getNumber() {
        int result = 0;
        for (int p=0; p<24; p++) {
            result += getNumberInHour(p);
        }
        return result;
    }
    
    
    
    public int getNumberInHour(int period) {
        int result = 0;
        for (int b=0; b<4; b++) {
            result += count[b][period];
        }
        return result;
    }
    
    
    /**
     * category is 0..3; e.g. GRP returns only vehicles whose gross mass was within limit but that
     * had an overloaded group.
     */
    public int getNumberInBin(int category) {
        int result = 0;
        for (int p=0; p<24; p++) {
            result += count[category][p];
        }
        return result;
    }
    
    
    
    
    public int numberOfGroups() {
        return numgroups;
    }
    
    public int numberOfAxles() {
        return numaxles;
    }
    
    
    /**
     * Returns the live array, so callers' changes alter this report.
     */
    public int[] countGroupsByPosition() {
        return countGroups;
    }
    
    public int[] countGroupsOverloadedByPosition() {
        return countGroupsOverloaded;
    }
    
}
