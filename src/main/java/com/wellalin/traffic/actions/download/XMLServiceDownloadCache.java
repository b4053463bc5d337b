package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.XMLWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A class to handle caching of xml download things so that they can be used by lots of places.
 * The cache retains the data for 10 minutes before invalidating.
 * 
 */
public class XMLServiceDownloadCache {
  // ten minute cache
  private int msecOfFreshness = 1000 * 60 * 10;

  private WimnetServiceImpl service;

  /**
   * One lock registry is shared by every item this cache creates, so items for the same file see
   * each other's locks.
   */
  private CacheFileLock cacheLock=new CacheFileLock();
  
  /**
   * All cached downloads are filed under this one fixed user's report folder, whoever asks for
   * them.
   */
  private User connAPIUser=new User("_connapi");
  
  public XMLServiceDownloadCache(WimnetServiceImpl service) {
    this.service = service;
  }

  public XMLServiceDownloadCacheItem newCacheItem(String reportID, String otherID, String fileName, boolean bustCacheNow, PrintWriter out) {
    Configuration.Key_And_Folder keyThing=service.getConfiguration().makeUserReportFolder(connAPIUser,reportID,otherID);
    
    // An XMLWriter caller gets the XML item so cached lines are written unfiltered; any other
    // PrintWriter gets plain line copying.
    if (out instanceof XMLWriter)
      return new XMLServiceDownloadCacheItemXML(cacheLock,(XMLWriter)out, keyThing, fileName, bustCacheNow);
    else
      return new XMLServiceDownloadCacheItemPW(cacheLock,out, keyThing, fileName, bustCacheNow);
  }
  
  /**
   * Tracks which cache files are being read or written, matched by File equality. Many readers may
   * share a file, but a writer excludes everyone.
   */
  public class CacheFileLock {
    private ArrayList<File> readlocks = new ArrayList<File>();
    private ArrayList<File> writelocks = new ArrayList<File>();

    /**
     * true asks for a read lock and false for a write lock. Waiting polls every 2 seconds and
     * gives up by throwing once maxWaitTime has passed, so the real wait can overrun by up to one
     * poll.
     */
    public synchronized void lockWaitFor(XMLServiceDownloadCacheItem item, boolean readOrWrite, long maxWaitTime) throws Exception {
      long startedWaiting = System.currentTimeMillis(); 

      if (!readOrWrite) {
        // A writer must wait until there are no readers and no other writer on the same file.
        while (readlocks.contains(item.cacheFile) || writelocks.contains(item.cacheFile)) {
          wait(2000);
          if ((System.currentTimeMillis() - startedWaiting) > maxWaitTime) {
            throwCantLock(item, readOrWrite);
          }
        }
        writelocks.add(item.cacheFile);
      } else {
        // Readers only wait for a writer, so several reads of one file can run at once.
        while (writelocks.contains(item.cacheFile)) {
          wait(2000);
          if ((System.currentTimeMillis() - startedWaiting) > maxWaitTime) {
            throwCantLock(item, readOrWrite);
          }
        }
        readlocks.add(item.cacheFile);
      }

    }

    private void throwCantLock(XMLServiceDownloadCacheItem item, boolean readOrWrite) throws Exception {
      throw new Exception("Cant lock " + item.cacheFile.getName() + " for " + (readOrWrite ? "read" : "write"));
    }

    /**
     * This drops both a read and a write entry for the file, removing one occurrence from each
     * list.
     */
    public synchronized void unlock(XMLServiceDownloadCacheItem item) {
      readlocks.remove(item.cacheFile);
      writelocks.remove(item.cacheFile);
    }
  }

  
  
  public abstract class XMLServiceDownloadCacheItem {
    public final File cacheFile;
    private CacheFileLock lock; 
    /**
     * The cache file path comes from the report folder and the file name, so equal names in one
     * folder share the same cache entry and lock.
     */
    protected XMLServiceDownloadCacheItem(CacheFileLock lock,Configuration.Key_And_Folder keyThing, String fileName, boolean requestBustCache) {
      this.lock=lock;
      cacheFile = keyThing.newTempFile(fileName);
      if (requestBustCache)
        cacheFile.delete(); // bust the cache
    }
    
    @Override
    public final String toString() {
      return cacheFile.getAbsolutePath();
    }
    
