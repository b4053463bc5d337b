/*
 * Decodes one vehicle from a fixed-field byte array and a variable-length byte array of big-endian
 * 16-bit words. The constructor first combines an hour counter with a fraction of an hour to get a
 * millisecond time. It then unpacks channel, axle count, speed, class, length, axle spacings and
 * masses, which the getters scale or map.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;

/**
 * Peek vehicle records are base on the Motorola format, so if you read by words the bytes
 * need to be converted.
 */
public class PeekVehicleRecord {

  private int speed;
  public int numaxles;
  private long time;
  private int[] mass;
  private int[] spacing;
  private int hourOffset;
  public int vehClass;
  private int channelValue;
  public int length;

  public PeekVehicleRecord(byte[] fixed, byte[] variable, long timeOffset, int startHourOffset) {

    // get the raw hour
    int currentHourOffset = ByteUtils.convertMotorolaToIntel(fixed[3], fixed[2]);
    // A positive start hour sets the base hour, so later records add whole hours counted from it;
    // otherwise this record's own hour becomes the base and no hours are added (base 5, current 7
    // adds two hours).
    if (startHourOffset > 0) {
      hourOffset = startHourOffset;
    } else {
      hourOffset = currentHourOffset;
    }
    long hourIncInMSec = (currentHourOffset - hourOffset) * TimeUtils.MSEC_IN_HOUR;
    setTime(timeOffset + hourIncInMSec, fixed[0], fixed[1]);
    setEverythingElse(fixed, variable);
  }

  public int getHourOffset() {
    return hourOffset;
  }

  private void setTime(long timeOffset, byte lowByte, byte highByte) {
    // The 16-bit word is a fraction of an hour: 32768 gives 0.5, so half of MSEC_IN_HOUR is added,
    // truncated to whole milliseconds.
    double hourfraction = ByteUtils.convertMotorolaToIntel(highByte, lowByte) / 65536.0;
    double msecsinhour = hourfraction * TimeUtils.MSEC_IN_HOUR;
    time = timeOffset + (int) msecsinhour;
  }

  private void setEverythingElse(byte[] fixed, byte[] variable) {

    channelValue = fixed[4];
    numaxles = ByteUtils.signedToUnsigned(fixed[5]);
    speed = ByteUtils.signedToUnsigned(fixed[7]);
    vehClass = fixed[8] + 1; // 0-based in PEEK, but 1-based here
    length = ByteUtils.convertMotorolaToIntel(fixed[10], fixed[9]);

    mass = new int[numaxles];
    spacing = new int[numaxles];

    // axle spacings are cumulative first spacing is zero, so we leave it as zeros initiallised
    // array
    spacing[0] = 0;
    // Masses fill the last numaxles words and the numaxles-1 spacings sit just before them; with 3
    // axles in 20 bytes, spacings are read from byte 10 and masses from byte 14.
    int pos = variable.length - ((numaxles * 2) * 2) + 2;
    for (int i = 1; i < numaxles; i++) {
      spacing[i] = ByteUtils.convertMotorolaToIntel(variable[pos + 1], variable[pos]);
      pos += 2;
    }

    pos = variable.length - (numaxles * 2);
    for (int i = 0; i < numaxles; i++) {
      mass[i] = ByteUtils.convertMotorolaToIntel(variable[pos + 1], variable[pos]);
      pos += 2;
    }
  }

  public int getLane() {

    // Channels pair up into lanes: 0 and 1 give lane 1, 4 and 5 give lane 3.
    if (channelValue == 1 || channelValue == 3 || channelValue == 5 || channelValue == 7) {
      channelValue--;
    }

    return channelValue / 2 + 1;
  }

  public double getMass(int index) {
    try {
      // Stored mass is halved, and an index out of range yields 0 instead of throwing.
      return mass[index] / 2.0;
    } catch (Exception ex) {
      return 0;
    }
  }

  public double getSpacing(int index) {
    try {
      return spacing[index];
    } catch (Exception ex) {
      return 0;
    }
  }

  public double getSpeed() {
    return speed;
  }

  public long getTime() {
    return time;
  }
}
