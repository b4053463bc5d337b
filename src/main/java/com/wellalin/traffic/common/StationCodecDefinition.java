/*
 * Describes one station file format: its key, message ID, extension and MIME type, and the reader
 * and writer class names used to create instances by reflection. setReaderAndWriterClass fills the
 * descriptive fields from a writer instance when no reader is named, otherwise from the reader
 * when it is a SiteReader or CoordinateReader. Each of newReaderObject, newReader and
 * getWriterParameters builds a fresh instance from the stored class name on every call.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.wellalin.traffic.actions.download.MimeInfo;

public class StationCodecDefinition implements NameDescriptionInterface, MessageLabel {

  private String key;

  public final String getId(){
    return key;
  }

  public String formatDocID, interpretationMsg;

  public String getDescription(){
    return interpretationMsg;
  }

  private int interpretationMsgId;

  public int getMessageID(){
    return interpretationMsgId;
  }

  public boolean checkUSA, checkAus, checkGIS;

  public boolean isEquipmentVendorFormat=false;

  private String readerClass, writerClass;
  private MimeInfo mimeType;
  private String extension;

  /**
   * When both classes are named, only the reader is instantiated and the key comes from it. The
   * reader fields are copied only while key is still null, so a key set by an earlier call is
   * kept. An unknown class name makes Class.forName throw.
   */
  public void setReaderAndWriterClass(String readerC, String writerC) throws
      Exception {
    readerClass = readerC;
    writerClass = writerC;
    Object stationOrCoordReader=null;
    if (readerC != null)
    	stationOrCoordReader=Class.forName(readerC).newInstance();
    else if (writerC != null) {
    	SiteWriter writer=(SiteWriter)Class.forName(writerC).newInstance();
    	key=writer.getId();
    	interpretationMsgId=writer.getMessageID();
    	this.extension=writer.getExtension();
    	this.mimeType=writer.getMimetype();
    }
    if (this.key == null) {
    	if (stationOrCoordReader instanceof SiteReader) {
        	SiteReader siteReader=(SiteReader)stationOrCoordReader;
        	key = siteReader.getId();
            interpretationMsgId=siteReader.getMessageID();
            this.extension=siteReader.getExtension();
            this.mimeType=siteReader.getMimetype();
    	}
    	else
    		if (stationOrCoordReader instanceof CoordinateReader) {
    			CoordinateReader coordinateReader=(CoordinateReader)stationOrCoordReader;
            	key = coordinateReader.getId();
                interpretationMsgId=coordinateReader.getMessageID();
                this.extension=coordinateReader.getExtension();
                this.mimeType=coordinateReader.getMimetype();    	    			
    		}    
    }
  }
 
  public boolean hasReader(){
    return readerClass!=null;
  }

  /**
   * Casts to SiteReader, so newReaderObject is the way to get a reader class of another type.
   */
  public SiteReader newReader() throws Exception {
    return (SiteReader) newReaderObject();
  }
  
  public Object newReaderObject() throws Exception {
	    return Class.forName(readerClass).newInstance();	  
  }

  public boolean hasWriter(){
    return writerClass != null;
  }

  public SiteWriter newWriter(String[] args) throws Exception {
    SiteWriter writer = SiteWriter.newInstance(writerClass,args);
    return writer;
  }

  /**
   * Creates a separate writer instance solely to ask it for its parameters.
   */
  public final SiteWriter.StationWriterParameters getWriterParameters(User user) throws Exception {
    SiteWriter result = (SiteWriter) Class.forName(writerClass).newInstance();
    return result.getParameters(user);
  }
  
  public MimeInfo getMimeType() {
      return mimeType;
  }
  
  public String getExtension() {
	  return this.extension;
  }
}
