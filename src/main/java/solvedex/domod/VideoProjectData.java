/*
 * Top-level video project holding identifiers, classification systems, and surveys keyed by
 * upper-cased survey ID, each survey owning its cameras and their files. It also nests the shared
 * data types for frames, survey contracts and on-screen analysis elements. The deprecated
 * single-survey methods all go through one survey with ID "NONE", so older callers see a single
 * camera list.
 */
package solvedex.domod;

import com.wellalin.traffic.sytator.domod.StationInfo;

import sytator.domod.CountClassificationSystem;
import sytator.domod.CountDataFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoProjectData extends CountDataFile {

    //region general info

    public long projectID;
    public String projectName;
    public long formID;

    private final Map<String, VideoSurvey> surveys = new HashMap<>();

    /**
     * Upper-cases the ID first, so "abc" and "ABC" give the same survey, created and stored on
     * first request; a null ID throws NullPointerException.
     */
    public VideoSurvey getOrAddSurvey(String surveyID) {
        surveyID = surveyID.toUpperCase();
        VideoSurvey result = surveys.get(surveyID);
        if (result == null) {
            result = new VideoSurvey(surveyID);
            surveys.put(surveyID, result);
        }
        return result;
    }

    // survey used by the deprecated single-survey accessors below
    private VideoSurvey getDeprecatedSurvey() {
        // Creates the "NONE" survey if absent, so even read-only calls such as numberOfCameras add
        // it to getAllSurveys.
        return getOrAddSurvey("NONE");
    }

    @Deprecated
    public VideoCameraDef addCamera() {
        return getDeprecatedSurvey().addCamera();
    }
    @Deprecated
    public VideoCameraFile getFile(String fileName) {
        return getDeprecatedSurvey().getFile(fileName);
    }

    @Deprecated
    public void getAllFiles(List<VideoCameraFile> result) { getDeprecatedSurvey().getAllFiles(result); }

    @Deprecated
    public VideoCameraDef getCameraFromLabel(String cameraLabel) { return getDeprecatedSurvey().getCameraFromLabel(cameraLabel); }

    @Deprecated
    public Iterable<VideoCameraDef> allCameras() {
        return getDeprecatedSurvey().allCameras();
    }

    @Deprecated
    public int numberOfCameras() {
        return getDeprecatedSurvey().numberOfCameras();
    }

    @Deprecated
    public VideoCameraDef getCamera(int index) {
        return getDeprecatedSurvey().getCamera(index);
    }

    /**
     * Live view of the survey map, in hash order rather than creation order.
     */
    public Collection<VideoSurvey> getAllSurveys() {
        return surveys.values();
    }

    /**
     * Classification systems in insertion order, addressed by zero-based index.
     */
    private final ArrayList<CountClassificationSystem> classDefs = new ArrayList<>();

    public int numberOfClassificationSystems() {
        return classDefs.size();
    }

    public CountClassificationSystem getClassificationSystem(int index) {
        return classDefs.get(index);
    }

    public void addClassificationSystem(CountClassificationSystem c) {
        classDefs.add(c);
    }
    //endregion


    //region definitions

    public static class VideoFrameData {
        /**
         * file is the file covering the requested time, or null if none does; frameTime is the
         * offset from that file's date, e.g. 5,000 for a time 5 seconds after its start.
         */
        public VideoCameraFile file;
        public long frameTime;
    }

    /**
     * Contract details for a survey; each VideoSurvey creates one of these.
     */
    public static class VideoSurveyContractInfo {
        public String taskID;
        public double pricingUSD;
        public String instructions;
        public long due;
    }


    /**
     * Shared screen rectangle in pixels, with label and colour text, used by buttons, signals and
     * screen labels.
     */
    public static abstract class VideoAnalysisRectangularData {
        public String label;
        public int topPx;
        public int leftPx;
        public int widthPx;
        public int heightPx;
        public String color;


    }

    /**
     * Base for analysis buttons; each subclass chooses where its channel ID is stored.
     */
    public static abstract class VideoAnalysisButton extends VideoAnalysisRectangularData {
        public long buttonID;
        /**
         * Each button gets its own arrow object, which stays the same for its lifetime.
         */
        public final VideoAnalysisButtonCameraRefArrow arrow = new VideoAnalysisButtonCameraRefArrow();
        public int labelcode;
        public int click_pausecode = 0;
        public int click_hotkey = 0;

        abstract public int getChannelID();
        abstract public void setChannelID(int channelID);
    }

    public static class ChannelTouchButton extends VideoAnalysisButton {

        /**
         * The channel ID lives in this StationChannel, created with ID 0, and getChannelID and
         * setChannelID read and write channel.ID.
         */
        public final StationInfo.StationChannel channel = new StationInfo.StationChannel(0);

        public ChannelTouchButton() {
        }

        @Override
        public int getChannelID() { return channel.ID;  }
        @Override
        public void setChannelID(int value) { channel.ID = value; }

        @Deprecated
        public int entranceType() { return channel.to.Usage; }


    }

    /**
     * Button tied to one classification code, keeping its channel ID in a plain integer field.
     */
    public static class SingleClassTouchButton extends VideoAnalysisButton {
        public SingleClassTouchButton() {
        }

        public int channelID;

        @Override
        public int getChannelID() { return channelID; }
        @Override
        public void setChannelID(int value) { channelID = value; }


        public int classcode = 0;

    }

    //endregion

    //region UI definitions

    // UNITS: screen coordinates like png! see VideoAnalysisRectangularData
    public static class VideoAnalysisSignal extends VideoAnalysisRectangularData {
        /**
         * Text identifier of the signal.
         */
        public String id;
    }

    // UNITS: screen coordinates like png! see VideoAnalysisRectangularData
    public static class VideoAnalysisScreenLabel extends VideoAnalysisRectangularData {
    }

    /**
     * Arrow direction on screen, in whole degrees.
     */
    public static class VideoAnalysisButtonCameraRefArrow {
        public int screenDirectionDegrees;
    }

    //endregion
}
