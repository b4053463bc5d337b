package com.caldelin.wim.mikros.trafbase;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.udvclass.UDVClassRule_ExtraAxleInfo;

/**
 * A TrafBASE vehicle definition record.
 * This constitutes one record of a TBV file.
 */
public class TVBVehicleDef {
  /**
   * The 1195 bytes of raw data.
   * <p> This is for internal use. To interface with this record,
   * you should preferably add the appropriate methods here to abstract
   * the implementation.
   */
  public byte[] data = new byte[1195];

  /**
   * Returns the name of the vehicle definition.
   * @return the name.
   */
  public String getName() {
    // The first byte is a signed length prefix; a value of 128 or more reads as negative and makes
    // the String constructor throw.
    int length = data[0];
    // Decodes with the platform default charset, so names with non-ASCII bytes can differ between
    // machines.
    return new String(data, 1, length);
  }

  /**
   * Gets the minimum space, in cm.
   * @param id the index of the space (zero-based)
   * @return the space, in cm
   */
  public double spaceMin(int id) {
    byte[] f = new byte[4];
    // Minimum spaces are 4-byte floats from offset 162; id 2 reads bytes 170 to 173.
    System.arraycopy(data, 162 + (id * 4), f, 0, f.length);
    return ByteUtils.convertFloatBytes(f);
  }

  /**
   * Gets the normal/typical space, in cm.
   * @param id the index of the space (zero-based)
   * @return the space, in cm
   */
  public double spaceTyp(int id) {
    byte[] f = new byte[4];
    // Typical spaces are 4-byte floats from offset 34, directly after the axle count byte at 32
    // and its padding.
    System.arraycopy(data, 34 + (id * 4), f, 0, f.length);
    return ByteUtils.convertFloatBytes(f);
  }

  /**
   * Gets the maximum space, in cm.
   * @param id the index of the space (zero-based)
   * @return the space, in cm
   */
  public double spaceMax(int id) {
    byte[] f = new byte[4];
    // Maximum spaces start at offset 290, 128 bytes after the minimums, which leaves room for 32
    // entries per table.
    System.arraycopy(data, 290 + (id * 4), f, 0, f.length);
    return ByteUtils.convertFloatBytes(f);
  }

  /**
   * Gets the minimum mass, in kg.
   * @param id the index of the axle (zero-based)
   * @return the mass, in kg
   */
  public double massMin(int id) {
    byte[] f = new byte[4];
    // Minimum masses start at offset 560, 128 bytes after the typical masses at 432.
    System.arraycopy(data, 560 + (id * 4), f, 0, f.length);
    return ByteUtils.convertFloatBytes(f);
  }

  /**
   * Gets the normal/typical mass, in kg.
   * @param id the index of the axle (zero-based)
   * @return the mass, in kg
   */
  public double massTyp(int id) {
    byte[] f = new byte[4];
    // Typical masses are 4-byte floats from offset 432; axle 3 reads bytes 444 to 447.
    System.arraycopy(data, 432 + (id * 4), f, 0, f.length);
    return ByteUtils.convertFloatBytes(f);
  }

  /**
   * Gets the maximum mass, in kg.
   * @param id the index of the axle (zero-based)
   * @return the mass, in kg
   */
  public double massMax(int id) {
    byte[] f = new byte[4];
    // Maximum masses start at offset 688; the last possible 32-entry table ends at byte 815,
    // before the class entries at 920.
    System.arraycopy(data, 688 + (id * 4), f, 0, f.length);
    return ByteUtils.convertFloatBytes(f);
  }

  /**
   * Gets the sparsely populated lengths info object.
   * @return the lengths info object
   */
  public UDVClassRule_ExtraAxleInfo getExtraLengthInfo() {
    // There is one spacing fewer than axles, so a 5-axle vehicle gets 4 length slots and 5 mass
    // slots.
    UDVClassRule_ExtraAxleInfo result =
      new UDVClassRule_ExtraAxleInfo(numberOfAxles() - 1, 0);
    for (int i = 0; i < numberOfAxles(); i++) {
      // Spacing i-1 lies between axles i-1 and i, so it is filled only from the second axle on.
      if (i > 0) {
        // Spaces are stored in cm and converted to metres here; 350 cm becomes 3.5.
        result.minLength[i - 1] = spaceMin(i - 1) / 100.0;
        result.maxLength[i - 1] = spaceMax(i - 1) / 100.0;
      }
      result.minMass[i] = massMin(i);
      result.maxMass[i] = massMax(i);
    }
    return result;
  }

  /**
   * Returns the class of this vehicle definition for a certain
   * classification scheme.
   * @param schemeId the id of the scheme. Between 1 and 9.
   */
  public int getSchemeClassification(int schemeId) {
    // Scheme 7 maps to index 10 and schemes 8 and 9 to indexes 8 and 9, so the order is not a
    // simple offset.
    switch (schemeId) {
      case 1:
        return getClassAtIndex(2);
      case 2:
        return getClassAtIndex(3);
      case 3:
        return getClassAtIndex(4);
      case 4:
        return getClassAtIndex(5);
      case 5:
        return getClassAtIndex(6);
      case 6:
        return getClassAtIndex(7);
      case 7:
        return getClassAtIndex(10);
      case 8:
        return getClassAtIndex(8);
      case 9:
        return getClassAtIndex(9);
    }
    // Any scheme id outside 1 to 9 yields class 0.
    return 0;
  }

  // Class entries start at offset 920, 16 bytes apart, beginning with index 2
  private int getClassAtIndex(int index) {
    // Index 5 gives 920 + 3 * 16 = 968.
    int pointer = 920 + ((index - 2) * 16);
    return data[pointer];
  }

  /**
   * Gets the number of axles in this vehicle classification definition.
   * @return the number of axles
   */
  public int numberOfAxles() {
    // A signed byte, so the result is at most 127.
    return data[32];
  }

  /**
   * Gets the String description of this object.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(getName());
    result.append(' ');
    result.append(numberOfAxles());
    return result.toString();
  }
}
