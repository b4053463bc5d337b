/*
 * Accumulates traffic volumes and truck classes from one or more count files for a single station,
 * split by travel direction, and derives ADT, AADT, truck fractions, lane splits and growth
 * factors from the totals. Each file goes through addVolumeHours, which sorts its per-lane totals
 * into six direction slots and hands the file's time span and lane ids to a duration calculator.
 * That calculator counts recorded hours per lane and keeps the largest lane count as the ADT
 * divisor, and its earliest start date serves as the survey's current year, month and day. A
 * survey record, loaded-file ids, survey ids and comments are attached separately and drive
 * getFilesBoundToSurveyStatus. Instances order by station id, or by earliest collection date
 * through SortByDateCollected.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.DayHour;
import com.wellalin.traffic.common.PeakHour;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMath;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.qa.ShortTermQCChecklist;
import com.ixnovia.apputils.Nullifier;

import solvedex.traffic.formats.LatLongCoordinate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

public class ShortTermSurveyAnalysis implements Comparable<ShortTermSurveyAnalysis> {


    /**
     * Totals for one travel direction; direction stays -1 until addDirectionalVolume claims the
     * slot, and hours follows the lane rules in add.
     */
    public static class STA_VolPerDir {
        public int direction = -1;
        private double volume;
        private double trucks;
        private double su;
        private double mu;
        private double unclass;
        private int numberOfValues = 0;
        /**
         * Holds up to four distinct locids for this direction; numberOfValues counts how many
         * slots are filled.
         */
        private int[] locids = new int[4];
        private int hours;

        public final PeakHour peakHour = new PeakHour();

        public double getADT() {
            // Scales the slot's volume to a 24-hour day, e.g. volume 3600 over 48 hours gives
            // 24*3600/48 = 1800; with zero hours the raw volume is returned.
            return (hours > 0) ? (24d * volume) / (double) hours : volume;
        }

        /**
         * Volumes and classes are always summed, but hours depend on the locid: a repeated locid
         * adds hrs, while a new locid replaces hours with hrs. For example, add(7, 24h) then
         * add(7, 24h) gives 48, and a following add(8, 24h) resets it to 24.
         */
        public void add(TrafficDataFile.FileTrafficInfo trafficInfo, int locid, int hrs) {
            volume += trafficInfo.volume;
            trucks += trafficInfo.trucks;
            su += trafficInfo.su;
            mu += trafficInfo.mu;
            unclass += trafficInfo.unclass;
            if (numberOfValues != 0) {
                // Runs to numberOfValues inclusive so that index numberOfValues stands for "locid
                // not found"; any earlier match exits through the else branch.
                for (int l = 0; l <= numberOfValues; l++) {
                    if (l == numberOfValues) {
                        this.hours = hrs;
                        // A fifth distinct locid is not stored and does not raise numberOfValues,
                        // yet hours is still reset to hrs and its volumes are already added.
                        if (l < locids.length) {
                            this.locids[l] = locid;
                            numberOfValues++;
                        }
                        break;
                    } // if -- this is a new locid
                    else if (locids[l] == locid) {
                        this.hours += hrs;
                        break;
                    }
                } // for -- search existing locids for match
            }
            else {
                this.locids[0] = locid;
                this.hours = hrs;
                numberOfValues++;
            } // if -- we have existing locids in use
        } // add

        public boolean hasDirection() {
            return direction != -1;
        }

        public boolean equalsDir(int dir) {
            return dir == direction;
        }
    }


