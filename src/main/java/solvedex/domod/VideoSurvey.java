/*
 * One survey site holding identifiers, description fields, a contract record, and an ordered list
 * of cameras whose files together cover the recording time. File lookups walk the cameras in the
 * order they were added, and each camera's files in the order they were added. getFrames maps a
 * list of absolute times to the file covering each time and the offset into it, using FrameSeeker
 * to reuse the last matching file.
 */
package solvedex.domod;

import java.util.ArrayList;
import java.util.List;

public class VideoSurvey {
    public final String surveyID;
    public String stationID;

    public String pathid;

    public String regionname;
    public String urbanareaname;
    public String description;

    public VideoSurvey(String survID) {
        surveyID = survID;
    }

    /**
     * Uses the first camera's position; with no cameras it returns a new all-zero array of three
     * values.
     */
    public double[] getCoordinate() {
        if (cameras.size() > 0) return cameras.get(0).toLatLngHeight();
        return new double[3];
    };

    public final VideoProjectData.VideoSurveyContractInfo contract = new VideoProjectData.VideoSurveyContractInfo();

    private final ArrayList<VideoCameraDef> cameras  = new ArrayList<>();
    private final ArrayList<VideoProjectData.VideoAnalysisSignal> signals = new ArrayList<>();

    public Iterable<VideoProjectData.VideoAnalysisSignal> allSignals() {
        return  signals;
    }


    public VideoCameraDef getCamera(int index) {
        return cameras.get(index);
    }


    public Iterable<VideoCameraDef> allCameras() {
        return cameras;
    }

    /**
     * Returns the first camera whose label equals cameraLabel; cameras with no label are skipped,
     * and null is returned when none match.
     */
    public VideoCameraDef getCameraFromLabel(String cameraLabel) {
        for(VideoCameraDef c:cameras) {
            if (c.label != null && c.label.equals(cameraLabel) ) {
                return c;
            }
        }
        return null;
    }


    public int numberOfCameras() {
        return cameras.size();
    }

    /**
     * Sets the camera's back-reference to this survey before adding it; the same camera can be
     * added more than once.
     */
    public void addCamera(VideoCameraDef c) {
        c.survey = this;
        cameras.add(c);
    }

    public VideoCameraDef addCamera() {
        VideoCameraDef result = new VideoCameraDef();
        addCamera(result);
        return result;
    }

    /**
     * No check for an existing camera with this ID, so duplicates are possible.
     */
    public VideoCameraDef addCamera(String cameraID) {
        VideoCameraDef result = new VideoCameraDef(cameraID, this);
        cameras.add(result);
        return result;
    }

    /**
     * Appends to the caller's list without clearing it.
     */
    public void getAllFiles(List<VideoCameraFile> result) {
        for (VideoCameraDef cd:cameras) {
            for (VideoCameraFile vcf: cd.fileIterator()) {
                result.add(vcf);
            }
        }
    }

    public List<VideoCameraFile> getFilesSpanningTime(long value) {
        ArrayList<VideoCameraFile> result = new ArrayList<>();
        for (VideoCameraDef cd : cameras) {
            result.addAll(cd.getFilesSpanningTime(value));
        }
        return result;
    }

    /**
     * Returns one entry per input time, in input order; a time that no file spans gives an entry
     * with a null file and frameTime 0.
     */
    public List<VideoProjectData.VideoFrameData> getFrames(List<Long> absoluteTimes) {
        FrameSeeker seeker = new FrameSeeker();
        getAllFiles(seeker.allFiles);
        ArrayList<VideoProjectData.VideoFrameData> result = new ArrayList<>();
        for (Long time:absoluteTimes) {
            VideoProjectData.VideoFrameData framedata = new VideoProjectData.VideoFrameData();
            framedata.file = seeker.seek(time);
            if (framedata.file != null) {
                framedata.frameTime = time - framedata.file.date;
            }
            result.add(framedata);
        }
        return result;
    }

    public VideoCameraFile getFile(String fileName) {
        for(VideoCameraDef cam:cameras) {
            VideoCameraFile file = cam.getFile(fileName);
            if (file != null) return file;
        }
        return null;
    }

    /**
     * Caches the last file found, so a run of times inside the same file skips the scan. When
     * files overlap, a cached file that spans the time wins over one earlier in the list: after a
     * match in a file of the second camera, a time also covered by the first camera still returns
     * the second camera's file.
     */
    private static class FrameSeeker {
        private VideoCameraFile lastFileWithData = null;
        private final ArrayList<VideoCameraFile> allFiles = new ArrayList<>();

        public VideoCameraFile seek(long value) {
            if (lastFileWithData != null && lastFileWithData.spansTime(value)) {
                return lastFileWithData;
            }
            for (VideoCameraFile f : allFiles) {
                if (f.spansTime(value)) {
                    lastFileWithData = f;
                    return f;
                }
            }
            return null;
        }
    }
}
