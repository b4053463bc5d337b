/*
 * One iSINC vehicle record kept as raw byte arrays that a reader subclass fills. Getters decode
 * single signed bytes, or byte pairs and quads through ByteUtils.convertMotorolaToIntel with the
 * later byte passed first. toVehicle copies the decoded values into a Vehicle and divides axle
 * weights by the caller's factor.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.Vehicle;

import solvedex.traffic.formats.TimedObject;

public class IRD50XVehicleRecord implements TimedObject {
  protected static final int MAX_AXLES = 25;
  public int vehicleIndexInFile = 0;

  public boolean wasRecovered() {
    return bytesSkippedInRecovery > 0;
  }

  public int bytesSkippedInRecovery = 0;

  /**
   * Offsets used by the getters: 0-1 sequence, 2 lane, 3 error code, 8 class, 9 sort decision,
   * 10-13 seconds, 14 hundredths, 15-16 temperature, 17 external item count. No getter here reads
   * bytes 4-7.
   */
  protected final byte[] fixed1 = new byte[18]; // seq 2 bytes, lane, error
                                                // code, class, sort decision,
                                                // time, hund, temp, num
                                                // external items.
  // no reason to split the fields at this stage.

  protected final byte[] fixed2 = new byte[8];

  /**
   * These stay null until a subclass allocates them, and the axle getters index them directly.
   */
  protected byte[] axleSpacings;
  protected byte[] axleWeights;
  protected byte[] maxAxleWeights;
  protected byte[] axleWeightViolations;
  protected byte[] axleGroup;
  protected byte[] axleTireFootprint;
  protected final byte[] GVW = new byte[4];
  protected final byte[] ESAL = new byte[4];
  protected final byte[] maximumGVW = new byte[4];
  protected final byte[] maximumLength = new byte[2];

  public IRDVehicleRecordExternalData externalData;
  public int VehicleType;

  public int recordTypeFieldValue;

  public Exception errorInConvertingToVehicle;

  public final int getSequenceNumber() {
    return ByteUtils.convertMotorolaToIntel(fixed1[1], fixed1[0]);
  }

  public int getLane() {
    // The stored lane is zero-based, so raw 0 becomes lane 1.
    return (int) fixed1[2] + 1;
  }

  public ISincErrorCode getErrorCode() {
    // Throws for codes outside the enum's range. toVehicle catches this, and errorCodeText avoids
    // it.
    return ISincErrorCode.values()[fixed1[3]];
  }

  public boolean hasAxles() {
    return getNaxles() > 0;
  }

  public int getVehclass() {
    // A signed byte, so raw class values above 127 come back negative.
    return fixed1[8];
  }

  public int getSortDecision() {
    return fixed1[9];
  }

  public long getNumberOfSeconds() {
    return ByteUtils.convertMotorolaToIntel(fixed1[10], fixed1[11], fixed1[12],
        fixed1[13]);
  }

  /**
   * Compares only the last two of the four seconds bytes.
   */
  public boolean matchesTime(byte b1, byte b2) {
    return ((b1 == fixed1[12]) && (b2 == fixed1[13]));
  }

  public int getHundredths() {
    return fixed1[14];
  }

  public int getTemperature() {
    return ByteUtils.convertMotorolaToIntel(fixed1[16], fixed1[15]);
  }

  public int getNumberOfExternalDataItems() {
    return fixed1[17];
  }

  public ISincRecordType getRecordType() {
    return ISincRecordType.fromCode(recordTypeFieldValue);
  }

  public int getNumberOfWeightsPerAxle() {
    ISincRecordType recType = getRecordType();
    return recType.getNumberOfWeightsPerAxle(recordTypeFieldValue);
  }

  public int getSpeed() {
    // Read unsigned, which gives 0 to 255.
    return ByteUtils.signedToUnsigned(fixed2[0]);
  }

  public int getLength() {
    return ByteUtils.convertMotorolaToIntel(fixed2[2], fixed2[1]);
  }

  public int getFrontBumperSpace() {
    return (ByteUtils.convertMotorolaToIntel(fixed2[4], fixed2[3]));
  }

  public int getRearBumperSpace() {
    return (ByteUtils.convertMotorolaToIntel(fixed2[6], fixed2[5]));
  }

  public int getNaxles() {
    return fixed2[7];
  }

  /**
   * Each axle takes four bytes, right wheel at axle*4 and left wheel two bytes later. Axle 1 left
   * reads bytes 7 and 6. Returns 0 once the offset passes the end of the array.
   */
  public int getAxleMass_2PerAxle(int axle, boolean RightOrLeft) {
    int offset = axle * 4;
    if (!RightOrLeft) {
      offset += 2;
    }
    if (offset >= axleWeights.length) {
      return 0;
    }
    return ByteUtils.convertMotorolaToIntel(axleWeights[offset + 1],
        axleWeights[offset]);
  }

  /**
   * Two bytes per axle with no bounds check, so an axle past the array throws.
   */
  public int getAxleMass_1PerAxle(int axle) {
    int offset = axle * 2;
    return ByteUtils.convertMotorolaToIntel(axleWeights[offset + 1],
        axleWeights[offset]);
  }

  /**
   * @param axle
   *          which axle, starting from 1
   * @return spacing in meters
   */
  public double getSpacingM(int axle) {
    // Axle 1 reads bytes 0-1. The value is in hundredths, so 350 gives 3.5.
    int offset = (axle - 1) * 2;
    return ByteUtils.convertMotorolaToIntel(axleSpacings[offset + 1],
        axleSpacings[offset]) / 100D;

  }

  @Override
  public long getTime() {
    // Seconds times 1000 plus hundredths times 10, so 100 s and 25 gives 100250 ms.
    return (getNumberOfSeconds() * 1000L) + (getHundredths() * 10);
  }

  public Vehicle toVehicle(long timeOffset, double WEIGHT_FACTOR) {
    Vehicle result = new Vehicle(getNaxles());
    toVehicle(timeOffset, WEIGHT_FACTOR, result);
    return result;
  }

  /**
   * Plain fields are set first, so they are already on the vehicle if a later spacing or weight
   * step throws. A bad error code is ignored.
   */
  public void toVehicle(long timeOffset, double WEIGHT_FACTOR, Vehicle v) {
    v.setChannel(getLane());
    v.setLength(getLength() / 100D);
    v.setSpeed(getSpeed());
    v.setTemperatureAir(getTemperature());
    v.setVehicleClass(getVehclass());
    v.setTime(getTime() - timeOffset);
    v.setId(this.getSequenceNumber());

    try {
      ISincErrorCode code = this.getErrorCode();
      if (code != ISincErrorCode.No_Errors) {
        v.setVendorstatus(code.getVendorStatusValue());
      }
    } catch (Exception ex) {
    }
    // Axle i gets the i-th spacing pair, starting at bytes 0-1, so n axles give n-1 spacings.
    for (int i = 1; i < this.getNaxles(); i++) {
      v.getAxle(i).setSpacing(getSpacingM(i));
    }
    int weightsPerAxle = getNumberOfWeightsPerAxle();

    switch (this.getRecordType()) {
    case Single_Weight:

      for (int i = 0; i < this.getNaxles(); i++) {
        if (weightsPerAxle == 1) {
          // With the factor at 2200, a raw 4400 gives a mass of 2.0.
          double total = getAxleMass_1PerAxle(i);
          v.getAxle(i).setMass(total / WEIGHT_FACTOR);
        } else {
          double rightWheel = this.getAxleMass_2PerAxle(i, true);
          double leftWheel = this.getAxleMass_2PerAxle(i, false);
          // The two wheel weights are averaged rather than summed: 3000 and 5000 at factor 1000
          // give 4.0.
          v.getAxle(i).setMass(((leftWheel + rightWheel) / 2D) / WEIGHT_FACTOR);
        }
      }
      break;
    case Split_Weights:
      for (int i = 0; i < this.getNaxles(); i++) {
        double rightWheel = this.getAxleMass_2PerAxle(i, true);
        double leftWheel = this.getAxleMass_2PerAxle(i, false);
        v.getAxle(i).setMass(leftWheel / WEIGHT_FACTOR, rightWheel
            / WEIGHT_FACTOR);
      }
      break;
    // Any other record type leaves axle masses unset.
    default:
      break;
    }
  }

  @Override
  public String toString() {
    return vehicleIndexInFile + " " + getSequenceNumber() + " " + getTime()
        + " " + errorCodeText() + " " + getRecordType() + " " + getLane()
        + " " + getNaxles() + " " + getSpeed() + " " + getLength();
  }

  /**
   * Shows the enum name when the code is in range, and the raw number otherwise.
   */
  private String errorCodeText() {
    int code = fixed1[3];
    ISincErrorCode[] codes = ISincErrorCode.values();
    return (code >= 0 && code < codes.length) ? String.valueOf(codes[code])
        : Integer.toString(code);
  }

}
