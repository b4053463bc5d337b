/*
 * Metadata record for a raw data file in a project, with size, times, uploader, type, description
 * and survey; the file ID is the inherited uniqueID.
 */
package solvedex.domod;

import java.io.File;

public class RawDataInfo extends GCObject {

    public RawDataInfo(long projid){
        projectID = projid;
    }

    public RawDataInfo(long projid, File f){
        this(projid);
        setOriginalFile(f);
    }

    /**
     * Takes only the name, last-modified time and length from f; File gives 0 for the last two
     * when the file does not exist.
     */
    public void setOriginalFile(File f){
        localName = f.getName();
        created = f.lastModified();
        size = f.length();
    }

    public long getFileID() { return uniqueID; }
    public void setFileID(long value) { uniqueID = value; }

    public long projectID;
    public long size;
    public long created;
    public long uploaded;
    public long uploadedUserID;
    public String mimeType;
    public String description;
    public long surveyID;
    public String localName;

}