//---------------   IMPLEMENTATION ---------------------------

    protected final String stationId;
    public DataStorageCode dsc;
    public String routeID;
    public String road;
    /**
     * Compared with numberOfFileDirections in fileAndStationDirectionsMatch; a value of zero makes
     * that check pass for any file direction count.
     */
    protected int numberOfStationDirections_NeverSet;
    /**
     * Counts direction slots claimed so far; it jumps to byDir.length + 1 (7) on overflow, so it
     * can no longer equal a station count of six or less.
     */
    private int numberOfFileDirections;

    public boolean fileAndStationDirectionsMatch() {
        if (numberOfStationDirections_NeverSet == 0) {
            return true;
        }
         else {
            return numberOfStationDirections_NeverSet == numberOfFileDirections;
        }
    } // fileAndStationDirectionsMatch

    public final LatLongCoordinate latlng = new LatLongCoordinate();
    protected final int wellalinId;

    /**
     * Sums all six slots; unclaimed slots hold zero and add nothing.
     */
    private double totalVolume() {
        double result = 0d;
        for (STA_VolPerDir d : byDir) {
            result += d.volume;
        }
        return result;
    }

    private double totalTrucks() {
        double result = 0d;
        for (STA_VolPerDir d : byDir) {
            result += d.trucks;
        }
        return result;
    }

    private double totalTrucks_SU() {
        double result = 0d;
        for (STA_VolPerDir d : byDir) {
            result += d.su;
        }
        return result;
    }

    private double totalTrucks_MU() {
        double result = 0d;
        for (STA_VolPerDir d : byDir) {
            result += d.mu;
        }
        return result;
    }

    public double totalUnclassified() {
        double result = 0d;
        for (STA_VolPerDir d : byDir) {
            result += d.unclass;
        }
        return result;
    }

    /**
     * Slots are claimed from index 0 upward in the order that new directions first appear.
     */
    private final STA_VolPerDir[] byDir = new STA_VolPerDir[] {
            new STA_VolPerDir(), new STA_VolPerDir(), new STA_VolPerDir(),
            new STA_VolPerDir(), new STA_VolPerDir(), new STA_VolPerDir()
    };
    private final SurveyDurationCalculator duration = new SurveyDurationCalculator();

    public final AADT_Info previousAADT = new AADT_Info();


    /**
     * Stays null until a checklist is assigned, and hasQCError is false while it is null.
     */
    public ShortTermQCChecklist qcResult = null;

    public boolean hasQCError() {
        return qcResult != null && qcResult.hasQCError();
    } // hasQCError



    /**
     * loadedCountFiles and surveyIDs grow together in addCompletionFileInfo, so the same index in
     * each refers to the same file.
     */
    private final ArrayList<String> notloadedCountFiles = new ArrayList<>();
    private final ArrayList<Long> loadedCountFiles = new ArrayList<>();
    private final ArrayList<Integer> surveyIDs = new ArrayList<>();
    private final CommentCompiler comments = new CommentCompiler();



    protected final void addCompletionFileInfo(long fileId, int surveyID, String comment) {
        loadedCountFiles.add(fileId);
        surveyIDs.add(surveyID);
        // A null or blank comment is dropped by CommentCompiler, so the comment count can be lower
        // than the loaded-file count.
        comments.addFileComment(comment);
    }
    public final int countLoadedFiles() { return loadedCountFiles.size(); }
    protected final void addNonCompletionFileInfo(String fileName) {
        notloadedCountFiles.add(fileName);
    }
    public final int countNotLoadedFiles() { return notloadedCountFiles.size(); }
    public final int countFiles() {
        return countLoadedFiles() + notloadedCountFiles.size();
    }
    public Iterator<Long> getFileIds() {
         return loadedCountFiles.iterator();
    }

    /**
     * Direction slots, duration and comments start empty; the survey stays null until setSurvey is
     * called.
     */
    public ShortTermSurveyAnalysis(String stationID, int siteID) {
        this.stationId = stationID;
        this.wellalinId = siteID;
    }
    @Override
    public String toString() {
        // Shows the station id with the longest single-lane hour count.
        return stationId + " " + duration.getHoursInt();
    } // toString

    private TrafficSurvey survey;

    public boolean hasSurvey() {
        return survey != null;
    } // hasSurvey

    /**
     * value must be non-null because its notes are read at once; hasSurvey returns true
     * afterwards.
     */
    public void setSurvey(TrafficSurvey value) {
        this.survey = value;
        comments.setSurveyNotes(value.getOfficeNotes(), value.field.surveyEndComment);
    }
    public TrafficSurvey getSurvey() { return survey; }

    public int getHours() { return duration.getHoursInt(); }
    public int getNumberOfCounts() { return duration.getNumberOfCounts(); }
    public DayHour convertHoursToDayHours() {
        return new DayHour(getHours());
    } // convertHoursToDayHours
    /**
     * The five arrays are read in parallel by index into trafficInfo, so each must be at least
     * that long. Direction totals are added first, then the duration is updated once with every
     * locid and the file's time span.
     */
    public void addVolumeHours(TrafficDataFile.FileTrafficInfo[] trafficInfo, long firstTime, long lastTime,
                               int[] hours, int[] locids, int[] directionInfo) {
        for (int i = 0; i < trafficInfo.length; i++) {
            addDirectionalVolume(locids[i], directionInfo[i], trafficInfo[i], hours[i]);
        } // for -- loop through all directions
        duration.addHours(locids, firstTime, lastTime);
    } // addVolumeHours

    /**
     * First fit: slots fill contiguously from 0, so any slot already holding dir comes before the
     * first unclaimed one, and the unclaimed test can safely come first.
     */
    private void addDirectionalVolume(int locid, int dir, TrafficDataFile.FileTrafficInfo trafficInfo, int hours) {
        for (int d = 0; d < byDir.length; d++) {
            if (!byDir[d].hasDirection()) {
                byDir[d].direction = dir;
                byDir[d].add(trafficInfo, locid, hours);
                numberOfFileDirections++;
                return;
            }
            else if (byDir[d].equalsDir(dir)) {
                byDir[d].add(trafficInfo, locid, hours);
                return;
            }
        } // for -- find unused or matching direction
        // more directions than slots: add to the first one and flag the overflow
        byDir[0].add(trafficInfo, locid, hours);
        this.numberOfFileDirections = byDir.length + 1;
    }

    /**
     * Expresses both dates as year*12 + month and returns the absolute gap, e.g. 24254 against
     * 24251 gives 3. It needs a survey to be set.
     */
    public int calcMonthDiff() {
        int from = getCurrentYear() * 12 + getCurrentMonth();
        int[] ymdh = getSurvey().getScheduledStartTime_YMDH();
        int to = ymdh[0] * 12 + ymdh[1];
        return Math.abs(from - to);
    } // calcMonthDiff

    public String getStationId() { return stationId; }
    public int getNumberOfStationDirections() {
        return numberOfStationDirections_NeverSet;
    } // getNumberOfStationDirections
    public int getNumberOfFileDirections() { return numberOfFileDirections; }

    public int getWellalinId() {
        return wellalinId;
    } // getWellalinId
    /**
     * Replaces dots and hyphens with underscores, e.g. "12.3-A" becomes "12_3_A"; a null id gives
     * "".
     */
    public String getSafeStationId() {
        if (this.stationId == null) { return ""; }
        return this.stationId.replace('.', '_').replace('-', '_');
    } // getSafeStationId


    /**
     * True only when a previous AADT exists and is from an earlier year than the survey's earliest
     * data.
     */
    public boolean correctYearForEstimate() {
        if (previousAADT.AADT == 0) { return false; } // can't apply adjustment if there is no previous AADT
        return getCurrentYear() > previousAADT.AADTYear;
    }
    /**
     * Scales ADT by the combined factor from previousAADT; getAADTT does the same for trucks.
     */
    public double getAADT() {
        return getADT() * previousAADT.getFactorAll();
    }
    public double getAADTT() {
        return getADTT() * previousAADT.getFactorAll();
    }
    public double getADT() {
        double result = 0d;
        // Divides the volume of all directions by the longest lane's hour count, not by each
        // direction's hours; e.g. 10000 vehicles over 48 hours gives 5000.
        if (duration.getHoursInt() > 0) { result = 24 * totalVolume() / duration.getHoursInt(); }
        return result;
    } // getADT
    public double getADTT() {
        double result = 0d;
        if (duration.getHoursInt() > 0) { result = 24 * totalTrucks() / duration.getHoursInt(); }
        return result;
    } // getADTT

    public double getFractionTrucks() {
        double vol = totalVolume();
        if (vol == 0d) { return 0d; }
        return totalTrucks() / vol;
    } // getFractionTrucks
    public double getFractionTrucks_SU() {
        double trucks = totalTrucks();
        // The single-unit share is taken out of trucks, not out of total volume.
        if (trucks == 0d) { return 0d; }
        return totalTrucks_SU() / trucks;
    } // getFractionTrucks_SU
    public double getFractionUnclassified() {
        double vol = totalVolume();
        if (vol == 0d) { return 0d; }
        return totalUnclassified() / vol;
    } // getFractionUnclassified

    /**
     * Uses only the first two direction slots, and any later direction is ignored; a non-positive
     * split is replaced by 1.
     */
    public double getLaneSplit() {
        double split = TrafficMath.laneSplit(byDir[0].volume, byDir[1].volume );
        return (split <= 0f) ? 1 : split;
    } // getLaneSplit
    public double getLaneSplitTrucks() {
        double split = TrafficMath.laneSplit(byDir[0].trucks, byDir[1].trucks );
        return (split <= 0f) ? 1 : split;
    } // getLaneSplitTrucks


    public STA_VolPerDir[] getADT_Dir() {
        return byDir;
    }
    /**
     * Joins compass codes of claimed slots in slot order with single spaces, e.g. two claimed
     * slots give "N S" form.
     */
    public String getDirectionCodes() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < byDir.length; i++) {
            if (byDir[i].hasDirection()) {
                if (result.length() > 0) { result.append(' '); }
                result.append(Compass.toString(byDir[i].direction));
            }
        } // for -- loop through all directions
        return result.toString();
    } // getDirectionCodes

    public double growthFactorVolume() {
        // Returns 0 before any file data is added; otherwise growth runs from the previous AADT
        // year to the current data year.
        if (this.numberOfFileDirections == 0) { return 0d; }
        return TrafficMath.calculateGrowth(getAADT(), getCurrentYear(),
                previousAADT.AADT, previousAADT.AADTYear);
    } // growthFactorVolume
    public double growthFactorTrucks() {
        if (this.numberOfFileDirections == 0) { return 0d; }
        return TrafficMath.calculateGrowth(getFractionTrucks(), getCurrentYear(),
                previousAADT.fractionTrucks(), previousAADT.AADTYear);
    } // growthFactorTrucks

    @Override
    public int compareTo(ShortTermSurveyAnalysis value) {
        // Orders by station id text, with each id passed through Nullifier.notNull before
        // comparing.
        return Nullifier.notNull(this.stationId).
                toString().compareTo(Nullifier.notNull(value.stationId).toString() );
    } // compareTo

    public int totalHoursInYear() { return duration.totalHours();  }
    public int getCurrentYear() { return duration.getCurrentYear(); }
    public int getCurrentMonth() { return duration.getCurrentMonth(); }
    public int getCurrentDay() { return duration.getCurrentDay(); }
    /**
     * Returns -1 when no file has been loaded; otherwise the survey id recorded with the first
     * loaded file.
     */
    public int getFirstSurveyID() {
        if (this.surveyIDs.size() > 0) {
            return this.surveyIDs.get(0);
        }
        else {
            return -1;
        }

    } // getFirstSurveyID


    /**
     * Checks in order: no survey, then no loaded files, then office status. The first file's
     * survey id is compared with the survey's id only when the status is STATUS_SUCCESS.
     */
    public FilesBoundToSurveyStatus getFilesBoundToSurveyStatus() {
        if (!hasSurvey()) {
            return FilesBoundToSurveyStatus.nosurvey;
        }
        else if (countLoadedFiles() == 0) {
            return FilesBoundToSurveyStatus.nofiles;
        }
        else {
            int fileBoundToSurveyID = getFirstSurveyID();
            if (survey.getOfficeStatus() == TrafficSurveyStatus.STATUS_SUCCESS) {
                if (fileBoundToSurveyID == survey.getSurveyId()) {
                    return FilesBoundToSurveyStatus.filesbound; //   "Counts bound to survey";
                }
                else {
                    return FilesBoundToSurveyStatus.filesnotbound; // "Counts bound to different surveys!";
                }
            }
            else {
                return FilesBoundToSurveyStatus.surveyincomplete; // "Bind not started since survey not marked office complete";
            }

        }
    } // getFilesBoundToSurveyStatus

    public CommentCompiler getComments() {
        return comments;
    }

    /**
     * Collects one office note and any file comments, dropping null or whitespace-only text.
     */
    public static class CommentCompiler {
        private String surveyNotes;
        private final ArrayList<String> fileComments = new ArrayList<>();

        /**
         * Only the office note is stored; fieldEndComment is not kept, and a blank office note
         * leaves any earlier note in place.
         */
        public void setSurveyNotes(String office, String fieldEndComment) {
            office = ensureNull(office);
            if (office != null) {
                this.surveyNotes = office;
            }
        }

        public void addFileComment(String value) {
            value = ensureNull(value);
            if (value != null) {
                fileComments.add(value);
            }
        }

        private String ensureNull(String value) {
            if (value == null) { return null; }
            if (value.trim().length() == 0) { return null; }
            return value;
        }

        public boolean hasComment() {
            return surveyNotes != null || fileComments.size() > 0;
        }

        /**
         * Puts the survey note first and then file comments, separated by '|', e.g. "wet" and
         * "late" give "wet|late"; returns null when there is nothing to join.
         */
        @Override
        public String toString() {
            boolean addDelim = false;
            StringBuilder result = new StringBuilder();
            if (surveyNotes != null) {
                result.append(surveyNotes);
                addDelim = true;
            }
            for(String comment : fileComments) {
                if (addDelim) { result.append('|');}
                result.append(comment);
                addDelim = true;
            } // for -- loop through all comments

            if (addDelim) {
                return result.toString();
            }
            else {
                return null;
            }
        }
        /**
         * The array is sized by numberOfCommentsInArray and uses the same order as toString.
         */
        public String[] toArray() {
            int count = numberOfCommentsInArray();
            String[] result = new String[count];
            int index = 0;
            if (this.surveyNotes != null) {
                result[index++] = this.surveyNotes;
            }
            for (String sc : fileComments) {
                result[index++] = sc;
            }
            return result;
        }
        public int numberOfCommentsInArray() {
            return (surveyNotes != null ? 1 : 0) + fileComments.size();
        }
    } // CommentCompiler


    /**
     * Tracks the earliest start across files, whose date becomes the current year, month and day,
     * the latest end, and per-lane hours. maxHours is the largest hour count of any single lane.
     */
    private static class SurveyDurationCalculator {


        private HashMap<Integer, LaneSurveyInYear> surveysPerLane = new HashMap<>();
        private int maxHours = 0;
        final private TimeUtils.DateTimeElements earliestYMD = new TimeUtils.DateTimeElements();
        /**
         * Extreme starting values let the first addHours call set both the earliest and the latest
         * time.
         */
        private long earliestTime = Long.MAX_VALUE;
        private long lastestTime = Long.MIN_VALUE;


        public int getHoursInt() { return maxHours; }
        public int getNumberOfCounts() {
            // Reports at most two counts: 1 when TrafficMath.isSameCount treats the earliest start
            // and latest end as one count, otherwise 2.
            if (TrafficMath.isSameCount(earliestTime, lastestTime)) {
                return 1;
            }
            else {
                return 2;
            }
        }
        public void addHours(int[] locids, long firstTime, long lastTime) {
            if (firstTime < earliestTime) {
                GregorianCalendar gc = TimeUtils.newCalendar(firstTime);
                earliestYMD.year = gc.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so January is stored as 0.
                earliestYMD.month = gc.get(Calendar.MONTH);
                earliestYMD.day = gc.get(Calendar.DAY_OF_MONTH);
                earliestTime = firstTime;
            }
            if (lastTime > lastestTime) { lastestTime = lastTime; }

            for(int locid : locids) {
                // Lanes are keyed by locid, and each lane's day array is sized from the year of
                // its first file.
                LaneSurveyInYear lane = surveysPerLane.get(locid);
                if (lane == null) {
                    lane = new LaneSurveyInYear(firstTime);
                    surveysPerLane.put(locid, lane);
                } // if -- new lane of this file

                lane.addTime(firstTime, lastTime);
                // maxHours follows the busiest lane, e.g. lane 1 at 48 hours and lane 2 at 24
                // gives 48.
                if (lane.getHours() > maxHours) {
                    maxHours = lane.getHours();
                }

            } // for -- loop through lanes and add times
        } // addHours

        public int totalHours() { return maxHours; } // totalHours
        public int getCurrentYear() { return earliestYMD.year; }
        public int getCurrentMonth() { return earliestYMD.month; }
        public int getCurrentDay() { return earliestYMD.day; }
    } // class SurveyDurationCalculator

    /**
     * Counts recorded hours for one lane, both in total and per day of the year.
     */
    private static class LaneSurveyInYear {
        private int totalHoursRecorded = 0;
        private int[] recordedHoursPerDayInYear;

        public LaneSurveyInYear(long firstTime) {
            int daysInYear = TimeUtils.daysInYear(firstTime);
            this.recordedHoursPerDayInYear = new int[daysInYear];
        } // constructor

        /**
         * Steps hour by hour from firstTime through lastTime inclusive, e.g. 00:00 to 23:00 on one
         * day adds 24. Hours covered by more than one call are counted again each time.
         */
        public void addTime(long firstTime, long lastTime) {
            GregorianCalendar cal = TimeUtils.newCalendar(firstTime);

            while (cal.getTimeInMillis() <= lastTime) {
                int doy = cal.get(Calendar.DAY_OF_YEAR);
            try {
                // DAY_OF_YEAR is 1-based, so it is shifted to index the daysInYear slots sized from
                // the lane's first time; an hour falling in a later year that lands out of range
                // is dropped rather than counted.
                recordedHoursPerDayInYear[doy - 1]++;
                totalHoursRecorded++;
            }
            catch (ArrayIndexOutOfBoundsException ignored) {}
                cal.add(Calendar.HOUR_OF_DAY, 1);
            } // loop by hour
        } // addTime

        public int getHours() { return totalHoursRecorded; }
    } // class LaneSurveyInYear


    /**
     * The outcomes that getFilesBoundToSurveyStatus can report.
     */
    public enum FilesBoundToSurveyStatus {
        nosurvey,
        nofiles,
        filesbound,
        filesnotbound,
        surveyincomplete
    } // FilesBoundToSurveyStatus


    /**
     * Compares the earliest collection dates of the two analyses; an analysis with year 0, which
     * has no file data, is moved to year 3000 so it sorts after any dated one.
     */
    public static class SortByDateCollected implements Comparator<ShortTermSurveyAnalysis> {
        @Override
        public int compare(ShortTermSurveyAnalysis o1, ShortTermSurveyAnalysis o2) {
            GregorianCalendar gc1 = TimeUtils.newCalendar(o1.getCurrentYear(),
                    o1.getCurrentMonth(), o1.getCurrentDay());
            GregorianCalendar gc2 = TimeUtils.newCalendar(o2.getCurrentYear(),
                    o2.getCurrentMonth(), o2.getCurrentDay());
            if (o1.getCurrentYear() == 0) {
                gc1.set(Calendar.YEAR, 3000);
            }
            if (o2.getCurrentYear() == 0) {
                gc2.set(Calendar.YEAR, 3000);
            }

            return gc1.compareTo(gc2);
        } // compare
    } // class SortByDateCollected
}
