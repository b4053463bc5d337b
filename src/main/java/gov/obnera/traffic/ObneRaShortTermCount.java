/*
 * Groups records that share a station number and turns them into hourly tallies with one channel
 * per distinct reference key (station, direction, lane). The loader offers records in file order,
 * and add rejects one from another station, which tells the caller to start a new group. firstRec
 * fixes the period and station ID, while lastRec tracks the latest accepted record. toTallies
 * walks the keys in first-seen order, fills count records and then class records into tallies
 * keyed by hour start, and returns them sorted.
 */
package gov.obnera.traffic;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ObneRaShortTermCount
{

   /**
    * Set once any class-format record is accepted, by the constructor or by add; never reset.
    */
   private boolean hasClassData = false;
   public final ObneRaShortTermAbstractFormatRec firstRec;
   public ObneRaShortTermAbstractFormatRec lastRec;
   /**
    * Distinct keys in first-seen order; position i becomes channel i+1 in every tally. Membership
    * uses ReferencePK.equals, which compares station, direction and lane.
    */
   private ArrayList<ObneRaShortTermAbstractFormatRec.ReferencePK> pks = new ArrayList<ObneRaShortTermAbstractFormatRec.ReferencePK>();
   private ArrayList<ObneRaShortTermAbstractFormatRec> allRecs = new ArrayList<ObneRaShortTermAbstractFormatRec>();

   public ObneRaShortTermCount(ObneRaShortTermAbstractFormatRec firstRec)
   {
      this.firstRec = firstRec;
      this.lastRec = firstRec;
      allRecs.add(firstRec);
      pks.add(firstRec.REF);

      if (firstRec instanceof ObneRaShortTermHourlyClassFormatRec) hasClassData = true;
   }

   public int getPeriod()
   {
      return firstRec.getPeriod();
   }

   public boolean hasClassData()
   {
      return hasClassData;
   }

   private List<ObneRaShortTermHourlyCountFormatRec> getCountRecs(ObneRaShortTermAbstractFormatRec.ReferencePK pk)
   {
      ArrayList<ObneRaShortTermHourlyCountFormatRec> result = new ArrayList<ObneRaShortTermHourlyCountFormatRec>();

      for (ObneRaShortTermAbstractFormatRec rec : allRecs)
         if (rec instanceof ObneRaShortTermHourlyCountFormatRec && rec.REF.equals(pk))
            result.add((ObneRaShortTermHourlyCountFormatRec) rec);

      return result;
   }

   private List<ObneRaShortTermHourlyClassFormatRec> getClassRecs(ObneRaShortTermAbstractFormatRec.ReferencePK pk)
   {
      ArrayList<ObneRaShortTermHourlyClassFormatRec> result = new ArrayList<ObneRaShortTermHourlyClassFormatRec>();

      for (ObneRaShortTermAbstractFormatRec rec : allRecs)
         if (rec instanceof ObneRaShortTermHourlyClassFormatRec && rec.REF.equals(pk))
            result.add((ObneRaShortTermHourlyClassFormatRec) rec);

      return result;
   }

   /**
    * Accepts only records whose station number matches the first record's. Accepted records are
    * kept in arrival order, and lastRec always points at the latest one.
    */
   public boolean add(ObneRaShortTermAbstractFormatRec rec)
   {
      if (firstRec.REF.STAT != rec.REF.STAT) return false;

      allRecs.add(rec);

      lastRec = rec;

      if (!pks.contains(rec.REF))
         pks.add(rec.REF);

      if (rec instanceof ObneRaShortTermHourlyClassFormatRec) hasClassData = true;

      return true;
   }

   public String getStationID()
   {
      return firstRec.getStationID();
   }

   /**
    * Returns the live list rather than a copy, so changing it changes channel numbering.
    */
   public List<ObneRaShortTermAbstractFormatRec.ReferencePK> toReferencePKs()
   {
      return pks;
   }

   /**
    * Only the eight single compass directions get a direction; combined ones such as NS leave it
    * unset. Lanes pass through LN_KludgeToNumber, so 6 becomes 1 and 9 becomes 2.
    */
   private HourlyTallyRecord newHourlyTallyRecord(long time, ObneRaShortTermAbstractFormatRec dailyRec, List<ObneRaShortTermAbstractFormatRec.ReferencePK> pks, int periodMins)
   {
      HourlyTallyRecord result = new HourlyTallyRecord(time, 1, pks.size(), periodMins);
      for (int i = 0; i < pks.size(); i++)
      {
         Compass c = pks.get(i).DIR.toCompass();
         if (c != null) result.getHourlyChannelTally(i + 1).setDirection(c.code(), -1, LanePurpose.mainlane);

         // Every channel gets the lane of its own key.
         result.getHourlyChannelTally(i + 1).setLane(pks.get(i).LN_KludgeToNumber());
      }
      return result;
   }

   public List<HourlyTallyRecord> toTallies()
   {
      HashMap<Long, HourlyTallyRecord> tallies = new HashMap<Long, HourlyTallyRecord>();

      List<ObneRaShortTermAbstractFormatRec.ReferencePK> pks = toReferencePKs();

      // Advances in step with the key loop, matching the i+1 channel numbering in
      // newHourlyTallyRecord.
      int channelID = 1;

      for (ObneRaShortTermAbstractFormatRec.ReferencePK pk : pks)
      {
         for (ObneRaShortTermHourlyCountFormatRec dailyRec : getCountRecs(pk))
         {
            for (int h = 0; h < 24; h++)
               if (dailyRec.H[h].hasRecord())
               {
                  // Tallies are keyed by hour start time, so records for different keys in the
                  // same hour share one tally and fill different channels. For example, h=7 starts
                  // seven hours after the day's midnight.
                  long time = dailyRec.getStartOfDay() + h * TimeUtils.MSEC_IN_HOUR;

                  HourlyTallyRecord tally = tallies.get(time);
                  if (tally == null)
                  {
                     tally = newHourlyTallyRecord(time, dailyRec, pks, dailyRec.getPeriod());
                     tallies.put(time, tally);
                  }


                  int count = dailyRec.H[h].getTotal();
                  HourlyTallyRecord.HourlyChannelTally hct = tally.getHourlyChannelTally(channelID);

                  hct.getHourlySummary().setVehCount(count);
                  // In 15-minute mode the quarter counts H0A, H0B, H0C and H1 fill subperiods 0 to
                  // 3.
                  if (dailyRec.getPeriod() == 15)
                  {
                     hct.getSubperiod(0).setVehCount(dailyRec.H[h].H0A);
                     hct.getSubperiod(1).setVehCount(dailyRec.H[h].H0B);
                     hct.getSubperiod(2).setVehCount(dailyRec.H[h].H0C);
                     hct.getSubperiod(3).setVehCount(dailyRec.H[h].H1);
                  }
               }
         }

         // Each class record covers one hour, taken from STARTHR_MIN[0] - 1. Class records run
         // after the count records for the same key, so for an hour present in both, the class
         // total replaces the volume and the class counts are added.
         for (ObneRaShortTermHourlyClassFormatRec hourlyRec : getClassRecs(pk))
         {
            long time = hourlyRec.getStartOfDay() + hourlyRec.getHour() * TimeUtils.MSEC_IN_HOUR;

            HourlyTallyRecord tally = tallies.get(time);
            if (tally == null)
            {
               tally = newHourlyTallyRecord(time, hourlyRec, pks, hourlyRec.getPeriod());
               tallies.put(time, tally);
            }


            HourlyTallyRecord.HourlyChannelTally hct = tally.getHourlyChannelTally(channelID);

            hct.getHourlySummary().setVehCount(hourlyRec.getTotal());
            hct.getHourlySummary().addVehClassCounts(hourlyRec.classCounts, 0);
         }


         channelID++;
      }

      ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();
      result.addAll(tallies.values());
      // Uses HourlyTallyRecord's natural ordering, since HashMap values come out in no set order.
      Collections.sort(result);

      return result;
   }
}
