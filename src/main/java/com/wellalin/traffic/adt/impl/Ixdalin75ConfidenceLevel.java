/*
 * Turns an average daily traffic value and a day count into an error fraction, using two fitted
 * curves of the day count. Each curve is a cubic for day counts of 6 or fewer and a straight line
 * above that.
 */
package com.wellalin.traffic.adt.impl;

public class Ixdalin75ConfidenceLevel {

    private double F1(int day) {
        double a1 = -0.0565729120284216;
        double b1 = 0.63906719413972;
        double c1 = -2.52080611447079;
        double d1 = 15.838162256387;
        // The cubic coefficients are declared first, but they are used only when day is 6 or less.
        if (day > 6) {
            double a2 = -0.032033426;
            double b2 = 11.69220056;
            return a2 * day + b2;
        } else {
            return a1 * Math.pow(day, 3)
                    + b1 * day * day
                    + c1 * day
                    + d1;
        }
    }

    private double F2(int day) {
        double a1 = 14.97965509;
        double b1 = -96.49322927;
        double c1 = -105.2647962;
        double d1 = 1576.740764;
        if (day > 6) {
            double a2 = -1.969359331;
            double b2 = 718.816156;
            return a2 * day + b2;
        } else {
            return a1 * Math.pow(day, 3)
                    + b1 * day * day
                    + c1 * day
                    + d1;
        }
    }

    public double calculate(double adt, int day) {
        // A day count of zero or less skips the curves and returns 1.00.
        if (day <= 0) {
            return 1.00;
        }
        try {
            // This equals (F1 + F2 / adt) / 100; with day 7 and adt 1000 it gives (11.468 + 0.705)
            // / 100, about 0.1217.
            return (F1(day) * adt + F2(day)) / adt * 0.01;
        } catch (Exception ex) {
            return 1.00;
        }
    }
}
