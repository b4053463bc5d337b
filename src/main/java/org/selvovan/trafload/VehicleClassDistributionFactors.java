/*
 * Accumulates per-class vehicle counts, wheelbase sums and axle-group counts for classes 4 to 13,
 * one ClassInfo per class in a ten-slot array indexed by class minus 4. From these it derives
 * fractions, averages and group shares. Each ClassInfo keeps a link back to its owner so that
 * computeFactor can divide by the total over all classes. doAdd merges another distribution slot
 * by slot.
 */
package org.selvovan.trafload;

import com.wellalin.traffic.USCustomaryUnitFormatter;

public class VehicleClassDistributionFactors {

    /**
     * Slot i holds class i + 4; getClassInfo throws for classes outside 4 to 13.
     */
    private final ClassInfo[] classCounts = new ClassInfo[10];

    public VehicleClassDistributionFactors() {
        //have to init here so that their count accumulating states are separate
        for (int i = 0; i < classCounts.length; i++) {
            classCounts[i] = new ClassInfo(this);
        }
    }

    public ClassInfo getClassInfo(int vc) {
        return classCounts[vc - 4];
    }

    /**
     * The total is held in an int, so the compound assignment narrows the running sum to a whole
     * number at each step.
     */
    private int getTotalCount() {
        int result = 0;

        for (ClassInfo ci : classCounts) // add 4 to 13
        {
            result += ci.countVeh_Vehicles;
        }

        return result;
    }

    /**
     * The constructor is private, so only the owning distribution creates instances.
     */
    public static class ClassInfo {

        public double countVeh_Vehicles;
        public double sumWheelbase; // sum of vehicle wheelbases in meters (not feet)
        /**
         * Index g counts groups of g + 1 axles, as the weights in getTotalAvgAxles show.
         */
        public final double[] groupCounts = new double[4];
        private VehicleClassDistributionFactors parent;

        private ClassInfo(VehicleClassDistributionFactors parent) {
            this.parent = parent;
        }

        private void reset() {
            countVeh_Vehicles = 0;
            sumWheelbase = 0;
            for (int groupid = 0; groupid < 4; groupid++) {
                groupCounts[groupid] = 0;
            }
        }

        /**
         * Adds another class's sums into this one; passing the same object doubles every value.
         */
        private void add(ClassInfo ct) {
            for (int gd = 0; gd < 4; gd++) {
                groupCounts[gd] += ct.groupCounts[gd];
            }
            sumWheelbase += ct.sumWheelbase;
            countVeh_Vehicles += ct.countVeh_Vehicles;
        }

        public void addGroup(int groupID, double num) {
            groupCounts[groupID] = groupCounts[groupID] + num;
        }

        public double getTotalAvgAxles() {
            if (countVeh_Vehicles == 0) {
                return 0;
            }

            // E.g. one vehicle with group counts 2,1,0,0 gives (2*1 + 1*2) / 1 = 4 axles.
            return (groupCounts[        0] * 1.0
                    + groupCounts[        1] * 2.0
                    + groupCounts[        2] * 3.0
                    + groupCounts[        3] * 4.0) / countVeh_Vehicles;
        }

        public double totalGroups() {
            return groupCounts[        0] + groupCounts[        1] + groupCounts[        2] + groupCounts[        3];
        }

        public double[] getGroupFractions() {
            double totalGroups = totalGroups();
            double[] result = new double[4];

            // With no groups the result is all zeros; e.g. counts 2,1,0,0 give 0.667, 0.333, 0, 0.
            if (totalGroups == 0) {
                return result;
            }

            for (int gp = 0; gp < 4; gp++) {
                result[gp] = groupCounts[gp] / totalGroups;
            }

            return result;
        }

        public double[] getGroupsPerVehicle() {
            double[] result = new double[4];

            // Divides by vehicles rather than groups; e.g. counts 2,1,0,0 over two vehicles give
            // 1, 0.5, 0, 0.
            if (countVeh_Vehicles == 0) {
                return result;
            }

            for (int gp = 0; gp < 4; gp++) {
                result[gp] = groupCounts[gp] / countVeh_Vehicles;
            }

            return result;
        }

        /**
         * Gives this class's share among all ten classes of the owner; e.g. 30 of 120 vehicles
         * gives 0.25, and an empty owner gives 0.
         */
        public double computeFactor() {
            int totalCounts = parent.getTotalCount();

            double result = 0.0;
            if (totalCounts == 0) {
                result = 0;
            } else {
                result = countVeh_Vehicles / (double) totalCounts;
            }
            return result;
        }
    }

    public void reset() {
        for (int vehclass = 4; vehclass < 14; vehclass++) {
            // Values are zeroed in place, so the ClassInfo objects and their group arrays keep
            // their identity.
            classCounts[vehclass - 4].reset();
        }
    }

    public double totalVehs() {
        double result = 0;

        for (int vehclass = 4; vehclass < 14; vehclass++) {
            result += classCounts[vehclass - 4].countVeh_Vehicles;
        }

        return result;
    }

