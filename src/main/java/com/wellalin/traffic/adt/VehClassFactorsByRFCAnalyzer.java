/*
 * Buckets published annual records by road class into 20 maps keyed by client ID, where each
 * station's StationTruckFactorStatCalculationRec sums every record for it. calculate then reduces
 * each bucket to one StationTruckFactorStatRec by running GeneralStats over the stations'
 * per-station values. Both constructors run init, one of them first fetching the road
 * classification system from the Wimnet service. All bucketing therefore happens at construction,
 * and calculate can be called repeatedly on the same data. missingRecords counts records skipped
 * because a published value was absent.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.TrafficFactor;
import com.wellalin.traffic.common.TrafficFactorsVehClass;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecordSet;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.ixnovia.math.GeneralStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This analyzing system breaks down the data into classes of stations grouped
 * by their road classification number, and gathers statistics in those
 * groupings.
 */
public class VehClassFactorsByRFCAnalyzer {

    /**
     * The index is the road class, 0-19; the key is the record's client ID.
     */
    private HashMap<String, StationTruckFactorStatCalculationRec>[] dataByRFC;
    public int missingRecords;

    public VehClassFactorsByRFCAnalyzer(PublishedAnnualRecordSet classByStation) throws Exception {
        RoadClassificationSystem rfSystem =
                WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRoadClassificationSystem();
        init(rfSystem, classByStation);
    }

    public VehClassFactorsByRFCAnalyzer(
            RoadClassificationSystem rfSystem,
            PublishedAnnualRecordSet classByStation) throws Exception {
        init(rfSystem, classByStation);
    }

