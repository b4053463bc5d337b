/*
 * Tracks one data file found under a base folder: its path split into base folder and relative
 * offset, its load status and upload batch, its logger ID and date, and any load error. Error
 * details come either from a thrown exception through setErrorInfo or from a DID properties file
 * through loadFromDID. getWimnetException rebuilds an exception from whichever source filled them.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.ixnovia.apputils.StackTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Data file data.
 */
public class FileInfo {
  private File rawFile;
  private File baseAddress;
  private String offsetFilename = "";
  private TrafficDataFile.EnumLoadStatus status = TrafficDataFile.EnumLoadStatus.WAITING;
  private long uploadBatchID;
  private StackTrace stacktrace;
  private String errorclass;
  /**
   * -1 means no error ID is recorded, and getWimnetException returns null while it stays -1.
   */
  private int errorid = -1;
  private String[] errorParams = new String[0];
  private int messageid;
  private String loggerId;
  private long dateInFilename;
  /**
   * The first numberOfCharsInBaseFolder characters are the base folder and the rest is the offset.
   * For example, 9 and "/data/in/site7/a.txt" give base "/data/in/" and offset "site7/a.txt". A
   * count longer than the string throws StringIndexOutOfBoundsException.
   */
  public FileInfo(final int numberOfCharsInBaseFolder, final String baseAndOffsetAddress) {
    this.baseAddress = new File(baseAndOffsetAddress.substring(0, numberOfCharsInBaseFolder));
    this.offsetFilename = baseAndOffsetAddress.substring(numberOfCharsInBaseFolder);
    this.rawFile = new File(this.baseAddress, this.offsetFilename);
  }
  public FileInfo(final File baseFolder, final String offsetFilename) {
    this.offsetFilename = offsetFilename;
    this.baseAddress = baseFolder;
    this.rawFile = new File(this.baseAddress, offsetFilename);
  }
  public long lastModified() {
    return this.rawFile.lastModified();
  }
  public String getName() {
    return this.rawFile.getName();
  }
  public String getDirectory() {
    return this.rawFile.getParent();
  }
  public File getAddress() {
    return this.rawFile;
  }
  public long getFileLength() {
    return this.rawFile.length();
  }
  public long getFileModified() {
    return this.rawFile.lastModified();
  }
  public String getOffsetAddress() {
    return this.offsetFilename;
  }
  public File getRawFileParent() {
    return this.rawFile.getParentFile();
  }
  public String getLoggerId() {
    return this.loggerId;
  }
  public long getDateInFileName() {
    return this.dateInFilename;
  }
  /**
   * Sets the logger ID and the file-name date together. A logger ID set here is not overwritten by
   * loadFromDID.
   */
  public void setLoggerIdDateInFileName(final String _loggerID, final long _date, final String _serialNumber) {
    this.loggerId = _loggerID;
    this.dateInFilename = _date;
  }
  private boolean formatProducesTallies = true;
  public boolean formatProducesTallies() {
    return formatProducesTallies;
  }
  public void setFormatProducesTallies(boolean value) {
    formatProducesTallies = value;
  }
  public StackTrace getStacktrace() {
    return this.stacktrace;
  }
  public int getMessageId() {
    return this.messageid;
  }
  public String getErrorclass() {
    return this.errorclass;
  }
  public int getErrorId() {
    return this.errorid;
  }
  public String[]  getErrorParams() {
    return this.errorParams;
  }
  public WimnetException getWimnetException() {
    // Only an error with an ID can be rebuilt: its type comes from the stored ID, and the saved
    // parameters and stack trace are attached again.
    if (this.errorid != -1) {
      final WimnetException.TrafficServerExceptionType tse
        = WimnetException.TrafficServerExceptionType.fromId(errorid);
      final WimnetException we = new WimnetException(tse);
      we.setParams(this.errorParams);
      if (this.stacktrace != null) {
        we.setStackTrace(this.stacktrace);
      }
      return we;
    }
    return null;
  }
  /**
   * Each step is guarded so that recording an error never throws. Only a WimnetException supplies
   * the error ID, message ID and parameters; other exceptions leave the earlier values in place.
   * If reading the details fails, errorclass is reset to null.
   */
  public void setErrorInfo(Throwable ex) {
    try {
      this.stacktrace = new StackTrace(ex);
    }
    catch (Exception e) {
    }
    try {
      this.errorclass = ex.getClass().getName();
      if (ex instanceof WimnetException) {
        final WimnetException we = (WimnetException)ex;
        this.errorid = we.getExceptionId();
        this.messageid = we.getMessId();
        if (we.getParams() != null) {
          this.errorParams = we.getParams();
        }
      }
    }
    catch (Exception ex2) {
      this.errorclass = null;
    }
  }
  public TrafficDataFile.EnumLoadStatus getStatus() {
    return this.status;
  }
  public void setStatus(final TrafficDataFile.EnumLoadStatus value) {
    this.status = value;
  }
  public long getUploadBatchID() {
    return this.uploadBatchID;
  }
  public void setUploadBatchID(final long value) {
    this.uploadBatchID = value;
  }
  /**
   * Pattern for the "time" property of a DID file; error.params is split on the comma below.
   */
  private String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
  private String DELIM_ERROR_PARAM = ",";
  /**
   * Reads a DID properties file with the keys loggerid, error.class, error.message, time,
   * error.id, error.params and error.stacktrace. Each numeric or parsed value is guarded, so a
   * missing or bad key keeps the previous value.
   */
  public void loadFromDID(final File didfile) throws IOException {
    final SimpleDateFormat sdf = TimeUtils.simpleDateFormat(DATE_FORMAT);
    final Properties props = new Properties();
    final FileInputStream fis = new FileInputStream(didfile);
    try {
      props.load(fis);
    }
    finally {
      fis.close();
    }
    // A logger ID already taken from the file name is kept.
    if (this.loggerId == null) {
      this.loggerId = props.getProperty("loggerid");
    }
    this.errorclass = props.getProperty("error.class");
    try {
      this.messageid = Integer.parseInt(props.getProperty("error.message"));
    }
    catch (Exception e) {
    }
    try {
      this.dateInFilename = sdf.parse(props.getProperty("time")).getTime();
    }
    catch (Exception ex) {
      // A missing or unparsable time falls back to the current time.
      this.dateInFilename = TimeUtils.now(true);
    }
    try {
      this.errorid = Integer.parseInt(props.getProperty("error.id"));
    }
    catch (Exception e) {
    }
    try {
      final String params = props.getProperty("error.params");
      if (params != null) {
        // StringTokenizer skips empty tokens, so "a,,b" gives the two parameters "a" and "b".
        final StringTokenizer st
          = new StringTokenizer(props.getProperty("error.params"), DELIM_ERROR_PARAM);
        this.errorParams = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
          this.errorParams[i] = st.nextToken();
          i++;
        }
      }
      // This shares the try block with the parameters, so a stack trace that fails to parse still
      // leaves the parameters already read.
      this.stacktrace = new StackTrace(props.getProperty("error.stacktrace"));
    }
    catch (Exception e) {
    }
  }
}