    /**
     * Each class's share is multiplied by scale; e.g. scale 100 turns 30 of 120 vehicles into
     * 25.0, and with no vehicles all ten stay 0.
     */
    public double[] getClassFractions(double scale) {
        double result[] = new double[10];
        double total = totalVehs();

        if (total != 0) {
            for (int vehclass = 4; vehclass < 14; vehclass++) {
                result[vehclass - 4] = scale * classCounts[vehclass - 4].countVeh_Vehicles / total;
            }
        }

        return result;
    }

    public double[] getAxlesPerClass() {
        //always 10 classes
        double result[] = new double[10];

        for (int vehclass = 4; vehclass < 14; vehclass++) {
            if (classCounts[vehclass - 4].countVeh_Vehicles > 0) {
                result[vehclass - 4] = classCounts[vehclass - 4].getTotalAvgAxles();
            }
        }

        return result;
    }

    public double[][] getGroupFractions() {
        //always 10 classes
        double result[][] = new double[10][4];

        for (int vehclass = 4; vehclass < 14; vehclass++) {
            // Each row is the fresh array from the ClassInfo, replacing the preallocated row.
            result[vehclass - 4] = classCounts[vehclass - 4].getGroupFractions();
        }

        return result;
    }

    public double[][] getGroupsPerVehicle() {
        //always 10 classes
        double result[][] = new double[10][4];

        for (int vehclass = 4; vehclass < 14; vehclass++) {
            result[vehclass - 4] = classCounts[vehclass - 4].getGroupsPerVehicle();
        }

        return result;
    }

    public double[] getAvgWheelbaseShortMedLong() {
        //if this changes then getAvgWheelbaseShortMedLong_Default changes
        //classes 4-7 short, 8-10 medium, 11-13 long

        double[] sumWheelbase = new double[3];
        double[] totalVehs = new double[3];

        sumWheelbase[0] += classCounts[0].sumWheelbase;
        totalVehs[0] += classCounts[0].countVeh_Vehicles;
        sumWheelbase[0] += classCounts[1].sumWheelbase;
        totalVehs[0] += classCounts[1].countVeh_Vehicles;
        sumWheelbase[0] += classCounts[2].sumWheelbase;
        totalVehs[0] += classCounts[2].countVeh_Vehicles;
        sumWheelbase[0] += classCounts[3].sumWheelbase;
        totalVehs[0] += classCounts[3].countVeh_Vehicles;
        sumWheelbase[1] += classCounts[4].sumWheelbase;
        totalVehs[1] += classCounts[4].countVeh_Vehicles;
        sumWheelbase[1] += classCounts[5].sumWheelbase;
        totalVehs[1] += classCounts[5].countVeh_Vehicles;
        sumWheelbase[1] += classCounts[6].sumWheelbase;
        totalVehs[1] += classCounts[6].countVeh_Vehicles;
        sumWheelbase[2] += classCounts[7].sumWheelbase;
        totalVehs[2] += classCounts[7].countVeh_Vehicles;
        sumWheelbase[2] += classCounts[8].sumWheelbase;
        totalVehs[2] += classCounts[8].countVeh_Vehicles;
        sumWheelbase[2] += classCounts[9].sumWheelbase;
        totalVehs[2] += classCounts[9].countVeh_Vehicles;

        double[] result = new double[3];

        for (int i = 0; i < 3; i++) {
            // A group with no vehicles keeps 0; e.g. 24 m of wheelbase over 4 short vehicles
            // averages 6 m.
            if (totalVehs[i] > 0) {
                result[i] = sumWheelbase[i] / totalVehs[i];
            }
        }

        return result;
    }

    public double[] getAvgWheelbaseShortMedLong_Default() {
        //12' 15' 18'
        return new double[]{
                    USCustomaryUnitFormatter.convertFeetToMeters(12.0, 0.0),
                    USCustomaryUnitFormatter.convertFeetToMeters(15.0, 0.0),
                    USCustomaryUnitFormatter.convertFeetToMeters(18.0, 0.0)
                };
    }

    public double[] getPercentShortMedLong() {
        //classes 4-7 short, 8-10 medium, 11-13 long

        double[] fractions = getClassFractions(1.0);
        double[] result = new double[3];

        result[0] += fractions[0];
        result[0] += fractions[1];
        result[0] += fractions[2];
        result[0] += fractions[3];
        result[1] += fractions[4];
        result[1] += fractions[5];
        result[1] += fractions[6];
        result[2] += fractions[7];
        result[2] += fractions[8];
        result[2] += fractions[9];

        // When any vehicle exists the fractions already sum to about 1, so this scales them to
        // percent; e.g. 0.5, 0.3, 0.2 become 50, 30, 20.
        double total = result[0] + result[1] + result[2];

        if (total > 0) {
            result[0] = result[0] / total * 100;
            result[1] = result[1] / total * 100;
            result[2] = result[2] / total * 100;
        }

        return result;
    }

    public void doAdd(VehicleClassDistributionFactors dist)
    {
        // Both objects have ten slots, so slot i of dist is added into slot i here; dist itself is
        // unchanged unless it is this object.
        for ( int i = 0; i < classCounts.length; i++) classCounts[i].add(dist.classCounts[i]);
    }

}
