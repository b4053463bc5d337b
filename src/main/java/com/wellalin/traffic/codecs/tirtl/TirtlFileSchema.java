/*
 * Builds an ordered index of the fields named in a delimited header line, with running counts per
 * field type, and answers queries about which fields it holds. createFromFieldNames matches each
 * token to a TirtlFileField and appends it through addToIndex until a known axle field appears a
 * second time, so the index keeps the vehicle and station fields plus one group of axle fields.
 * Queries scan only the first vehiclePlusStationFields + axleInfoFields slots.
 */
package com.wellalin.traffic.codecs.tirtl;

import java.util.StringTokenizer;

public class TirtlFileSchema {
  private int vehiclePlusStationFields = 0;
  private int axleInfoFields = 0;

  // number of station info fields, tracked separately from the vehicle fields they are counted with
  private int stationInfoFields = 0;

  /**
   * Fixed at 100 slots; a header with more matched fields runs past the array.
   */
  public final TirtlFileField[] index = new TirtlFileField[100];

  public int numberOfVehicleInfoFields() {
    return vehiclePlusStationFields;
  }

  public int numberOfAxleInfoFields() {
    return axleInfoFields;
  }

  public int numberOfStationInfoFields() {
    return stationInfoFields;
  }

  public void addToIndex(TirtlFileField field) {
    // The new field goes into the slot after all fields added so far.
    index[vehiclePlusStationFields + axleInfoFields] = field;

    if (field.fieldType == TirtlFileFieldType.vehicle || field.fieldType == TirtlFileFieldType.station)
      vehiclePlusStationFields++;
    else if (field.fieldType == TirtlFileFieldType.axle)
      axleInfoFields++;
    // A station field is counted twice: once in the vehicle-plus-station count and once here.
    if (field.fieldType == TirtlFileFieldType.station)
      stationInfoFields++;
  }

  /**
   * Shifts every later slot left by one; a position below the vehicle-plus-station count lowers
   * that count, any other position lowers the axle count.
   */
  public void remove(int field) {
    for (int i = field; i < index.length - 1; i++) {
      index[i] = index[i + 1];
    }
    if (field < vehiclePlusStationFields)
      vehiclePlusStationFields--;
    else
      axleInfoFields--;
  }

  public boolean contains(TirtlFileField field) {
    final int numberOfFields = vehiclePlusStationFields + axleInfoFields;
    for (int i = 0; i < numberOfFields; i++) {
      if (index[i] == field)
        return true;
    }
    return false;
  }

  public boolean hasTime() {
    if (!contains(TirtlFileField.FIELD_TIME))
      return false;
    return true;
  }

  public int numberOfUnknownVehFields() {
    return numberOf(TirtlFileField.FIELD_UNKNOWN_VEH);
  }

  public int numberOf(TirtlFileField field) {
    int result = 0;
    final int numberOfFields = vehiclePlusStationFields + axleInfoFields;
    for (int i = 0; i < numberOfFields; i++) {
      if (index[i] == field)
        result++;
    }
    return result;
  }

  /**
   * Scans only the vehicle-plus-station part and returns true on the first field that is neither
   * time nor an unknown vehicle field.
   */
  public boolean hasSomethingOtherThanTime() {
    final int numberOfFields = vehiclePlusStationFields;
    for (int i = 0; i < numberOfFields; i++) {
      if (index[i] != TirtlFileField.FIELD_TIME && index[i] != TirtlFileField.FIELD_UNKNOWN_VEH)
        return true;
    }
    return false;
  }

  /**
   * StringTokenizer skips empty tokens, so two separators in a row add no field; in a header whose
   * axle columns repeat per axle, only the first group of axle columns is kept.
   */
  public static TirtlFileSchema createFromFieldNames(String headerLine, char separator) {   
    TirtlFileSchema result = new TirtlFileSchema();

    StringTokenizer st = new StringTokenizer(headerLine, Character.toString(separator));
    while (st.hasMoreTokens()) {
      TirtlFileField fileField = TirtlFileField.match(st.nextToken());
      if (areAxleFieldsRepeating(fileField, result))
        return result;
      result.addToIndex(fileField);
    }
    return result;
  }

  // stops at the first known axle field that is already in the schema
  private static boolean areAxleFieldsRepeating(TirtlFileField fileField, TirtlFileSchema schema) {
    if (fileField.fieldType != TirtlFileFieldType.axle)
      return false;
    // Unknown axle fields may repeat without ending the schema.
    if (fileField == TirtlFileField.FIELD_UNKNOWN_AXLE)
      return false;
    if (schema.contains(fileField))
      return true;
    return false;
  }
}
