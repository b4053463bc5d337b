/*
 * Assigns a vehicle to a class index by comparing its length with a cutoff array kept parallel to
 * the classification array. A subclass calls setNameDesc first to size both arrays, then add once
 * per index. A vehicle reporting zero length gets a length estimated from its wheelbase before the
 * lookup.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

/** A class for performing vehicle classifications based on
 * vehicle length - specifically the class takes max/min values
 * for different classes, and based on the *length* of the vehicle
 * determines which class the vehicle belongs to.
 */

public abstract class VehicleLengthClassifier extends VehicleClassifier {

    private double[] cl;

    /**
     * Must run before any add call, because it allocates both arrays; calling it again discards
     * entries already added.
     */
    protected void setNameDesc(int numClasses, String name, String desc) {
        super.setNameDescription(0, name, desc);
        vehClasses = new VehicleClassification[numClasses];
        cl = new double[numClasses];
    }
    protected VehicleClassification add(int index,String name,double cutoffLength,
            VehicleClassificationSuperType st, double apv) {
        cl[index] = cutoffLength;
        vehClasses[index] = createVC(name, st, apv, 0, 0, 0.0, 100.0);
        return vehClasses[index];
    }

    public final double[] getCutoffLengths() {
        return cl;
    }

    /** Returns the cutoff lengths without the first one.
     */
    public double[] getCutoffLengthsIgnoreFirst() {
        // With no cutoffs set this fails, since the array length would be negative.
        double[] result = new double[cl.length-1];
        for (int i=1;i<cl.length;i++)
            result[i-1] = cl[i];
        return result;
    }

    @Override
    public final int getNumberOfClasses() {
        return cl.length;
    }

    @Override
    public int getMinimum() {
        return 0;
    }

    @Override
    public int getMaximum() {
        return getCutoffLengths().length - 1;
    }

    @Override
    public final String getVehicleDescription(int vehclass) {
        return vehClasses[vehclass].getName();
    }

    private double estimateLengthFromWheelbase(Vehicle aVehicle) {
        double length = aVehicle.wheelBase();
        // Adds 1.7 for two or fewer axles and 2.0 otherwise, so a three-axle vehicle with
        // wheelbase 5.0 is estimated at 7.0.
        if (aVehicle.numberOfAxles() <= 2) {
            return length + 1.7;
        } else {
            return length + 2.0;
        }
    }

    @Override
    public final int getSteerWeightCheckClass() {
        return 0;
    }

    @Override
    public int getVehicleClass(Vehicle aVehicle) throws Exception {
        double length = aVehicle.getLength();
        if (length == 0) {
            length = estimateLengthFromWheelbase(aVehicle);
        }
        return getVehicleClass(length);
    }

    /**
     * Class 0 is never returned here; l[0] only sets the lower bound. When cutoffs ascend, class k
     * covers l[k-1] up to but excluding l[k]. For example, with cutoffs {1, 5, 10}, 4.0 gives 1,
     * 7.0 gives 2, and 10.0 or 0.5 is unclassified.
     */
    public int getVehicleClass(double lengthM) {
        double[] l = this.getCutoffLengths();
        // shorter than the first cutoff is out of range
        if (lengthM < l[0]) {
            return this.getUnclassified();
        }
        for (int vehclass = 1; vehclass < l.length; vehclass++) {
            if (lengthM < l[vehclass]) {
                return vehclass;
            }
        }
        return this.getUnclassified();
    }

    @Override
    public final Object getVehicleClassProperty(int vehClass,
            VehicleClassification.VehClassSchemeProperty prop) {
        // An index past the classification array yields null instead of throwing.
        if (vehClass < vehClasses.length) {
            return vehClasses[vehClass].get(prop);
        } else {
            return null;
        }
    }

    /**
     * Returns the ID of the classification
     */
    public abstract String getID();
}
