package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.ContentPurpose;
import com.wellalin.traffic.common.ImageObjectInfo;
import com.wellalin.traffic.common.ImageObjectInfoList;

import java.io.InputStream;

/**
 * Supporting files for stations
 * 
 */
public interface PsSiteFiles {

    /**
     * Make a site note object in the database
     * @param user
     * @param siteId
     * @param noteTitle
     * @param noteText
     * @param date
     * @throws Exception 
     */
    void addNote(User user, int siteId, String noteTitle, String noteText, long date) throws Exception;
    
    /**
     * Add a file to the database
     * @param user
     * @param siteId
     * @param description
     * @param purpose
     * @param filename
     * @param source
     * @param dataTypeOrMime
     * @param date
     * @throws Exception 
     */
    void addFile(User user, int siteId, String description, String purpose, String filename, InputStream source, String dataTypeOrMime, long date) throws Exception;

    /**
     * Update a file record. The file must be deleted and re-added to modify its contents.
     * @param user
     * @param fileInfo
     * @param value
     * @throws Exception 
     */
    boolean updateFile(User user, ImageObjectInfo fileInfo, String value) throws Exception;
    
    /**
     * Write a file to disk.
     * @param mosIdSearch
     * @param mosNameSearch
     * @param diskPath path to an output file
     * @return number of bytes written
     * @throws Exception 
     */
    int getFile(int mosIdSearch, String mosNameSearch, String diskPath) throws Exception;

    /**
     * Download a file as text into a Java String 
     * @param mosIdSearch
     * @param mosNameSearch
     * @return null if file not found
     * @throws Exception 
     */
    String getFileAsText(int mosIdSearch, String mosNameSearch) throws Exception;
    
    /**
     * Get properties of a site file record. Does not download image data.
     * @param mosIdSearch
     * @param mosNameSearch
     * @return
     * @throws Exception 
     */
    ImageObjectInfo getFileProperties(int mosIdSearch, String mosNameSearch) throws Exception;

    /**
     * Get all of the files at a site
     * @param siteId
     * @return
     * @throws Exception 
     */
    ImageObjectInfoList getFilesForSite(int siteId) throws Exception;

    /**
     * Remove all content from a site
     * @param user
     * @param siteId
     * @throws Exception 
     */
    public void removeAllContentFromSite(User user, int siteId) throws Exception;

    /**
     * Delete file
     * @param user
     * @param mosIdSearch
     * @param mosNameSearch
     * @return number of records deleted
     * @throws Exception 
     */
    int deleteFile(User user, int mosIdSearch, String mosNameSearch) throws Exception;

    /**
     * Select all files having a certain purpose, for a single date.
     * @param date
     * @param purpose
     * @return
     * @throws Exception 
     */
    ImageObjectInfoList getFilesOfPurposeForDate(long date, ContentPurpose purpose) throws Exception;

    /**
     * Select all files having the given purpose for a site over a date range. 
     * The search is done over the site file tables, by using joins.
     * @param siteId
     * @param purpose
     * @param from
     * @param to not counted in
     * @return
     * @throws Exception 
     */
    ImageObjectInfoList getFilesOfPurposeForSite(int siteId, String purpose, long from, long to) throws Exception;

    /**
     * Select to display testing files for a site.
     * This uses a simple join to select all files of a certain description at a site.
     * The site itself is included, as a matter of course.
     * @param siteId
     * @param testPurpose
     * @return
     * @throws Exception 
     */
    ImageObjectInfoList getFilesOfPurposeForSite(int siteId, ContentPurpose testPurpose) throws Exception;

    /**
     * Counts site files in the database
     * @return
     * @throws Exception 
     */
    int countFiles() throws Exception;
}
