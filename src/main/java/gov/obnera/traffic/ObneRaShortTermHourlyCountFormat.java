package gov.obnera.traffic;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.WKClassificationSystemName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class ObneRaShortTermHourlyCountFormat extends MultiStationTrafficFileDecoder
{
   /**
    * Metadata for this decoder
    */
   private final TrafficFileDecoderInfo info = new TrafficFileDecoderInfo(this);

   @Override
   public TrafficFileDecoderInfo getInfo()
   {
      return info;
   }

   public ObneRaShortTermHourlyCountFormat()
   {
      info.key = "midotsth";
      info.canExtractTabularMetaData = false;
      info.setVendor(EquipmentVendor.ObneRa);
      info.setFormatAsText(true);
      // Allows channels 1 to 16.
      info.setChannel(1, 16);
      info.description = "ObneRa Short Term Format";
      info.device = "NA";

      info.dataTypes.setClassVolumeStandardProperties();
   }

   @Override
   public int split(File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception
   {
      List<ObneRaShortTermCount> recs = load(rawTrafficDataFile);

      for (ObneRaShortTermCount rec : recs)
      {
         RawTrafficDataFilename fileName = new RawTrafficDataFilename();
         fileName.setStationID(rec.getStationID());
         fileName.startDateTime[0] = rec.firstRec.YEAR_MONTH_DAY[0];
         fileName.startDateTime[1] = rec.firstRec.YEAR_MONTH_DAY[1];
         fileName.startDateTime[2] = rec.firstRec.YEAR_MONTH_DAY[2];
         fileName.startDateTime[3] = rec.firstRec.getHour();
         File outputFile = new File(destinationFolder, fileName.toString());
         try
         {
            printToGC(rawTrafficDataFile.getName(), rec, outputFile);
         }
         catch (Exception ex)
         {
            // A failed count is reported and skipped so the other counts in the file are still
            // written.
            if (meter != null)
            {
               meter.getMeter().error(rawTrafficDataFile.getName(), ex);
            }
         }
      }
      // Counts every group found, including any that failed to write.
      return recs.size();
   }

   @Override
   public StationList readStations(File rawTrafficDataFile) throws Exception
   {
      List<ObneRaShortTermCount> recs = load(rawTrafficDataFile);

      StationList result = new StationList();

      for (ObneRaShortTermCount sc : recs)
      {
         List<ObneRaShortTermAbstractFormatRec.ReferencePK> pks = sc.toReferencePKs();
         TrafficMonitoringStation station = new TrafficMonitoringStation(pks.size());
         station.setClientID(sc.getStationID());

         for (int i = 0; i < pks.size(); i++)
         {
            // A combined direction yields a null compass, which is passed on as is.
            Compass c = pks.get(i).DIR.toCompass();
            station.getPosition(i).setDirection(c);
            station.getPosition(i).setLane(1);
         }
         result.add(station);
      }

      return result;
   }

   private void printToGC(String sourceFilename, ObneRaShortTermCount count, File outputFile) throws Exception
   {
      WellalinPRNData data = new WellalinPRNData();

      data.header.GK.encodeFrom("wellalin");
      data.header.F.FV.producerVersion = "Traffic Server 176900";
      if (sourceFilename != null) data.header.F.FV.addSource(sourceFilename);
      data.header.S.SN.add(count.firstRec.MACHINE);

      data.header.T.TD = (count.getPeriod() == 15) ? TallyDurationEnum.m15 : TallyDurationEnum.hr;
      data.header.F.FD = System.currentTimeMillis();
      data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);

      // Covers from midnight of the first record to the day after the last record, since records
      // are read in file order.
      data.header.S.SR.set(count.firstRec.getStartOfDay(), count.lastRec.getStartOfNextDay());

      if (count.hasClassData()) WKClassificationSystemName._fhwaschemef.set(data.header.T);

      int ch = 1;
      for (ObneRaShortTermAbstractFormatRec.ReferencePK pk : count.toReferencePKs())
      {
         Compass c = pk.DIR.toCompass();
         // Combined directions have no compass code; NS gets 9 and EW 0, and any other stays -1.
         int dirCode = -1;
         if (c != null) dirCode = c.code();
         else
            switch (pk.DIR)
            {
               case NS:
                  dirCode = 9;
                  break;
               case EW:
                  dirCode = 0;
                  break;
            }
         data.header.S.addChannel(ch, dirCode, pk.LN_KludgeToNumber());
         ch++;
      }

      List<HourlyTallyRecord> htrs = count.toTallies();
      data.addHTR(htrs);

      RawTrafficDataFileTXTEncoder.writeData(outputFile, data);
   }

   public List<ObneRaShortTermCount> load(File f) throws Exception
   {
      ArrayList<ObneRaShortTermCount> result = new ArrayList<ObneRaShortTermCount>();

      BufferedReader br = new BufferedReader(new FileReader(f));
      try
      {
         String line = br.readLine();
         if (line == null) return result;

         // Lines shorter than 120 characters are class records and longer ones count records.
         ObneRaShortTermAbstractFormatRec rec = (line.length() < 120) ? parseClass(line) : parseCount(line);
         ObneRaShortTermCount currentCount = new ObneRaShortTermCount(rec);

         result.add(currentCount);

         line = br.readLine();
         while (line != null)
         {
            rec = (line.length() < 120) ? parseClass(line) : parseCount(line);
            // A record of another station starts a new count, so a station that appears twice in
            // the file gives two counts.
            boolean isPartOfCurrent = currentCount.add(rec);

            if (!isPartOfCurrent)
            {
               currentCount = new ObneRaShortTermCount(rec);
               result.add(currentCount);
            }

            line = br.readLine();
         }

      }
      finally
      {
         br.close();
      }

      return result;
   }

   private ObneRaShortTermHourlyCountFormatRec parseCount(String line)
   {
      LineCursor cursor = new LineCursor(line);

      ObneRaShortTermHourlyCountFormatRec result = new ObneRaShortTermHourlyCountFormatRec();

      result.CO = cursor.readInt(2); //**Numerical** 2 Digit Number. Text Representation of FIPS code for County Number:  01=Alcona,03=Alger, 05=Allegan, 07=Alpena, 09=Antrim, 11=Arenac, 13= Baraga, 15=Barry, 17=Bay, 19=Benzie, 21=Berrien, 23=Branch, 25=Calhoun, 27=Cass, 29=Charlevoix, 31=Cheboygan, 33=Chippewa, 35=Clare, 37=Clinton, 39=Crawford, 41=Delta, 43=Dickinson, 45=Eaton, 47=Emmet, 49=Genesee, 51=Gladwin, 53=Gogebic, 55=Grand Traverse, 57=Gratiot, 59=Hillsdale, 61=Houghton, 63=Huron, 65=Ingham, 67=Ionia, 69=Iosco, 71=Iron, 73=Isabella, 75=Jackson, 77=Kalamazoo, 79=Kalkaska, 81=Kent, 83=Keweenaw, 85=Lake, 87=Lapeer, 89=Leelanau, 91=Lenawee, 93=Livingston, 95=Luce, 97=Mackinac, 99=Macomb, 101=Manistee, 103=Marquette, 105=Mason, 107=Mecosta, 109=Menominee, 111=Midland, 113=Missaukee, 115=Monroe, 117=Montcalm, 119=Montmorency, 121=Muskegon, 123=Newaygo, 125=Oakland, 127=Oceana, 129=Ogemaw, 131=Ontonagon, 133=Osceola, 135=Oscoda, 137=Otsego, 139=Ottawa, 141=PRESQUE ISLE, 143=Roscommon, 145=Saginaw, 147=St. Clair, 149=St. Joseph, 151=Sanilac, 153=Schoolcraft, 155=Shiawassee, 157=Tuscola, 159=Van Buren, 161=Washtenaw, 163=Wayne, 165=Wexford..
      result.CS = cursor.readString(3); //Three character text string Station type: CRS= Continuous Recording Stations (Loop), PRS= Portable Recording Stations (Tubes or Loops), TCS= Turn Movement Count Stations, SST = Supplemental Short Time (Tubes or Loop).
      result.MILEPOINT = cursor.readInt(5); //Five-digit milepoint (XXXXX) if present in LRS
      result.REF.STAT = cursor.readInt(4);
      result.PRNUM = cursor.readString(7);
      result.PRMPT = cursor.readInt(5);

      // The year field is two digits and is widened with fixY2K.
      result.YEAR_MONTH_DAY[0] = TimeUtils.fixY2K(cursor.readInt(2));
      result.YEAR_MONTH_DAY[1] = cursor.readInt(2);
      result.YEAR_MONTH_DAY[2] = cursor.readInt(2);
      result.DW = cursor.readInt(1);
      result.REF.DIR = ObneRaShortTermHourlyCountDir.fromIndex(cursor.readInt(2));
      result.REF.LN = cursor.readInt(1);
      // The code indexes the enum directly; an unknown code throws ArrayIndexOutOfBoundsException.
      result.CNTTYP = ObneRaShortTermAbstractFormatRec.ObneRaShortTermHourlyCountType.values()[cursor.readInt(1)];
      result.STARTHR_MIN[0] = cursor.readInt(2);
      result.STARTHR_MIN[1] = cursor.readInt(2);
      result.CNSTRCODE = ObneRaShortTermAbstractFormatRec.ObneRaShortTermHourlyConstructionCode.values()[cursor.readInt(1)];
      result.MACHINE = cursor.readString(4);
      // Reading of the 24 hour blocks below depends on this value.
      result.HR_15 = cursor.readInt(1);

      // Each hour takes 17 characters: three 4-character quarter fields and a 5-character last
      // field.
      for (int h = 0; h < 24; h++)
      {


         //Hour Zero Record - only read when HR_15 > 1, otherwise skipped
         if (result.HR_15 > 1)
         {
            result.H[h].H0A = cursor.readInt(4);
            result.H[h].H0B = cursor.readInt(4);
            result.H[h].H0C = cursor.readInt(4);
         }
         else
            cursor.skip(12);

         // skip the writing to H1 if blank
         if (!cursor.isNull(5))
            result.H[h].H1 = cursor.readInt(5);
         else
            cursor.skip(5);
      }
      // These fields come after the 24 hour blocks and may be missing; a short line ends the
      // record here.
      try
      {
         result.MO0 = cursor.readInt(2); //Two-digit month code: 1-12, corresponding to each weekly file
         result.DA0 = cursor.readInt(2); //Two-digit day of month: 1-31, end of week day (Saturday) that corresponds to each weekly file
         result.HRS = cursor.readInt(3); //Three-digit range value, 1-168, corresponding to the week hours corresponding to the end of the hours of data collection.
      }
      catch (StringIndexOutOfBoundsException e)
      {
         // trailing fields are optional, end of record
      }
      return result;
   }

   private ObneRaShortTermHourlyClassFormatRec parseClass(String line)
   {
      LineCursor cursor = new LineCursor(line);

      ObneRaShortTermHourlyClassFormatRec result = new ObneRaShortTermHourlyClassFormatRec();

      result.CO = cursor.readInt(2); //**Numerical** 2 Digit Number. Text Representation of FIPS code for County Number:  01=Alcona,03=Alger, 05=Allegan, 07=Alpena, 09=Antrim, 11=Arenac, 13= Baraga, 15=Barry, 17=Bay, 19=Benzie, 21=Berrien, 23=Branch, 25=Calhoun, 27=Cass, 29=Charlevoix, 31=Cheboygan, 33=Chippewa, 35=Clare, 37=Clinton, 39=Crawford, 41=Delta, 43=Dickinson, 45=Eaton, 47=Emmet, 49=Genesee, 51=Gladwin, 53=Gogebic, 55=Grand Traverse, 57=Gratiot, 59=Hillsdale, 61=Houghton, 63=Huron, 65=Ingham, 67=Ionia, 69=Iosco, 71=Iron, 73=Isabella, 75=Jackson, 77=Kalamazoo, 79=Kalkaska, 81=Kent, 83=Keweenaw, 85=Lake, 87=Lapeer, 89=Leelanau, 91=Lenawee, 93=Livingston, 95=Luce, 97=Mackinac, 99=Macomb, 101=Manistee, 103=Marquette, 105=Mason, 107=Mecosta, 109=Menominee, 111=Midland, 113=Missaukee, 115=Monroe, 117=Montcalm, 119=Montmorency, 121=Muskegon, 123=Newaygo, 125=Oakland, 127=Oceana, 129=Ogemaw, 131=Ontonagon, 133=Osceola, 135=Oscoda, 137=Otsego, 139=Ottawa, 141=PRESQUE ISLE, 143=Roscommon, 145=Saginaw, 147=St. Clair, 149=St. Joseph, 151=Sanilac, 153=Schoolcraft, 155=Shiawassee, 157=Tuscola, 159=Van Buren, 161=Washtenaw, 163=Wayne, 165=Wexford..
      result.CS = cursor.readString(3); //Three character text string Station type: CRS= Continuous Recording Stations (Loop), PRS= Portable Recording Stations (Tubes or Loops), TCS= Turn Movement Count Stations, SST = Supplemental Short Time (Tubes or Loop).
      result.MILEPOINT = cursor.readInt(5); //Five-digit milepoint (XXXXX) if present in LRS
      result.REF.STAT = cursor.readInt(4);
      result.PRNUM = cursor.readString(7);
      result.PRMPT = cursor.readInt(5);

      result.YEAR_MONTH_DAY[0] = TimeUtils.fixY2K(cursor.readInt(2));
      result.YEAR_MONTH_DAY[1] = cursor.readInt(2);
      result.YEAR_MONTH_DAY[2] = cursor.readInt(2);
      result.DW = cursor.readInt(1);
      result.REF.DIR = ObneRaShortTermHourlyCountDir.fromIndex(cursor.readInt(2));
      result.REF.LN = cursor.readInt(1);
      result.CNTTYP = ObneRaShortTermAbstractFormatRec.ObneRaShortTermHourlyCountType.values()[cursor.readInt(1)];
      result.STARTHR_MIN[0] = cursor.readInt(2);
      result.STARTHR_MIN[1] = cursor.readInt(2);
      result.CNSTRCODE = ObneRaShortTermAbstractFormatRec.ObneRaShortTermHourlyConstructionCode.values()[cursor.readInt(1)];
      result.MACHINE = cursor.readString(4);
      result.HR_15 = cursor.readInt(1);


      // Thirteen 5-character counts follow the header, and a line too short for them throws.
      for (int c = 1; c <= 13; c++)
         result.classCounts[c] = cursor.readInt(5);

      return result;
   }

   /**
    * Reads fixed-width fields in order; each read moves the index by the width, even for blank
    * fields.
    */
   private class LineCursor
   {
      private int index = 0;
      private String line;

      private LineCursor(String line)
      {
         this.line = line;
      }

      void skip(int count)
      {
         index += count;
      }

      /**
       * Checks a field is blank without moving the index.
       */
      boolean isNull(int count)
      {
         return line.substring(index, index + count).trim().length() == 0;
      }

      int readInt(int count)
      {
         String item = line.substring(index, index + count).trim();
         index += count;
         // A blank numeric field reads as 0.
         if (item.length() == 0) return 0;
         return Integer.parseInt(item);
      }

      String readString(int count)
      {
         String result = line.substring(index, index + count).trim();
         index += count;
         return result;
      }
   }
}
