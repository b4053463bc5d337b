/*
 * Gathers per-lane traffic totals from each vehicle and turns them into a tally at the end of each
 * period. doInit must run first, because it loads the site's classifier and sizes every array.
 * Each array gets one row per entry of indexFromLocId, and the class arrays also get one column
 * per class up to the classifier maximum. doReceive adds each vehicle to the row chosen by
 * getIndexFromLocId. populate writes that row into the tally and then zeroes it, so the next
 * period starts empty.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.StandardTallyProperties;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.common.WimnetTally;

@SuppressWarnings({"CanBeFinal", "unchecked", "rawtypes"})
class DefaultTallyMaker extends TallyEmulator {

    private long first_vehid_in_tally=-1;
    private boolean useMass;
    private boolean useSpeed;

    private final TemperatureData temperatureAir = new TemperatureData();
    private final TemperatureData temperatureSurface = new TemperatureData();

    // The trailing [] makes speedClassTotal a double[][] of lane by class, while speedTotal stays
    // a one-dimensional per-lane array.
    private double[] speedTotal, speedClassTotal[];
    private double[] occupancyTotal;
    private double[] massTotal;
    private int[] numZeroMass;
    private int[][] nonZeroVendorStatusCount;

    private int[] numNonZeroStatus;
    
    // Holds the id of the latest vehicle seen on each lane; populate copies it but never clears
    // it, so a lane with no new vehicles repeats the earlier id.
    private long[] vehId;

    private VehicleClassifier vehClassifier;
    private int minClass=0;
    private int[][] vehClassMix;

    public DefaultTallyMaker(boolean useMass, boolean useSpeed, boolean useTemperature) {

        this.useMass=useMass;
        this.useSpeed=useSpeed;
        temperatureAir.Use = useTemperature;
        temperatureSurface.Use = useTemperature;
    }

    @Override
    public void doInit() throws Exception {

        vehClassifier = WimnetWebHelper.getWimnetService().getUDVCQuery().getClassifier(this.getSite().getVehicleClassifier());
        minClass = vehClassifier.getMinimum();
        vehClassifier.init(getSite(), getProcessProperties());
        // Columns run from 0 to the maximum inclusive, so a class value is used directly as the
        // index; e.g. a maximum of 13 gives 14 columns, and class 14 or a negative class falls
        // outside.
        vehClassMix = new int[indexFromLocId.length][vehClassifier.getMaximum()+1];
        speedClassTotal = new double[indexFromLocId.length][vehClassifier.getMaximum()+1];

        VehicleStatusRecordEnum[] vendorCodes = WimnetWebHelper.getWimnetService().getFileReaders().doQueryLoggerSiteVendorCodes(getSite().getFileFormatReader());
        // With no vendor codes each lane gets an empty row, so the flag loops in doReceive and
        // populate do nothing.
        if(vendorCodes==null) {
            nonZeroVendorStatusCount = new int[indexFromLocId.length][0];
        } else {
            nonZeroVendorStatusCount = new int[indexFromLocId.length][vendorCodes.length];
        }

        numNonZeroStatus = new int[indexFromLocId.length];

        temperatureAir.setLanes(indexFromLocId.length);
        temperatureSurface.setLanes(indexFromLocId.length);

        speedTotal = new double[indexFromLocId.length];
        occupancyTotal = new double[indexFromLocId.length];
        massTotal = new double[indexFromLocId.length];
        numZeroMass = new int[indexFromLocId.length];
        vehId = new long[indexFromLocId.length];
    }

    @Override
    public void doReceive(Vehicle vehicle) throws Exception {

        int index = getIndexFromLocId(vehicle.getLocId());

        vehId[index] = vehicle.getId();

        try {
            // A class outside the column range is not counted here, but the vehicle still feeds
            // the other totals below.
            vehClassMix[index][vehicle.getVehicleClass()]++;
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        
        if(useSpeed) {
            try {
                speedTotal[index] += vehicle.getSpeed();
                // If the class is out of range, speedTotal has already grown on the line above, so
                // the lane total includes this vehicle while no class total does.
                speedClassTotal[index][vehicle.getVehicleClass()] += vehicle.getSpeed();
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }

            // Occupancy is converted from milliseconds to seconds, e.g. 250 ms adds 0.25, and it
            // is only gathered when speed is on.
            occupancyTotal[index] += vehicle.occupancyMSecs() / 1000d;
        }

        if(useMass) {
            // A mass of zero or less is not summed but counted, and populate reports that count as
            // numnomas.
            if(vehicle.getMass() > 0) {
                massTotal[index] += vehicle.getMass();
            } else {
                numZeroMass[index]++;
            }
        }

        temperatureAir.addVehicle(index, vehicle.getTemperatureAir());
        temperatureSurface.addVehicle(index, vehicle.getTemperatureSurface());

        if(vehicle.getVendorstatus()> 0) {
            numNonZeroStatus[index] = numNonZeroStatus[index]+1;

            try {
                // Counts each flag index, from 0 up to the number of vendor codes, that the
                // vehicle has set; an exception stops the loop but keeps the counts already added.
                for(int i=0; i<nonZeroVendorStatusCount[index].length; i++) {
                    if(vehicle.hasVendorstatusflag(i)) {
                        nonZeroVendorStatusCount[index][i]++;
                    }
                }
            } catch(Exception e) {
            }
        }
    }

    @Override
    public String getClassifierClass() {
        return vehClassifier.getName();
    }

    @Override
    protected void populate(WimnetTally tly) throws Exception {

        int index = getIndexFromLocId(tly.getLocId());

        tly.setVehId(vehId[index]);

        if(tly.getVehCount()>0) {
            if(useSpeed) {
                // Divides by the tally's own vehicle count, not by how many vehicles reached
                // doReceive; e.g. a total of 150 over a count of 3 gives 50, and the guard above
                // keeps the count from being zero.
                tly.setAvgSpeed(speedTotal[index] / (double) tly.getVehCount());
            }

            if(useMass) {
                tly.setProperty("numnomas", numZeroMass[index]);
            }

            if(temperatureAir.hasVehicles(index))
                tly.setProperty(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE.getId(), temperatureAir.getAverageC(index));

            if(temperatureSurface.hasVehicles(index))
                tly.setProperty(StandardTallyProperties.StandardMeteorologicalProperties.TEMPERATURE_SURFACE.getId(),temperatureSurface.getAverageC(index));

        } else {
            if(useSpeed)
                tly.setAvgSpeed(0);
        }

        tly.setProperty("numnonzerostatus", numNonZeroStatus[index]);
        if(numNonZeroStatus[index]>0) {
            tly.setVendorCodes(nonZeroVendorStatusCount[index]);
        }

        tly.setNumberOfClassTallies(vehClassMix[index].length);
        tly.setVehClassCounts(vehClassMix[index], 0);

        // Reset covers every class from zero, so no class keeps its counts into the next period.
        for(int i=0; i<vehClassMix[index].length; i++) {
            if(vehClassMix[index][i] > 0) {
            }
            vehClassMix[index][i] = 0;
            speedClassTotal[index][i] = 0;
        }

        speedTotal[index] = 0;
        occupancyTotal[index] = 0;

        temperatureAir.reset(index);
        temperatureSurface.reset(index);

        massTotal[index] = 0;
        numZeroMass[index] = 0;
        numNonZeroStatus[index] = 0;

        for(int i=0; i<nonZeroVendorStatusCount[index].length; i++) {
            nonZeroVendorStatusCount[index][i] = 0;
        }
    }
}
