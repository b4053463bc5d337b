/*
 * One camera in a video survey: a labelled point with a facing direction, a time offset, QC
 * results, and the video files and on-screen analysis elements (buttons, signals, screen labels)
 * that belong to it. The label serves at once as the camera ID, the sort key and the serialised
 * form. Files added through addFile take the camera ID current at that moment. Collections are
 * exposed as live iterables or through zero-based index accessors, and the owning survey is set by
 * the labelled constructor or by VideoSurvey.addCamera.
 */
package solvedex.domod;

import sytator.domod.PointObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCameraDef extends PointObject implements  Comparable<VideoCameraDef> {

    /**
     * Back-reference to the owning survey; null after the no-argument constructor until
     * VideoSurvey.addCamera(VideoCameraDef) sets it.
     */
    protected VideoSurvey survey;
    public long uniqueID;  // internal for database

    public VideoCameraDef() {
    }

    public VideoCameraDef(String label, VideoSurvey s) {
        this.label = label;
        this.survey = s;
    }

    public VideoSurvey getOwnerSurvey() { return survey; }


    /**
     * Camera facing held in degrees, settable directly or as one of eight compass points, with
     * point 1 at 0 degrees and each later point 45 degrees further on.
     */
    public static class VideoCameraDirection {
        private double degrees360;

        public VideoCameraDirection(int directionCompassPoint) {
            setCompassPoint(directionCompassPoint);
        }

        public void setCompassPoint(int directionCompassPoint) {
            // The integer arithmetic is exact because (p - 1) * 360 is a multiple of 8, e.g. point
            // 3 gives 90; zero or negative points give 0, the same as north.
            degrees360 = directionCompassPoint > 0 ? (directionCompassPoint - 1) * 360 / 8 : 0;
        }

        public void setDegrees(double value) {
            degrees360 = value;
        }

        /**
         @return 1 is north, ..., 8 is north west
         */
        public int getCompassPoint() {
            // Rounds to the nearest point, for example 100 degrees gives 3. Any angle of 337.5 or
            // more wraps around to 1.
            return ((int)Math.round(degrees360 * 8 / 360) % 8) +1 ;
        }

        public double getDegrees() { return degrees360; }
    }

    /**
     * Starts at compass point 1, that is 0 degrees.
     */
    public final VideoCameraDirection direction = new VideoCameraDirection(1);



    public int offsetSeconds = 0;
    public String label;
    public String description;

    /**
     * Returns the label, the same value as getCameraID.
     */
    public String serial() { // DB serialise / deserialize
        return label;
    }

    public String getCameraID(){
        return label;
    };

    public void setCameraID(String value) {
        label = value;
    }

    /**
     * Orders cameras by label text; a null label on either side throws NullPointerException.
     */
    @Override
    public int compareTo(VideoCameraDef other) {
        return getCameraID().compareTo(other.getCameraID());
    }

    /**
     * QC results keyed by check ID.
     */
    private final Map<String, TCQCInfo> qc = new HashMap<>();

    /**
     * A later value with the same checkID replaces the earlier one, so each check is kept once.
     */
    public void addQC(Iterable<TCQCInfo> qcValues) {
        for (TCQCInfo value : qcValues) {
            qc.put(value.checkID, value);
        }
    }

    /**
     * Returns the map's live values view, in hash order.
     */
    public Iterable<TCQCInfo> qc() {
        return qc.values();
    }

    //region Defaults

    public final VideoCameraDefDefaultValues defaults = new VideoCameraDefDefaultValues();

    /**
     * Holds defaults for this camera; the private constructor lets only the enclosing class create
     * one, as the defaults field does.
     */
    public static class VideoCameraDefDefaultValues {
        private VideoCameraDefDefaultValues() {
        }

        public long classSystemID;
    }

    //endregion

    //region analysis definition

    private final ArrayList<VideoProjectData.VideoAnalysisButton> buttons = new ArrayList<>();
    /**
     * Like buttons, signals and screen labels are kept in insertion order and read back by
     * zero-based index.
     */
    private final ArrayList<VideoProjectData.VideoAnalysisSignal> signals = new ArrayList<>();
    private final ArrayList<VideoProjectData.VideoAnalysisScreenLabel> labels = new ArrayList<>();

    //endregion

    //region video file def

    private final ArrayList<VideoCameraFile> files = new ArrayList<>();


    /**
     * Returns the backing list itself, so callers see files added later.
     */
    public Iterable<VideoCameraFile> fileIterator() {
        return files;
    }


    public VideoCameraFile getFile( int index) { return files.get(index); }

    /**
     * Linear search that returns the first file whose name equals fileName, or null.
     */
    public VideoCameraFile getFile(String fileName) {
        for (VideoCameraFile f : files) {
            if (f.fileName.equals(fileName)) return f;
        }
        return null;
    }

    /**
     * Collects every file whose spansTime is true, so a time inside several overlapping files
     * returns all of them, in insertion order.
     */
    public List<VideoCameraFile> getFilesSpanningTime(long value) {
        ArrayList<VideoCameraFile> result = new ArrayList<>();
        for (VideoCameraFile f : files) {
            if (f.spansTime(value)) result.add(f);
        }
        return result;
    }

    public int numberOfFiles() {
        return files.size();
    }

    /**
     * Stamps the new file with the current camera ID; a later setCameraID does not update files
     * already added.
     */
    public VideoCameraFile addFile(String fileName) {
        VideoCameraFile result = new VideoCameraFile(fileName);
        result.cameraID = getCameraID();
        files.add(result);
        return result;
    }

    //endregion


    //region analysis interface

    public VideoProjectData.VideoAnalysisButton getButton(int index) {
        // Index is zero-based in insertion order; an index out of range throws
        // IndexOutOfBoundsException.
        return buttons.get(index);
    }


    public int numberOfButton() {
        return buttons.size();
    }


    public Iterable<VideoProjectData.VideoAnalysisButton> allButtons() {
        return buttons;
    }

    /**
     * Builds a new list holding only ChannelTouchButton instances, skipping other button kinds
     * such as SingleClassTouchButton.
     */
    public Iterable<VideoProjectData.ChannelTouchButton> allChannelButtons() {
        ArrayList<VideoProjectData.ChannelTouchButton> result = new ArrayList<>();
        for (VideoProjectData.VideoAnalysisButton b : buttons) {
            if (b instanceof VideoProjectData.ChannelTouchButton) result.add((VideoProjectData.ChannelTouchButton) b);
        }
        return result;
    }

    /**
     * Tool to add a button to this camera.
     *
     * @param btnLabel The name, note, label or id of the button (e.g. 'cars major gate'). You can then
     *                 edit the resultant object to further fill in the definition (e.g. channel etc).
     */
    public VideoProjectData.ChannelTouchButton addButton(String btnLabel) {
        // Sets only the label; channel, geometry and codes keep their defaults until the caller
        // edits the returned object.
        VideoProjectData.ChannelTouchButton result = new VideoProjectData.ChannelTouchButton();
        result.label = btnLabel;
        addButton(result);
        return result;

    }

    /**
     * No duplicate check, so adding the same button twice lists it twice.
     */
    public void addButton(VideoProjectData.VideoAnalysisButton btn) {
        buttons.add(btn);
    }

    public VideoProjectData.VideoAnalysisSignal getSignal(int index) {
        return signals.get(index);
    }


    public int numberOfSignals() {
        return signals.size();
    }

    public void addSignal(VideoProjectData.VideoAnalysisSignal sig) {
        signals.add(sig);
    }


    public VideoProjectData.VideoAnalysisScreenLabel getScreenLabel(int index) {
        return labels.get(index);
    }

    public int numberOfScreenLabels() {
        return labels.size();
    }

    public void addScreenLabel(VideoProjectData.VideoAnalysisScreenLabel label) {
        labels.add(label);
    }

    //endregion


}
