/*
 * Reads a JSON file whose "data" array holds device and site records, turns each record into a
 * HareStationEntry, and writes one header-only traffic data file per entry into an output
 * directory. convertToGCF drives the flow: load parses the file through HareJSONReader,
 * toHareStationRecs walks the array in order, toHareStationEntry copies each record's fields, and
 * setHeader fills the station section of a fresh header. Every entry is converted before any file
 * is written.
 */
package com.wellalin.traffic.codecs.tirtl;

import com.ixnovia.io.json.JSONArrayFacade;
import com.ixnovia.io.json.JSONObjectFacade;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.EquipmentStationElementField;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.RawTrafficDataPlusFilename;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.WKTimelessFileID;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes station JSON files into header-only traffic data files.
 *
 *  @see HareJSONReader
 */
public class HareStationJSONDecoder {

  
  /**
   * Each output name is built from the header-only file ID plus the entry's siteId, so two records
   * with the same siteId map to the same output file name.
   */
  public void convertToGCF(File f, File outputDir) throws Exception {
    List<HareStationEntry> hares  = load(f);

    List<RawTrafficDataPlusFilename> gcf = new ArrayList<RawTrafficDataPlusFilename>();
    for (HareStationEntry e : hares) {
      RawTrafficDataPlusFilename r  = new RawTrafficDataPlusFilename();
      r.fileName.fileID = WKTimelessFileID.headeronly.ID;
      r.fileName.setStationID(e.siteId);
      // Records the source JSON file in each header, so every output names the same input.
      r.data.header.F.FV.addSourceFile(f);
      e.setHeader(r.data.header);
      gcf.add(r);
    }
    
    for (RawTrafficDataPlusFilename fn : gcf) {
      File output = new File(outputDir, fn.fileName.toString());
      RawTrafficDataFileTXTEncoder.writeData(output, fn.data);
    }
  }

  public  List<HareStationEntry> load(File f) throws Exception {
    JSONObjectFacade o = HareJSONReader.loadJSONObject(f);
    List<HareStationEntry>  result = toHareStationRecs(o);

    return result;
  }


  private List<HareStationEntry> toHareStationRecs(JSONObjectFacade o) {
    List<HareStationEntry> result = new ArrayList<HareStationEntry>();

    JSONArrayFacade data = o.getArray("data");
    // Entries keep the order of the JSON array.
    for (int i = 0; i < data.size(); i++) {
      JSONObjectFacade evt = data.getObject(i);

      HareStationEntry harerec = toHareStationEntry(evt);
      result.add(harerec);
    }

    return result;
  }

  private HareStationEntry toHareStationEntry(JSONObjectFacade evt) {
    HareStationEntry result = new HareStationEntry();

    result.deviceId = evt.getInt("deviceId");
    result.deviceType = evt.getString("deviceType");
    result.description = evt.getString("description");
    result.commissioned = evt.getString("commissioned");
    result.decommissioned = evt.getString("decommissioned");
    result.siteId = evt.getString("siteId");
    result.siteDescription = evt.getString("siteDescription");
    
    
    result.latitude = evt.getDouble("latitude");
    result.longitude = evt.getDouble("longitude");
    
    
    result.datum = evt.getString("datum");
    return result;
  }

  /**
   * Plain holder for one JSON record; it is an inner class, so each entry is tied to a decoder
   * instance.
   */
  public class HareStationEntry {
    public int deviceId;
    public String deviceType;
    public String description;
    public String commissioned;
    public String decommissioned;
    
    public String siteId;
    public String siteDescription;
    public double latitude;
    public double longitude;
    
    public String datum;


    /**
     * Copies siteId to the station ID, siteDescription to a description label, deviceId and
     * deviceType to equipment records, latitude and longitude as one pair, and description to SN;
     * commissioned, decommissioned and datum stay on the entry and are not written.
     */
    public void setHeader(RawTrafficDataHeader result) {
      result.S.SI.set(siteId);
      result.S.SL.addStationLabel(StationLabelElementField.description, siteDescription);
      result.S.SE.addStationRec(EquipmentStationElementField.counterid, this.deviceId);
      result.S.SE.addStationRec(EquipmentStationElementField.countertype, this.deviceType);
      result.S.SG.setLatLng(new double[]{latitude, longitude});
      
      result.S.SN.add(this.description);
    }
  }
}