    private void init(
            RoadClassificationSystem rfSystem,
            PublishedAnnualRecordSet classByStation) throws Exception {
        // A raw array, since Java can't create arrays of a generic type; its length fixes the 20
        // buckets used everywhere below.
        dataByRFC = new HashMap[20];
        for (int rfc = 0; rfc < dataByRFC.length; rfc++) {
            dataByRFC[rfc] = new HashMap<String, StationTruckFactorStatCalculationRec>();
        }

        missingRecords = 0;
        for (int i = 0; i < classByStation.size(); i++) {
            PublishedAnnualRecord par = classByStation.get(i);
            int rfc = par.getSite().getRoadClassAsInt();
            // Road classes outside 0-19, such as -1 or 25, are pooled into bucket 0 together with
            // real class 0 stations.
            if (rfc < 0 || rfc >= dataByRFC.length) {
                rfc = 0;
            }

            // A second record for the same client ID in the same bucket is summed into the
            // existing entry rather than replacing it.
            StationTruckFactorStatCalculationRec rec = dataByRFC[rfc].get(par.getClientID());
            if (rec == null) {
                rec = new StationTruckFactorStatCalculationRec(rfc, par.getClientID());
                dataByRFC[rfc].put(par.getClientID(), rec);
            }

            // The entry is already in the map here, so a record that fails still leaves a station
            // with zero totals; numberOfStations counts it and getStats filters it out. All six
            // arguments are read before addData runs, so one missing value adds nothing at all.
            try {
                double axlesPerVeh = par.getAnnualResult("axlepv");
                rec.addData(
                        par.getAnnualResult("aadt"),
                        par.getAnnualResult("aadtt"),
                        axlesPerVeh,
                        par.getAnnualResult(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.motorcycles)),
                        par.getAnnualResult(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.single_unit_trucks)),
                        par.getAnnualResult(PublishedValueKeys.PUB_VOLCLASS(VehicleClassificationSuperType.combination_trucks)));
            } catch (ResultNotPublishedException ex) {
                // the record lacks one of the published values; count it as missing
                missingRecords++;
            }
        }
    }

    private double[] toArray(ArrayList<Double> data) {
        double[] result = new double[data.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = data.get(i);
        }
        return result;
    }

    /**
     * Returns one record per bucket, 0-19, including buckets with no stations.
     */
    public StationTruckFactorStatRec[] calculate() {
        StationTruckFactorStatRec[] result = new StationTruckFactorStatRec[dataByRFC.length];
        for (int rfc = 0; rfc < result.length; rfc++) {
            result[rfc] = new StationTruckFactorStatRec(rfc);
            double[] values;

            /* Statistics needed for any estimate */
            values = getStats(rfc, ClassFactorValue.aadt);
            // getStats keeps only positive values, so this counts stations with a nonzero AADT,
            // not every station in the bucket.
            result[rfc].numberOfSamples = (int) values[GeneralStats.INDEX.COUNT.ordinal()];
            result[rfc].AADTAvg = values[GeneralStats.INDEX.AVG.ordinal()];
            result[rfc].AADTStdDev = values[GeneralStats.INDEX.STDDEV.ordinal()];

            /* other parameters */
            values = getStats(rfc, ClassFactorValue.avg_axles);
            // These averages are plain means over stations, with each station counting once
            // whatever its AADT.
            result[rfc].ccf.setAxlesPerVehicle(values[GeneralStats.INDEX.AVG.ordinal()], TrafficFactor.TrafficFactorOrigin.otables, null);

            values = getStats(rfc, ClassFactorValue.fraction_mcycles);
            result[rfc].ccf.setMCycles(values[GeneralStats.INDEX.AVG.ordinal()]);
            result[rfc].FractionMCyclesStdDev = values[GeneralStats.INDEX.STDDEV.ordinal()];

            values = getStats(rfc, ClassFactorValue.fraction_trucks);
            double FractionTrucksAvg = values[GeneralStats.INDEX.AVG.ordinal()];
            result[rfc].FractionTrucksStdDev = values[GeneralStats.INDEX.STDDEV.ordinal()];

            values = getStats(rfc, ClassFactorValue.fraction_short_trucks);
            double FractionShortTrucksAvg = values[GeneralStats.INDEX.AVG.ordinal()];
            result[rfc].FractionShortTrucksStdDev = values[GeneralStats.INDEX.STDDEV.ordinal()];

            // The truck and short-truck averages come from separate passes and are handed to ccf
            // together.
            result[rfc].ccf.setFractionTrucks(FractionTrucksAvg,FractionShortTrucksAvg);
        }
        return result;
    }

    private double[] getStats(
            int rfc, ClassFactorValue classFactor) {
        ArrayList<Double> dataForRFC = new ArrayList<Double>();
        Iterator<StationTruckFactorStatCalculationRec> it = dataByRFC[rfc].values().iterator();
        while (it.hasNext()) {
            StationTruckFactorStatCalculationRec rec = it.next();
            double values = rec.getVehicleClass(classFactor);
            // Zeros are dropped, including the 0 the getters return for a station without AADT.
            // Motorcycle fractions 0.01, 0 and 0.03 therefore average to 0.02, not 0.0133.
            if (values > 0) {
                dataForRFC.add(values);
            }
        }
        return GeneralStats.generalStats(toArray(dataForRFC));
    }

    /**
     * Returns number of stations grouped under the given road functional class.
     */
    public int numberOfStations(int roadFC) {
        // roadFC must be 0-19; the count includes stations whose records were all missing.
        return dataByRFC[roadFC].size();
    }

    /**
     * Statistics of the station vehicle class factors for one road functional class.
     */
    public static class StationTruckFactorStatRec {

        public int year;

        public StationTruckFactorStatRec(int rfc) {
            this.rfc = rfc;
            // ccf is final and built with the class number, so each bucket gets its own factor
            // object.
            this.ccf = new TrafficFactorsVehClass(rfc, "Station Truck Factor RFC " + rfc);
        }

        public int rfc = 0;
        public int numberOfSamples;
        public final TrafficFactorsVehClass ccf;

        /**
         * Annual Average Daily Traffic
         */
        public double AADTAvg;
        public double AADTStdDev;

        public double FractionTrucksStdDev;

        public double FractionMCyclesStdDev;

        public double FractionShortTrucksStdDev;

        public double FractionCombinationTrucksStdDev;

        public void setDataFromCounts(double totalVehicles,
                double avgAxlesPerVehicle,
                double totalMCycles,
                double totalTrucks,
                double totalShortTrucks) {
            if (totalVehicles == 0) {
                // nothing is useful to gather from zero vehicles
                return;
            }

            // Unlike calculate, AADTAvg here takes the total as it is, and the fractions are
            // ratios of totals. For example, 10000 vehicles with 1200 trucks, 700 short trucks and
            // 50 motorcycles give 0.12, 0.07 and 0.005. Axles are tagged oparentpubs rather than
            // otables.
            this.AADTAvg = totalVehicles;

            ccf.setAxlesPerVehicle(avgAxlesPerVehicle,
                    TrafficFactor.TrafficFactorOrigin.oparentpubs,
                    null);
            ccf.setFractionTrucks(
                    totalTrucks / totalVehicles,
                    totalShortTrucks / totalVehicles);
            ccf.setMCycles(
                    totalMCycles / totalVehicles);
        }
    }
}
