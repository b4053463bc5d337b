/*
 * Holds one vehicle record from an Insync CSV row; InsycVehicleField fills it column by column,
 * and toVehicle turns it into a common Vehicle with time, exit speed and length.
 */
package com.wellalin.traffic.codecs.rythm;

import com.wellalin.traffic.codecs.miovision.ApproachBoundDir;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.TurningMovementData;

import java.util.ArrayList;
import java.util.List;

public class InsycVehicle implements TrafficFileDecoder.VehicleRecordBuilder {
    public long Date_UTC;
    public ApproachBoundDir ApproachType;
    public String Name;
    public double SecondsSinceLastExit;
    public double SecondsInZone;
    public double SecondsSinceLastGreen;
    public TurnTypeEnum TurnType;
    public int SpeedOnExit;
    public char DayMode;
    public int CarLength;
    public LightStateEnum LightState;
    public int QueueLength;
    /**
     * Applies the turn direction to the approach leg's compass code to get the departure leg's
     * code, so TurnType and ApproachType must both be set first.
     */
    public int getDepartureDir() {
        return TurnType.turnDir.getDepartureDir(ApproachType.legCompassDir.getCode());
    }

    /**
     * Filled from a comma-separated list by the AllowableTurnType field parser; it stays empty
     * when that column is blank.
     */
    public final List<TurnTypeEnum> AllowableTurnType = new ArrayList<TurnTypeEnum>();

    public InsycVehicle() {

    }

    @Override
    public Vehicle toVehicle() throws Exception {
        Vehicle result = new Vehicle();
        result.setTime(this.Date_UTC);
        result.setSpeed(this.SpeedOnExit);
        // The car length counts as a flow value only when it is positive; a zero or negative
        // length passes false.
        result.setFlowvalue(this.CarLength > 0, this.CarLength);
        return result;
    }

    public enum LightStateEnum {
        NonGreen,
        Green
    }

    /**
     * The constant names must match the CSV text exactly, because the field parsers look them up
     * with valueOf.
     */
    public enum TurnTypeEnum {
        Straight(TurningMovementData.TurningMovementDir.through),
        Left(TurningMovementData.TurningMovementDir.left),
        Right(TurningMovementData.TurningMovementDir.right),
        UTurn(TurningMovementData.TurningMovementDir.uturn);

        public final TurningMovementData.TurningMovementDir turnDir;
        TurnTypeEnum(TurningMovementData.TurningMovementDir t) {
            this.turnDir = t;
        }
    }
}
