package com.wellalin.traffic.sectioncomp.gcimpl;

import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;

import solvedex.gctraffic.segmentcomp.FutureValueRec;
import solvedex.gctraffic.segmentcomp.GCAnalysisCode;
import solvedex.gctraffic.segmentcomp.GCSegmentComputationServiceInputs;
import solvedex.gctraffic.segmentcomp.GCTrafficClassDataScheme;
import solvedex.gctraffic.segmentcomp.MathAndCodes;

/**
 * Maps the computation interfaces onto TrafficMath and the algorithm enum codes, using a fixed
 * six-class vehicle summary scheme.
 */
public class MathAndCodesImpl implements MathAndCodes {
    private final GCTrafficClassDataScheme scheme ;


    protected MathAndCodesImpl() {
        scheme = new GCTrafficClassDataScheme( 1489023592426L , "hpmsvehsum", 6);
        scheme.setClassName( 1, "MC");
        scheme.setClassName( 2, "Car");
        scheme.setClassName( 3, "L-Truck");
        scheme.setClassName( 4, "Bus");
        scheme.setClassName( 5, "SU");
        scheme.setClassName( 6, "CU");
        // Bus, SU and CU, classes 4 to 6, make up the truck classes.
        scheme.setTruckClasses( 4, 5, 6);

    }

    /**
     * calcualate growth as the yearly rate of change from 2 years
     * @param currentValue  current value
     * @param currentYear current year
     * @param previousValue previous value
     * @param previousYear previous year
     * @return change per year
     */
    @Override
    public double calculateGrowth(double currentValue, int currentYear, double previousValue, int previousYear) {
        return TrafficMath.calculateGrowth(currentValue , currentYear, previousValue, previousYear);

    }

    /**
     * calculate the future annual value (such as AADT, K, or D)
     * @param currentADT current value
     * @param numberOfYears number of years in the future
     * @param growthRate growth rate
     * @return future value
     */
    @Override
    public double calculateFutureValue(double currentADT, int numberOfYears, double growthRate) {
              return  TrafficMath.calculateFutureValue(currentADT, numberOfYears, growthRate);
    }

    /**
     * calculate growth and future ADT amounts
     *
     * @param years list of years
     * @param aadt list of aadt values for each year
     * @param currentYear the most current year of data, for current aadt value
     * @param numberOfYears number of years in the future
     * @param minAPR minimum allowed percent change per year
     * @param maxAPR maximum allowed percent change per year
     * @param algorithm the Future Algorithm to use.
     * @param fvrec output recrod
     * @return true if the future values were computed into fvrec
     */
    @Override
    public boolean calculateFutureValue(int[] years, double[] aadt, int currentYear, int numberOfYears, double minAPR, double maxAPR, GCSegmentComputationServiceInputs.FutureAlgorithm algorithm, FutureValueRec fvrec) {
        int futureYear = currentYear + numberOfYears;
        double currentYearAADT = 0;
        // The search runs from the end, so if a year appears twice the later entry's AADT is used.
        for (int i = years.length -1; i >= 0; i--)  {
            if (years[i] == currentYear) {
                currentYearAADT = aadt[i];
                break;
            }
        }

        TrafficMath.YearAndValueInputs inputs = new TrafficMath.YearAndValueInputs( years,  aadt);
        TrafficMath.ForecastInfo line = TrafficMath.calculateGrowth(inputs, currentYear);

        // Without a nonzero AADT for the current year or a valid regression line, fvrec is not
        // filled and false is returned.
        if (currentYearAADT == 0  || !line.isValid() )
                    return false;

        fvrec.grad = line.getGradient();
        fvrec.rsq = line.getRsq();
        fvrec.year_future = futureYear;
        fvrec.value_currentyear = currentYearAADT;

        // The algorithm decides whether the regression value or the observed current year AADT is
        // the base value.
        double currentValue = algorithm.getCurrentYearValue(line.valueCurrent(),currentYearAADT );
        fvrec.value = currentValue;

        double fractionChange = 0;
        double correctedAPR = 0;

        // A zero base value gives no growth to project, so false is returned even though fvrec has
        // already been partly filled.
        if (currentValue != 0 )   {
             fractionChange = line.getLinearRate();
              // The linear rate is a fraction; times 100 it becomes a percent, which is then
              // clamped to minAPR..maxAPR.
              correctedAPR = getCorrectedAPR(minAPR, maxAPR, fractionChange * 100);

            // For example, correctedAPR 2 and currentValue 10000 give 200 per year, and over 20
            // years value_future is 10000 + 200 * 20 = 14000.
            double futureAADTIncreasePerYear =  correctedAPR / 100 * currentValue ;


            fvrec.changepct = 100 * fractionChange;
            fvrec.changepct_corrected = correctedAPR;
            // This stores the yearly increase itself, so with the numbers
            // above it stores 200.
            fvrec.value_annualincrease = futureAADTIncreasePerYear;
            fvrec.value_future = currentValue + futureAADTIncreasePerYear * numberOfYears;

        } else {
            return false;
        }

        return true;

    } // calculateFutureValue

    /**
     * Clamps the percent change into the range; for example with min -2 and max 5, a change of 7.5
     * becomes 5.
     */
    private double getCorrectedAPR(double minAPR, double maxAPR, double aprChange) {
        if (aprChange > maxAPR) {
            return maxAPR;                                                                                                  // if aprCalculated greater than max allowable APR, return max APR as aprCorrected
        } else  if (aprChange < minAPR)   {
            return minAPR;                                                                                                  // if aprCalculated less than min allowable APR, return min APR as aprCorrected
        }
        return aprChange;                                                                                                    // if aprCalculated between min and max APR's, set aprCorrected equal to aprCalculated

    }

    /**
     * get the code integer value for the enumerated Segment Analysis methods
     * its used to given streamlined methods for encoding.
     * For example, getting a GCTrafficsegment can return just an integer, and then the computation method can
     * be turned back into an enum when needed
     * @param code analysis code
     * @return integer value for the code
     */
    @Override
    public int getCodeValue(GCAnalysisCode code)   {
        // Analysis codes without a matching enum entry map to 0, the same value used for no
        // method.
        switch (code){
            case Direct: return ComputeSectionAlgorithmEnum.station_direct.getCode();
            case SegmentCopy: return ComputeSectionAlgorithmEnum.segment_copy.getCode();
            case Systemwide: return ComputeSectionAlgorithmEnum.statewide.getCode();
            case RFCChange: return ComputeSectionAlgorithmEnum.rfcchange.getCode();
            case RFCAverageSegments: return ComputeSectionAlgorithmEnum.rfcsegments.getCode();
            case RFCAverageStations: return ComputeSectionAlgorithmEnum.rfcstations.getCode();
            case Region: return ComputeSectionAlgorithmEnum.region.getCode();
            case RegionRFC: return ComputeSectionAlgorithmEnum.region_rfc.getCode();
            case SegmentHistory: return ComputeSectionAlgorithmEnum.segmenthistory.getCode();
            default: return 0;
        }
    }

    @Override
    public GCTrafficClassDataScheme getClassDataScheme() {
        return scheme;
    }


}
