/*
 * Decodes a comma-separated vehicle-by-vehicle text export into Vehicle objects. loadVehicles
 * skips six preamble lines and takes the seventh as a column header. getFields maps each header
 * name to a field option, and readLine then parses every later line by column position. doProduce
 * passes the parsed vehicles on through goForward. createStation parses the whole file again only
 * to size the station by its highest lane and name it after the file.
 */
package com.caldelin.wim.jamar;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleList;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class JamarApollyonText extends TrafficFileDecoder {

   /**
    * Fills the shared info record that describes this decoder: key, description, vendor, device,
    * text format and channel range.
    */
   public JamarApollyonText() {
      super.getInfo().dataTypes.setWIMStandardProperties(false);
      super.getInfo().key = "jamar_apollyon";
      super.getInfo().description = "Apollyon Text";
      super.getInfo().setVendor(EquipmentVendor.Jamar);
      super.getInfo().device = "Apollyon";
      super.getInfo().setFormatAsText(true);
      super.getInfo().setChannel(1, 8);
      super.getInfo().canExtractTabularMetaData = false;
   }

   @Override
   public void doProduce(String rawFile) throws Exception {
      VehicleList vList = new VehicleList();

      BufferedReader br = new BufferedReader(new FileReader(rawFile));
      // Closing in finally keeps the file from staying open when a line fails to parse.
      try {
         vList = loadVehicles(br);
      } finally {
         br.close();
      }

      // Vehicles are forwarded only after the whole file has parsed, so a bad line stops the run
      // before any vehicle is sent.
      for (Vehicle v : vList) {
         super.goForward(v);
      }
   }

   @Override
   public TrafficMonitoringStation createStation(File file)
         throws Exception {
      VehicleList vList = new VehicleList();

      BufferedReader br = new BufferedReader(new FileReader(file));
      try {
         vList = loadVehicles(br);
      } finally {
         br.close();
      }

      // The lane count is the highest channel seen, not the number of distinct lanes; with no
      // vehicle lines it stays 0.
      int maxLane = 0;
      for (Vehicle v : vList) {
         if (v.getChannel() > maxLane) {
            maxLane = v.getChannel();
         }
      }
      TrafficMonitoringStation result = new TrafficMonitoringStation(maxLane);
      String stationid =  file.getName();
      // Drops the last four characters as an extension and its dot, e.g. site12.txt gives site12;
      // a name shorter than four characters throws.
      result.setClientID( stationid.substring(0,stationid.length() - 4));
      result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv );
      return result;
   }

   private VehicleList loadVehicles(BufferedReader br) throws ParseException,
         IOException, WimnetException {
      VehicleList vList = new VehicleList();

      // The six preamble lines are discarded unread, so the column header must be the seventh
      // line.
      br.readLine();
      br.readLine();
      br.readLine();
      br.readLine();
      br.readLine();
      br.readLine();
      String headerString = br.readLine();
      // Header column order drives readLine, so columns may come in any order, but an unknown
      // column name fails here before any data is read.
      EnumJamarApollyonFieldOptions[] fields = getFields(headerString);

      String strLine = "";
      // Each line after the header, up to end of file, is parsed as one vehicle record.
      while ((strLine = br.readLine()) != null) {
         vList.add(readLine(strLine, fields));
      }
      return vList;
   }

   /**
    * hh with aa means a 12-hour clock with an AM/PM marker.
    */
   private SimpleDateFormat sdf = TimeUtils
         .simpleDateFormat("MM/dd/yyyy hh:mm:ss aa");

   private Vehicle readLine(String line, EnumJamarApollyonFieldOptions[] fields)
         throws ParseException {

      Vehicle result = new Vehicle();
      double[] axleSpaces = null;
      String date = "";
      String time = "";
      // Values are matched to fields by index, so each line needs at least as many values as the
      // header has columns.
      String[] strParams = StringTool.split(line, ',');

      for (int idx = 0; idx < fields.length; idx++) {
         switch (fields[idx]) {
         case DATE:
            date = strParams[idx];
            break;
         case TIME:
            time = strParams[idx];
            break;
         case LANE:
            result.setChannel(Integer.parseInt(strParams[idx]));
            break;
         case AXLES:
            // The Axles column sizes the spacing array, so it must come before any axle spacing
            // column in the header.
            axleSpaces = new double[Integer.parseInt(strParams[idx])];
            break;
         case CLASS:
            result.setVehicleClass(Integer.parseInt(strParams[idx]));
            break;
         case LENGTH:
            // Inches to metres at 0.0254 m per inch, e.g. 200 in gives 5.08 m.
            result.setLength(Integer.parseInt(strParams[idx]) * 0.0254);
            break;
         case SPEED:
            // Miles per hour to km/h at 1.609344 km per mile, e.g. 60 mph gives 96.56064 km/h.
            result.setSpeed(Integer.parseInt(strParams[idx]) * 1.609344);
            break;
         case AXLE1:
            // Spacing n is stored only when the vehicle has more than n axles, as n axles have n-1
            // spacings; e.g. with 3 axles, Axle 1-2 and 2-3 are kept and Axle 3-4 is skipped.
            if (axleSpaces.length > 1) {
               axleSpaces[0] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE2:
            if (axleSpaces.length > 2) {
               axleSpaces[1] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE3:
            if (axleSpaces.length > 3) {
               axleSpaces[2] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE4:
            if (axleSpaces.length > 4) {
               axleSpaces[3] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE5:
            if (axleSpaces.length > 5) {
               axleSpaces[4] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE6:
            if (axleSpaces.length > 6) {
               axleSpaces[5] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE7:
            if (axleSpaces.length > 7) {
               axleSpaces[6] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE8:
            if (axleSpaces.length > 8) {
               axleSpaces[7] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE9:
            if (axleSpaces.length > 9) {
               axleSpaces[8] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE10:
            if (axleSpaces.length > 10) {
               axleSpaces[9] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE11:
            if (axleSpaces.length > 11) {
               axleSpaces[10] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE12:
            if (axleSpaces.length > 12) {
               axleSpaces[11] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE13:
            if (axleSpaces.length > 13) {
               axleSpaces[12] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE14:
            if (axleSpaces.length > 14) {
               axleSpaces[13] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         case AXLE15:
            if (axleSpaces.length > 15) {
               axleSpaces[14] = Integer.parseInt(strParams[idx]) * 0.0254;
            }
            break;
         // These columns are passed over without storing anything.
         case SPEC: //ignore
         case VEH: //ignore   
         case FOLLOW: //ignore
         case GAP: //ignore
         }
      }
      // Date and time are joined with a space before parsing; if either column is absent its empty
      // string makes parse throw ParseException.
      result.setTime(sdf.parse(date + " " + time).getTime());

      // Setup the axles
      if (axleSpaces.length >= 1) {
         // The first axle gets spacing 0.
         result.addAxle(0.0, 0.0);
      }
      // Each later axle takes the spacing before it: for 3 axles the loop adds s[0] and s[1],
      // leaving the last array slot unused.
      for (int idx = 0; idx < axleSpaces.length - 1; idx++) {

         result.addAxle(0.0, axleSpaces[idx]);
      }

      return result;
   }

   private EnumJamarApollyonFieldOptions[] getFields(String line)
         throws WimnetException {
      // Header names must match the enum keys apart from case, units and punctuation included,
      // e.g. Speed (In MPH).
      String[] strParams = StringTool.split(line, ',');

      EnumJamarApollyonFieldOptions[] result = new EnumJamarApollyonFieldOptions[strParams.length];
      for (int idx = 0; idx < result.length; idx++) {
         result[idx] = EnumJamarApollyonFieldOptions.decode(strParams[idx]);
      }
      return result;
   }

   /**
    * Column names as they appear in the header line, each tied to the value readLine stores or
    * skips.
    */
   private enum EnumJamarApollyonFieldOptions {
      VEH ("Veh. No."), DATE ("Date"), TIME ("Time"), LANE ("Lane"), AXLES ("Axles"), SPEC ("Spec"), CLASS("Class"),
      LENGTH ("Length (In Inches)"), SPEED ("Speed (In MPH)"), GAP("Gap (In Seconds)"), FOLLOW("Follow (In Inches)"), 
      AXLE1("Axle 1-2"), AXLE2("Axle 2-3"), AXLE3("Axle 3-4"), AXLE4("Axle 4-5"), AXLE5("Axle 5-6"), AXLE6("Axle 6-7"),
      AXLE7("Axle 7-8"), AXLE8("Axle 8-9"), AXLE9("Axle 9-10"), AXLE10("Axle 10-11"), AXLE11("Axle 11-12"), 
      AXLE12("Axle 12-13"), AXLE13("Axle 13-14"), AXLE14("Axle 14-15"), AXLE15("Axle 15-16");

      private EnumJamarApollyonFieldOptions(String key) {
         this.key = key;
      }

      private String key;

      public static EnumJamarApollyonFieldOptions decode(String key)
            throws WimnetException {
         for (EnumJamarApollyonFieldOptions v : EnumJamarApollyonFieldOptions
               .values()) {
            // A linear search over all constants; the first key equal to the name, ignoring case,
            // wins.
            if (key.equalsIgnoreCase(v.key)) {
               return v;
            }
         }
         // An unknown name is reported through formatNotRecognized; the null after it is returned
         // only if that call returns normally.
         ThrowWimnetException.formatNotRecognized(key);
         return null;
      }

   }
}
