/*
 * Turns a raw traffic file into hourly tally files when each record carries only day-level totals
 * per direction. A subclass parses the file into records in doProcess. split then writes one file
 * per record through writeTallyStructure, which builds a TallyStructure, names the file from
 * station and start time, sets two channels and writes it. TallyStructure spreads each direction's
 * total evenly over the record's hours with DirCompute and rounds each hour. It then adds the
 * rounding residual back, one vehicle per hour, so the hours sum to the total.
 */
package com.wellalin.traffic.processor;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.caldelin.wim.wellalin.WellalinPRNFileName;
import com.caldelin.wim.wellalin.WellalinPRNWriter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;

import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

public abstract class OneValueTrafficFileDecoder extends MultiStationTrafficFileDecoder
{

    /**
     * Subclasses parse the raw file into records here; split later retargets the same meter they
     * receive so that it counts the files written.
     */
    protected abstract Collection<ADT_Record> doProcess(File rawTrafficDataFile, WimnetProgressMeter.MeterCounter meter) throws Exception;

    /**
     * The progress target is set only after parsing, so the meter advances once per output file;
     * returns the number of files written, one per record.
     */
    @Override
    public final int split(File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception
    {
        Collection<ADT_Record> recs = doProcess(rawTrafficDataFile, meter);
        meter.setProgressTarget(recs.size());
        for (ADT_Record rec : recs)
        {
            writeTallyStructure(destinationFolder, rec);
            meter.add();
        }

        return recs.size();
    }

    public static File writeTallyStructure(File outputDir, ADT_Record rec) throws Exception
    {
        TallyStructure ts = new TallyStructure(rec.stationID, rec);

        WellalinPRNFileName fileName = new WellalinPRNFileName();
        fileName.set(ts.stationID, ts.getStartTime());

        File result = new File(outputDir, fileName.getFilename());

        WellalinPRNData data = new WellalinPRNData(ts);
        // A stored parse exception is written as text into the header instead of stopping the
        // write.
        if (rec.exception != null)
        {
            data.header.F.FE = rec.exception.toString();
        }

        // The direction flag picks one of two fixed setTo argument sets for channels 1 and 2, the
        // same two channels that computeCounts fills with the NE and SW counts.
        if (rec.northSouth_or_eastWest)
        {
            data.header.getChannel(1).setTo(1, 1, true);
            data.header.getChannel(2).setTo(5, 1, true);
        }
        else
        {
            data.header.getChannel(1).setTo(3, 1, true);
            data.header.getChannel(2).setTo(7, 1, true);
        }

        data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);

        WellalinPRNWriter.writeData(result, data);
        return result;
    }


    /**
     * Totals of one count over numHours hours. volume_dirSW of -1, its default, marks a
     * single-direction count, and trucks_dirNE of -1 marks a count without trucks; the getters
     * below split or withhold values according to these markers.
     */
    public static class ADT_Record
    {
        public String projectId;
        public String stationID;
        public final TimeUtils.DateTimeElements startDate = new TimeUtils.DateTimeElements();
        public int numHours;
        public int volume_dirNE;
        public int volume_dirSW = -1;
        public int trucks_dirNE;
        public int trucks_dirSW;
        public int commentCode;
        public boolean northSouth_or_eastWest;
        public Throwable exception;

        public int getVolumeDirNE()
        {
            // A single-direction total is split in two: NE gets the floor half and SW the
            // remainder, so 101 becomes 50 and 51 and the two always sum to the total.
            return getNumDirs() > 1 ? volume_dirNE : volume_dirNE / 2;
        }

        public int getVolumeDirSW()
        {
            return getNumDirs() > 1 ? volume_dirSW : volume_dirNE - (volume_dirNE / 2);
        }

        public int getTrucksDirNE()
        {
            // -1 signals no truck data, matching the -1 rate the hourly truck getters return.
            if (!hasTrucks()) return -1;
            return getNumDirs() > 1 ? trucks_dirNE : trucks_dirNE / 2;
        }

        public int getTrucksDirSW()
        {
            if (!hasTrucks()) return -1;
            return getNumDirs() > 1 ? trucks_dirSW : trucks_dirNE - (trucks_dirNE / 2);
        }

        public boolean hasTrucks()
        {
            return trucks_dirNE > -1;
        }

        /**
         * Average per hour as a double; a single-direction total is also halved, so 100 vehicles
         * over 24 hours gives about 2.083 per hour for each direction.
         */
        public double getHourlyVol_NE()
        {
            if (getNumDirs() > 1)
            {
                return ((double)volume_dirNE) / numHours;
            }
            else
            {
                return ((double)volume_dirNE) / numHours / 2;
            }
        }

        public double getHourlyVol_SW()
        {
            if (getNumDirs() > 1)
            {
                return ((double)volume_dirSW) / numHours;
            }
            else
            {
                // With one direction the SW rate is taken from the NE total, so both channels get
                // the same rate.
                return ((double)volume_dirNE) / numHours / 2;
            }
        }

        public double getHourlyTrucks_NE()
        {
            if (!hasTrucks()) return -1;

            if (getNumDirs() > 1)
            {
                return ((double)trucks_dirNE) / numHours;
            }
            else
            {
                return ((double)trucks_dirNE) / numHours / 2;
            }
        }

        public double getHourlyTrucks_SW()
        {
            if (!hasTrucks()) return -1;
            if (getNumDirs() > 1)
            {
                return ((double)trucks_dirSW) / numHours;
            }
            else
            {
                return ((double)trucks_dirNE) / numHours / 2;
            }
        }

