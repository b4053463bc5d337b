/*
 * Writes HiTracVecRecord objects, or Vehicle objects converted into them, as text lines of
 * comma-separated fields. Header and classification fields are written only when their structure
 * flag is set, while the axle, wheelbase and chassis fields are always written. setupStructure
 * switches on a default set of header flags. Every field, the last included, is followed by a
 * comma and a space.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class HiTrac100TxtEncoder {

    private SimpleDateFormat sdf_ShortAus = TimeUtils.simpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat sdf_USA3 = TimeUtils.simpleDateFormat("MM/dd/yyyy");

    private SimpleDateFormat sdfTime1 = TimeUtils.simpleDateFormat("HH:mm:ss");
    private SimpleDateFormat sdfTime2 = TimeUtils.simpleDateFormat("HH:mm:ss.SSS");

    private DecimalFormat df2 = new DecimalFormat("0.00");

    /**
     * It contains the ways the data is stored.
     */
    public final HiTracRecordStructure structure = new HiTracRecordStructure();

    /**
     * Sets the default.
     */
    public void setupStructure() {
        // Sets only these ten flags to true; flags not named here keep whatever value they had.
        structure.hasSiteId = true;
        structure.hasSerialNumber = true;
        structure.hasSiteNumber = true;
        structure.hasDateTimeUSA = true;
        structure.hasLaneId = true;
        structure.hasDirectionName = true;
        structure.hasDirectionId = true;
        structure.hasLaneName = true;
        structure.hasValidity = true;
        structure.hasOverloaded = true;
    }

    public void save(File file, List<HiTracVecRecord> vehs) throws FileNotFoundException {
        // Writes one line per record and flushes after each, so lines written before a failure
        // have already been passed to the file.
        PrintWriter pw = new PrintWriter(file);
        try {
            for (HiTracVecRecord veh : vehs) {
                pw.println(toString(veh));
                pw.flush();
            }
        } finally {
            pw.close();
        }
    }

    private String convertDir(int directionId) {
        // Uses directionId as an index into the HiTracCompass constants, so an id outside that
        // range throws; the result is an upper-case long compass name followed by BOUND.
        int compassDir = HiTracCompass.values()[directionId].compass8;
        return Compass.toLongString(compassDir, null).toUpperCase() + "BOUND";
    }

    public String toString(Vehicle vehicle) {
        HiTracVecRecord rec = new HiTracVecRecord();
        // Fills a fresh record from the vehicle and formats it with the same structure flags.
        rec.fromVehicle(vehicle);
        return toString(rec);
    }

    public String toString(HiTracVecRecord rec) {
        StringBuilder result = new StringBuilder();

        if (structure.hasSiteId)
            append(result, rec.siteId);
        if (structure.hasSerialNumber)
            append(result, rec.serialNumber);
        if (structure.hasSiteNumber)
            append(result, rec.siteNumber);
        // Written as MM/dd/yyyy and then HH:mm:ss; the parser reads this slash form only when
        // hasDateTimeUSAOther is set.
        if (structure.hasDateTimeUSA) {
            append(result, sdf_USA3.format(rec.date));
            append(result, sdfTime1.format(rec.date));
        }
        // rec.lane is written unchanged; a record filled by parse holds it 0-based, one less than
        // the lane in the source file.
        if (structure.hasLaneId)
            append(result, rec.lane);
        if (structure.hasDirectionName)
            append(result, rec.directionName != null ?
                    rec.directionName :
                    convertDir(rec.directionId));
        if (structure.hasDirectionId)
            append(result, rec.directionId);
        // A missing lane name is replaced by 40 spaces, so the field never reads as the text null.
        if (structure.hasLaneName)
            append(result, rec.laneName != null ?
                    rec.laneName :
                    "                                        ");

        if (structure.hasValidity)
            append(result, rec.validity);
        if (structure.hasOverloaded)
            append(result, rec.isOverloaded ? "Y" : "N");
        if (structure.hasClassIndex)
            append(result, rec.classIndex);

        if (structure.hasGap)
            append(result, rec.gapLengthCm);

        // Validity is written here as well as before the overloaded flag, so with hasValidity set
        // it appears twice on the line.
        if (structure.hasValidity)
            append(result, rec.validity);

        if (structure.hasLegalStatus)
            append(result, rec.legalStatus);
        if (structure.hasHeadway)
            append(result, rec.headwayMSec);
        // The cast truncates, so 87.9 kph is written as 87; there is no miles-per-hour output.
        if (structure.hasSpeedKPH)
            append(result, (int) rec.speedKph);

        if (structure.hasClassName)
            append(result, rec.className);

        if (structure.hasAxleCount)
            append(result, rec.axles);

        if (structure.hasGrossWeight)
            append(result, rec.grossWeightKg);

        if (structure.hasLength)
            append(result, rec.lengthCm);

        if (structure.hasTemperature)
            append(result, rec.temperatureSurface);

        // From here on the fields ignore the structure flags. They are the axle weights, the axle
        // names, the wheelbase, the spacings (one fewer than the axles) and seven chassis values,
        // so 3 axles give 3 + 3 + 1 + 2 + 7 = 16 fields.
        for (int axle = 0; axle < rec.axles; axle++) {
            append(result, rec.axleWeightKg[axle]);
        }

        for (int axle = 0; axle < rec.axles; axle++)
            append(result, rec.axleName[axle]);

        append(result, rec.wheelBase);

        for (int axle = 1; axle < rec.axles; axle++)
            append(result, rec.axleSpacingCm[axle - 1]);

        append(result, rec.chassis.Code);
        append(result, rec.chassis.get(true, HiTracVehicleChassisData.Position.Front));
        append(result, rec.chassis.get(false, HiTracVehicleChassisData.Position.Front));
        append(result, rec.chassis.get(true, HiTracVehicleChassisData.Position.Middle));
        append(result, rec.chassis.get(false, HiTracVehicleChassisData.Position.Middle));
        append(result, rec.chassis.get(true, HiTracVehicleChassisData.Position.Rear));
        append(result, rec.chassis.get(false, HiTracVehicleChassisData.Position.Rear));

        return result.toString();
    }

    /**
     * StringBuilder.append(Object) writes null as the text null, so a missing site id or class
     * name appears literally.
     */
    private void append(StringBuilder result, Object value) {
        result.append(value);
        result.append(", ");
    }

}