    /**
     * Attempt to pump an old version of the file to the xml writer used to write out to the browser
     * @return true if a fresh cached copy was pumped, false if the cache was opened for writing
     * @throws Exception
     */
    public final boolean pumpOrOpen() throws Exception {
      // A fresh file is pumped to the caller under a read lock. Otherwise the caller gets a write
      // lock and must fill the file, then call closeAndPump.
      boolean exists = pumpCacheIfExists();

      if (!exists) {
        // The write lock wait is bounded by the freshness period, which is 10 minutes.
        lock.lockWaitFor(this,false,msecOfFreshness);
        // if this throws, return the lock
        try {
        openForWriting();
        } catch (Exception ex) {
          // This releases the write lock so a failed open does not block later writers and
          // readers.
          lock.unlock(this);
          throw ex;
        }
      }
      
      return exists;
    }

    /**
     * Actually pump the cache to the xml writer
     * @throws Exception
     */
    private final void pump() throws Exception {
      // we use lock
      lock.lockWaitFor(this, true, msecOfFreshness);
      try {
        BufferedReader reader = new BufferedReader(new FileReader(cacheFile));
        try {
          pumpCache(reader);
        } finally {
          reader.close();
        }
      } finally {
        lock.unlock(this);
      }
    }

    protected abstract void openForWriting() throws Exception;
    protected abstract void pumpCache(BufferedReader reader) throws Exception;
    protected abstract  void doClose() throws Exception;
    public abstract PrintWriter getPW();
    public abstract XMLWriter getXML();
    
    /**
     * Check the cache contents against their expected freshness, and if found copy out to the writer
     *  
     * @return true if the file is fresh
     * @throws Exception
     */
    private final boolean pumpCacheIfExists() throws Exception {
      if (!cacheFile.exists())
        return false; // if the file does not exist, return false so a reconnect is done

      // This compares file age against TimeUtils.now(false). With the default freshness, a file
      // written 11 minutes ago counts as stale and gets rebuilt.
      long timeSinceCreated = TimeUtils.now(false) - cacheFile.lastModified();
      if (timeSinceCreated > msecOfFreshness) // if the file is stale, return false so a reconnect is done
        return false;
      
      //We have a valid cache here. copy out the cache and return the data.
      pump(); // copy our old contents out to the browser. The caller uses a boolean flag to see if additional processing should continue
      return true;
    }

    
    // this closes the new data collection
    public final void closeAndPump() throws Exception {
      try {
      doClose();
      } finally {
        lock.unlock(this);
      }
      
      pump();
    }

  }

  private class XMLServiceDownloadCacheItemPW extends XMLServiceDownloadCacheItem {
    public PrintWriter pw;
    private final PrintWriter out;
    
    public XMLServiceDownloadCacheItemPW(CacheFileLock lock, PrintWriter out, Configuration.Key_And_Folder keyThing, String fileName, boolean bustCacheNow) {
      super(lock, keyThing, fileName, bustCacheNow);
      this.out=out;
    }
    
    @Override
    public PrintWriter getPW() {
      return pw;
    }
    
    @Override
    public XMLWriter getXML() {
      return null;
    }
    
    @Override
    protected void pumpCache(BufferedReader reader) throws Exception {
      // ready() stops the copy once the reader has no buffered or immediately available input.
      // readLine drops line endings, and println adds them back.
      while (reader.ready()) {
        out.println(reader.readLine());
        out.flush();
      }        
    }
    
    @Override
    protected void openForWriting() throws Exception {
      // open a new receiving file
      pw = new PrintWriter(cacheFile);      
    }
    
    @Override
    protected void doClose() {
      // pw is null if openForWriting was never reached, so closing does nothing then.
      if (pw != null) {
        pw.flush();
        pw.close();
      }     
    }

  }
  
  private class XMLServiceDownloadCacheItemXML extends XMLServiceDownloadCacheItem {
    public XMLWriter xml;
    private XMLWriter out;
    
    public XMLServiceDownloadCacheItemXML(CacheFileLock lock, XMLWriter out, Configuration.Key_And_Folder keyThing, String fileName, boolean bustCacheNow) {
      super(lock, keyThing, fileName, bustCacheNow);
      this.out=out;
    }
    
    @Override
    public PrintWriter getPW() {
      return null;
    }
    
    @Override
    public XMLWriter getXML() {
      return xml;
    }
    
    @Override
    protected void openForWriting() throws Exception {
      // open a new receiving file
      xml = new XMLWriter(new PrintWriter(cacheFile));      
    }
    
    @Override
    protected void pumpCache(BufferedReader reader) throws Exception {
      while (reader.ready()) {
        // writeNoFilter passes the cached lines through as stored, so text already written as XML
        // is not escaped a second time.
        out.writeNoFilter(reader.readLine());
        out.flush();
      }        
    }
    
    @Override
    protected void doClose() {
      if (xml != null) {
        xml.close();
      }     
    }
 
  }
}
