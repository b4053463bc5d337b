/*
 * Converts one lane-level vehicle packet into the older ViperVehicleRecord form. Site fields come
 * from the file header, direction comes from the lane settings, and everything else comes from
 * baseVehicle, which must be set before conversion.
 */
package com.caldelin.wim.viper.decoder2;

import com.caldelin.wim.viper.ViperVehicleRecord;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * VBV2 LaneVBV packet
 *
 */
public class LaneVBV {

    public int subVersion;
    public int Lane;
    public int LaneValidityCodes;

    public int BaseVehicleVersion;
    public ViperBinary2BaseVehicle baseVehicle;
    public int ArrayVehicleFlags;
    public final List<ViperBinary2BaseVehicle> arrayVehicles = new ArrayList<>();

    public ViperVehicleRecord toViper1Vehicle(ViperBinary2FileData.VBV2Header header, ViperBinary2FileData.VBV2LaneSettings lanes) {
        ViperVehicleRecord rec = new ViperVehicleRecord();
        rec.time = baseVehicle.Time;

        rec.siteNumber = (int) header.Site_Number;
        rec.siteId = header.Site_Reference;
        rec.serialNumber = baseVehicle.SerialNumber;
        rec.lane = Lane;
        // cm per second to km/h
        rec.speedKph = (int) Math.round(baseVehicle.Speed * 0.036);
        ViperBinary2FileData.LaneSettingData lane = lanes.getLane(Lane);
        // getLane only knows active lanes, so for an inactive or unknown lane the record's
        // direction is left at its default.
        if (lane != null) {
            rec.direction = lane.LaneDirection;
        }
        rec.vehClassDescription = baseVehicle.ClassDescription;
        rec.vehclass = baseVehicle.ClassIndex;
        rec.vehclasssub = baseVehicle.ClassSubIndex;
        rec.lengthCM = baseVehicle.ChassisLength;
        rec.wheelbaseCM = baseVehicle.Wheelbase;
        rec.timegap = baseVehicle.TimeGap;
        rec.headwayCM = baseVehicle.Headway;
        rec.validityCode = baseVehicle.ValidityCode;
        rec.temperature = baseVehicle.Temperature;
        rec.loopOnTime = baseVehicle.LoopOnTime;
        rec.loop = baseVehicle.LoopThreshold;
        rec.loopMinHeight = baseVehicle.LoopMin;
        rec.frontOverhangPercent = baseVehicle.FrontOverhang;
        rec.grossWeightKg = baseVehicle.GrossWeight;

        // The axle count follows the weights array, so AxleWeights must be non-null; spacings are
        // passed through without a length check.
        rec.numAxles = baseVehicle.AxleWeights.length;
        rec.axleWeightKg = baseVehicle.AxleWeights;
        rec.axleSpaceCm = baseVehicle.AxleSpacings;

        return rec;
    }
}