        public int getNumDirs()
        {
            // Two directions exactly when volume_dirSW is 0 or more.
            return 1 + (volume_dirSW > -1 ? 1 : 0);
        }
    }

    /**
     * Per-direction accumulator: the rounded hourly rate is written each hour while the unrounded
     * rate is summed, so the difference can be added back after the loop.
     */
    private static class DirCompute
    {
        private int currentHours;
        public final double hourlyVol;
        public final double hourlyTrucks;
        public double totalCurrentVol;
        public double totalCurrentTrucks;

        public DirCompute(int totalvol, double hourlyvol, int totaltrucks, double hourlytrucks)
        {
            this.hourlyVol = hourlyvol;
            this.hourlyTrucks = hourlytrucks;
        }

        public int hourlyVolAsInt()
        {
            // Math.rint rounds to nearest with halves to even, so 2.5 gives 2 and 3.5 gives 4.
            return (int)Math.rint(hourlyVol);
        }

        protected void addHour()
        {
            totalCurrentVol += hourlyVol;
            // A truck rate of -1, meaning no trucks, is not added.
            if (hourlyTrucks > -1) totalCurrentTrucks += hourlyTrucks;
            currentHours++;
        }

        public int getResidualVol()
        {
            // Exact total minus what was written. Example: 100 vehicles over 24 hours gives rate
            // 4.167, rounded to 4, so 96 are written and the residual is 4; with 140 the rate
            // 5.833 rounds to 6, 144 are written and the residual is -4.
            return (int)Math.rint(totalCurrentVol - (currentHours * hourlyVolAsInt()));
        }
    }


    /**
     * Hourly tally of one record: the start time is the record's start date, the end time is one
     * calendar day later, and there is one HourlyTallyRecord for each of the record's numHours
     * hours.
     */
    public static class TallyStructure
    {
        private final long startTime, endTime;
        public final String stationID;
        private HourlyTallyRecord[] _counts;

        public TallyStructure(String stationID, ADT_Record rec) throws Exception
        {
            this.stationID = stationID;
            GregorianCalendar gc = rec.startDate.newCalendar();
            this.startTime = gc.getTimeInMillis();
            // Calendar arithmetic keeps the same clock time on the next day, even across a
            // daylight-saving change.
            gc.add(Calendar.DAY_OF_MONTH, 1);
            this.endTime = gc.getTimeInMillis();

            this._counts = computeCounts(rec);
        }

        private static HourlyTallyRecord[] computeCounts(ADT_Record rec) throws Exception
        {
            // With numHours of 0 the array is empty and both residuals come out as 0, so nothing
            // is added.
            HourlyTallyRecord[] counts = new HourlyTallyRecord[rec.numHours];
            GregorianCalendar gc = rec.startDate.newCalendar();

            DirCompute NE = new DirCompute(rec.getVolumeDirNE(), rec.getHourlyVol_NE(), rec.getTrucksDirNE(),
                    rec.getHourlyTrucks_NE());
            DirCompute SW = new DirCompute(rec.getVolumeDirSW(), rec.getHourlyVol_SW(), rec.getTrucksDirSW(),
                    rec.getHourlyTrucks_SW());

            for (int hr = 0; hr < rec.numHours; hr++)
            {
                // Channel 1 gets the NE rate and channel 2 the SW rate; the calendar moves one
                // hour after each record, so timestamps run consecutively from the start date.
                counts[hr] = new HourlyTallyRecord(gc.getTimeInMillis(), 1, 2);
                counts[hr].getHourlyChannelTally(1).getHourlySummary().addVehCount(NE.hourlyVolAsInt());
                counts[hr].getHourlyChannelTally(2).getHourlySummary().addVehCount(SW.hourlyVolAsInt());

                NE.addHour();
                SW.addHour();

                gc.add(Calendar.HOUR_OF_DAY, 1);
            }

            // spread the rounding residual one vehicle per hour from the start
            int NE_ResInc = 1;
            // The sign is split off so the loops below add +1 or -1 per hour. Rounding loses at
            // most half a vehicle an hour, so the residual stays within numHours/2 and fits in one
            // pass. In the example above, residual 4 turns the first four hours from 4 into 5, and
            // residual -4 turns the first four from 6 into 5.
            int NE_res = NE.getResidualVol();
            if (NE_res < 0)
            {
                NE_ResInc = -1;
                NE_res = -NE_res;
            }
            int SW_ResInc = 1;
            int SW_res = SW.getResidualVol();

            if (SW_res < 0)
            {
                SW_ResInc = -1;
                SW_res = -SW_res;
            }

            if (NE_res > 0)
            {
                for (int hr = 0; hr < rec.numHours; hr++)
                {
                    counts[hr].getHourlyChannelTally(1).getHourlySummary()
                            .addVehCount(NE_ResInc);
                    NE_res--;
                    if (NE_res == 0) break;
                }
            }
            if (SW_res > 0)
            {
                for (int hr = 0; hr < rec.numHours; hr++)
                {
                    counts[hr].getHourlyChannelTally(2).getHourlySummary().addVehCount(SW_ResInc);
                    SW_res--;
                    // Returning here ends the loop just like the NE loop's break, since only the
                    // final return follows.
                    if (SW_res == 0) return counts;
                }
            }

            return counts;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public long getEndTime()
        {
            return endTime;
        }

        public HourlyTallyRecord[] getHourlyTallyRecords()
        {
            return _counts;
        }
    }
}
