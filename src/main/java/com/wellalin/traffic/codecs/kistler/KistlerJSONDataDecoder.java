/*
 * Decodes a JSON traffic file into crossing records and passes them to
 * goForwardVehicleRecordBuilder with channel-only location binding. The top-level object must hold
 * a "crossings" array with one object per vehicle. Each record's keys are matched against the
 * field enums, and an optional "Axles" array supplies per-axle objects. Records keep file order,
 * since no sort is applied here, unlike in the text decoder.
 */
package com.wellalin.traffic.codecs.kistler;

import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileReader;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class KistlerJSONDataDecoder extends TrafficFileDecoder {
  public KistlerJSONDataDecoder() {
    super.getInfo().dataTypes.setWIMStandardProperties(false);
    super.getInfo().key = "kistlerjson";
    super.getInfo().description = "WIM Data Logger";
    super.getInfo().setVendor(EquipmentVendor.Kistler);
    super.getInfo().device = "WIM Datalogger 5204A";
    super.getInfo().setFormatAsText(false);
    super.getInfo().setChannel(1, 9);
    super.addKludgeHourSwitch();
  }
  
  @Override
  public void doProduce(String rawFile) throws Exception {
    KistlerWIMLoggerDataFile file = load(new File(rawFile), true);
    super.goForwardVehicleRecordBuilder(file.vehicles, LocationBindingMethod.ChannelOnly);
  }
  
  public KistlerWIMLoggerDataFile load(File f, boolean readBody) throws Exception {
    KistlerWIMLoggerDataFile result = new KistlerWIMLoggerDataFile();
    JSONParser parser = new JSONParser();
    FileReader reader = new FileReader(f);
    try {
      // A top-level value that is not an object throws ClassCastException, and a missing
      // "crossings" key gives null and then NullPointerException; the reader is closed in finally
      // either way.
      JSONObject obj = (JSONObject) parser.parse(reader);
      JSONArray crossings = (JSONArray) obj.get("crossings");
      for (int i = 0; i < crossings.size(); i++) {
        FullCrossingRecord veh = convertCrossingRec((JSONObject) crossings.get(i));
        result.vehicles.add(veh);
      }
    }
    finally {
      reader.close();
    }
    return result;
  }
  
  private FullCrossingRecord convertCrossingRec(JSONObject obj) throws Exception {
    FullCrossingRecord result = new FullCrossingRecord();
    for (CrossingRecordField field : CrossingRecordField.values()) {
      // Each field reads the key given by getJSONID, and any non-null value, number or string, is
      // handed over as its toString text; absent keys leave the field at its default.
      Object fieldValue = obj.get(field.getJSONID());
      if (fieldValue != null) {
        field.set(fieldValue.toString(), result);
      }
    }
    JSONArray axles = (JSONArray) obj.get("Axles");
    // Without an "Axles" array the axle list stays empty; AxlesCount is not compared with the
    // array length.
    if (axles != null) {
      for (int i = 0; i < axles.size(); i++) {
        convertAxleRec((JSONObject) axles.get(i), result);
      }
    }
    return result;
  }
  
  private void convertAxleRec(JSONObject obj, FullCrossingRecord result) throws Exception {
    CrossingRecordAxle axle = new CrossingRecordAxle();
    for (CrossingRecordAxleField axleField : CrossingRecordAxleField.values()) {
      Object fieldValue = obj.get(axleField.getJSONID());
      if (fieldValue != null) {
        axleField.set(fieldValue.toString(), axle);
      }
    }
    result.axles.add(axle);
  }
  
}
