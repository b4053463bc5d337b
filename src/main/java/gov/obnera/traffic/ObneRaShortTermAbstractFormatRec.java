package gov.obnera.traffic;

import com.wellalin.traffic.common.TimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class ObneRaShortTermAbstractFormatRec
{

   // Time Segmented Records 
   public int CO; //**Numerical** 2 Digit Number. Text Representation of FIPS code for County Number:  01=Alcona,03=Alger, 05=Allegan, 07=Alpena, 09=Antrim, 11=Arenac, 13= Baraga, 15=Barry, 17=Bay, 19=Benzie, 21=Berrien, 23=Branch, 25=Calhoun, 27=Cass, 29=Charlevoix, 31=Cheboygan, 33=Chippewa, 35=Clare, 37=Clinton, 39=Crawford, 41=Delta, 43=Dickinson, 45=Eaton, 47=Emmet, 49=Genesee, 51=Gladwin, 53=Gogebic, 55=Grand Traverse, 57=Gratiot, 59=Hillsdale, 61=Houghton, 63=Huron, 65=Ingham, 67=Ionia, 69=Iosco, 71=Iron, 73=Isabella, 75=Jackson, 77=Kalamazoo, 79=Kalkaska, 81=Kent, 83=Keweenaw, 85=Lake, 87=Lapeer, 89=Leelanau, 91=Lenawee, 93=Livingston, 95=Luce, 97=Mackinac, 99=Macomb, 101=Manistee, 103=Marquette, 105=Mason, 107=Mecosta, 109=Menominee, 111=Midland, 113=Missaukee, 115=Monroe, 117=Montcalm, 119=Montmorency, 121=Muskegon, 123=Newaygo, 125=Oakland, 127=Oceana, 129=Ogemaw, 131=Ontonagon, 133=Osceola, 135=Oscoda, 137=Otsego, 139=Ottawa, 141=PRESQUE ISLE, 143=Roscommon, 145=Saginaw, 147=St. Clair, 149=St. Joseph, 151=Sanilac, 153=Schoolcraft, 155=Shiawassee, 157=Tuscola, 159=Van Buren, 161=Washtenaw, 163=Wayne, 165=Wexford..
   public String CS; //Three character text string Station type: CRS= Continuous Recording Stations (Loop), PRS= Portable Recording Stations (Tubes or Loops), TCS= Turn Movement Count Stations, SST = Supplemental Short Time (Tubes or Loop).
   public int MILEPOINT; //Five-digit milepoint (XXXXX) if present in LRS
   public final ReferencePK REF = new ReferencePK();
   public String PRNUM; //Physical Road Number If present in LRS
   public int PRMPT; //Five-digit milepoint reference
   public final int[] YEAR_MONTH_DAY = new int[3]; //* YEAR (YYYY, 99 not valid), MONTH (MM, 0 not valid), DAY 9DD, 0 not valid) *
   public int DW; //* One-digit day of week code: 1-7 *
   public ObneRaShortTermHourlyCountType CNTTYP; //Single Character ENUM Equipment Type: 0 = Other , 1 = Statewide Machine ( Bike Path ), 2 = Operation Seasonal/or Continuous, 3 = Not used, 4 = O And D Equipment, 5 = Not Used, 6 = Not Used, 7 =Loop or TMCC station, 8 = SCANDI Equipment
   public final int[] STARTHR_MIN = new int[2]; //* Two characters Start hour of time period for which data is being recorded (The first hour after midnight is 01) *
   public ObneRaShortTermHourlyConstructionCode CNSTRCODE; //One character Construction Code:  0 = None, 1 = Detour in progress, 2 = Widen / Resurface in progress, 3 = Patch in progress, 4 = Construction in progress, 5 = Other.
   public String MACHINE; //Four character text string Machine Number
   public int HR_15; //1 = 60-minute format, otherwise 15-minute format

   public String getStationID()
   {
      ObneRaStationID miStn = new ObneRaStationID();
      miStn.set(CO, REF.STAT);
      return miStn.toString();
   }

   /**
    * The file counts hours from 01, so 01 becomes hour 0 and 24 becomes hour 23.
    */
   public int getHour()
   { // hours go from 0-23
      return STARTHR_MIN[0] - 1;
   }

   public int getPeriod()
   {
      // Only the value 1 means hourly data; any other value, including 0, is treated as 15-minute
      // data.
      return (HR_15 == 1) ? 60 : 15;
   }

   public long getStartOfDay()
   {
      // The file month is 1-based and the calendar month is 0-based, so 1 is subtracted.
      return TimeUtils.newCalendar(YEAR_MONTH_DAY[0], YEAR_MONTH_DAY[1] - 1, YEAR_MONTH_DAY[2]).getTimeInMillis();
   }

   /**
    * Used as the exclusive end of a count's date range.
    */
   public long getStartOfNextDay()
   {
      GregorianCalendar gc = TimeUtils.newCalendar(YEAR_MONTH_DAY[0], YEAR_MONTH_DAY[1] - 1, YEAR_MONTH_DAY[2]);
      gc.add(Calendar.DAY_OF_MONTH, 1);
      return gc.getTimeInMillis();
   }


   /**
    * The order must match the one-digit file codes 0-8, because the parsers index values() by the
    * code.
    */
   public enum ObneRaShortTermHourlyCountType
   {
      Other, Statewide, Operation, Uknown_3, O_and_D, Uknown_5, Uknown_6, Loop, SCANDI
   }

   /**
    * The order must match the file codes 0-5; a larger code makes values() throw.
    */
   public enum ObneRaShortTermHourlyConstructionCode
   {
      None, Detour, Widen, Patch, Construction, Other
   }

   public static class ReferencePK
   {

      public int STAT;
      public ObneRaShortTermHourlyCountDir DIR;
      public int LN; //  usually 1, could be 6 or 9

      /**
       * Lane codes 6 and 9 are mapped to lanes 1 and 2; any other value is returned as is.
       */
      public int LN_KludgeToNumber()
      {
         if (LN == 6) return 1;
         if (LN == 9) return 2;
         return LN;
      }

      /**
       * Two records of one station, direction and lane share a key; a non-ReferencePK argument
       * makes the cast throw.
       */
      @Override
      public boolean equals(Object o)
      {
         ReferencePK other = (ReferencePK) o;
         return STAT == other.STAT && DIR == other.DIR && LN == other.LN;
      }

      @Override
      public int hashCode()
      {
         // Hashes the same fields equals compares, via the text form, so equal keys hash alike.
         // DIR must not be null here.
         return toString().hashCode();
      }

      @Override
      public String toString()
      {
         return STAT + "_" + DIR.toCode() + "_" + LN;
      }
   }
}
