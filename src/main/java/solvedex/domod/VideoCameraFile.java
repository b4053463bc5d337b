/*
 * One video file from a camera, optionally with its bytes held in memory, plus its duration and a
 * record of the analysis work done on it. Its time window starts at the inherited date and lasts
 * durationSeconds, and spansTime tests a moment against that window, which VideoCameraDef and
 * VideoSurvey use to find the file covering a time. Bytes come in through load or setData and go
 * out through asInputStream or storeData, and both outputs treat null and empty data as no data.
 */
package solvedex.domod;

import com.ixnovia.apputils.CopyUtils;

import sytator.domod.CountDataFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class VideoCameraFile extends CountDataFile {

    public byte[] data;
    public String label;
    public long lastEditTime;
    private File originalDirectory;
    public String cameraID;

    public VideoCameraFile() {
    }

    public VideoCameraFile(String fileName) {
        setFilename(fileName);
    }

    /**
     * File.length gives 0 for a missing file, so size stays 0 until load reads the bytes.
     */
    public VideoCameraFile(File originalFile) {
        this(originalFile.getName());
        this.originalDirectory = originalFile.getParentFile();
        this.size = originalFile.length();
    }

    /**
     * Overwrites the size taken from the file with the count of bytes actually read.
     */
    public static VideoCameraFile load(File rawData) throws IOException {
        VideoCameraFile result = new VideoCameraFile(rawData);
        result.data = CopyUtils.loadBytes(rawData);
        result.size = result.data.length;
        return result;
    }


    /**
     * Returns false and writes nothing when there are no bytes; otherwise copies them to f and
     * returns true.
     */
    public boolean storeData(File f) throws IOException {
        if (data == null) {
            return false;
        }

        if (data.length == 0) {
            return false;
        }

        CopyUtils.copy(asInputStream(), f);
        return true;
    }

    /**
     * Leaves size as it was; only load resets size from the byte count.
     */
    public void setData(InputStream in) throws IOException {
        data = CopyUtils.loadBytes(in);
    }

    /**
     * Each call wraps the same array in a new stream, so streams do not share a read position;
     * null stands for absent or empty data.
     */
    public InputStream asInputStream() {
        if (data == null) {
            return null;
        }

        if (data.length == 0) {
            return null;
        }

        return new ByteArrayInputStream(data);
    }

    public String getLabel() {
        return label;
    }

    public void setFilename(String value) {
        super.fileName = value;
    }

    public File getOriginalDirectory() {
        return originalDirectory;
    }

    /**
     * A null path is ignored and the current directory is kept.
     */
    public void setOriginalDirectory(String value) {
        if (value != null) {
            originalDirectory = new File(value);
        }
    }

    public String getCameraID() {
        return cameraID;
    }

    private int durationSeconds = 0;

    public int durationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(int value) {
        durationSeconds = value;
    }

    /**
     * Whole minutes rounded down, e.g. 150 seconds gives 2.
     */
    public int durationMin() {
        return durationSeconds() / 60;
    }

    public void setDurationMin(int min) {
        setDurationSeconds(min * 60);
    }

    /**
     * Treats date as milliseconds, e.g. date 1,000,000 with 90 seconds gives 1,090,000.
     */
    public long getEndTime() {
        return date + (durationSeconds() * 1000);
    }

    /**
     * Half-open window: in the example above 1,000,000 is inside and 1,090,000 is not, and a zero
     * duration spans nothing.
     */
    public boolean spansTime(long value) {
        return (value >= date && value < getEndTime());
    }

    /**
     * data is assigned by reference, so both files then share the same byte array.
     */
    public void copyFrom(VideoCameraFile other) {
        super.copyFrom(other);
        this.size = other.size;
        this.data = other.data;
        this.label = other.label;
        this.lastEditTime = other.lastEditTime;
        this.originalDirectory = other.originalDirectory;
        this.cameraID = other.cameraID;
        this.durationSeconds = other.durationSeconds;
        this.analysis.copyFrom(other.analysis);
    }

    public final AnalysisEvents analysis = new AnalysisEvents();

    /**
     * Analysis job record: analyst, cost in cents, invoice, assignment and completion times,
     * vehicle count and time taken.
     */
    public static class AnalysisEvents {

        public String analystName;

        /**
         * Total cost in cents.
         */
        public int costCents;

        public String invoiceID;
        public long assignedAt;
        public long completedAt;

        /**
         * This value identifies the number of vehicle classification events captured for this file.
         */
        public int vehicles;


        public int timeTakenSec;

        /**
         * Converts cents to dollars, e.g. 1250 gives 12.5.
         */
        @Deprecated
        public double costUSD() {
            return costCents / 100.0;
        }

        /**
         * Sets only analyst, completion time and vehicle count; cost, invoice and timeTakenSec are
         * left to the caller.
         */
        public void completed(long time, String name, int vehs) {
            this.analystName = name;
            this.completedAt = time;
            vehicles = vehs;
        }

        /**
         * A completedAt of 0, the default, means not completed.
         */
        public boolean isCompleted() {
            return completedAt > 0;
        }

        /**
         * Once set, the flag stays true; only copyFrom can turn it back to false, by copying from
         * another record.
         */
        private boolean isDoNotAssign = false;
        public boolean getDoNotAssign() { return isDoNotAssign; }
        public void setDoNotAssign() { isDoNotAssign = true; }

        public void copyFrom(AnalysisEvents other) {
            this.analystName = other.analystName;
            this.invoiceID = other.invoiceID;
            this.costCents = other.costCents;
            this.assignedAt = other.assignedAt;
            this.completedAt = other.completedAt;
            this.timeTakenSec = other.timeTakenSec;
            this.vehicles = other.vehicles;
            this.isDoNotAssign = other.isDoNotAssign;

        }

    }

}
