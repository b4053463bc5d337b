/*
 * Serializes stations, their logging positions and site groups as XML through an XMLWriter,
 * writing to a file, OutputStream, Writer or PrintStream. Each public entry point wraps its target
 * with newXMLWriter. The private format(StationList, SiteGroupList, XMLWriter, String) then writes
 * an optional root open tag with a date attribute, every site, every site group, and the matching
 * close tag. Each site becomes a site element holding ref, proc, tmg, glf, logger and qa sections
 * of named element tags, followed by one loggingposition element per position. The USE_UTF8 flag
 * is fixed at construction and decides how raw output streams are wrapped.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.ixnovia.io.XMLWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Writes stations, their logging positions and site groups as XML.
 */
public class SiteXMLWriter extends SiteWriter {

  /**
   * Defaults to UTF-8 encoding for stream targets.
   */
  public SiteXMLWriter() {
    this(true);
  }
  
  /**
   * use_utf8 only matters for OutputStream targets in newXMLWriter; a Writer target is wrapped as
   * is and keeps its own encoding.
   */
  public SiteXMLWriter(boolean use_utf8) {
    USE_UTF8= use_utf8;
  }

  @Override
  public final String getId() {
    return "wimnetxml";
  }

  @Override
  public final int getMessageID() {
    return 745;
  }
  
  @Override
  public MimeInfo getMimetype() {
    return MimeInfo.MIME_XML;
  }
  
  @Override
  public boolean requiresLocations() {
    return true;
  }

  /**
   * The group's name, category and description become attributes only when non-null, while
   * ispolygon and year are always written. The text is the site IDs joined by commas with no
   * spaces, so IDs "12" and "15" give "12,15".
   */
  public void formatSitegroup(SiteGroup grp, Writer pw) throws Exception {
    XMLWriter out= newXMLWriter(pw, false);
    Properties props= new Properties();
    if(grp.getName() != null) {
      props.setProperty("key", grp.getName());
    }
    if(grp.getCategory() != null) {
      props.setProperty("category", grp.getCategoryAsString());
    }
    if(grp.getDescription() != null) {
      props.setProperty("description", grp.getDescription());
    }
    props.setProperty("ispolygon", Boolean.toString(grp.isPolygon()));
    props.setProperty("year", Integer.toString(grp.getYear()));

    out.writeOpenTag("sitegroup", props, false);
    // An empty group still writes an open and close tag, with no text between them.
    if(grp.size() > 0){
      int ix= 0;
      Iterator<String> it= grp.getSiteIds().iterator();
     
      while(it.hasNext()){
        String obj= it.next();
        // A comma goes before every ID except the first.
        if(ix > 0)
          out.write(',');
        out.write(obj);
        ++ix;
      }
    }
    out.writeCloseTag("sitegroup");
    out.flush();
  }
  
  /**
   * The writer is closed in finally, so the file is released even when formatting throws.
   */
  public void format(StationList sites, SiteGroupList sitegroups, String filename) throws Exception {
    XMLWriter fos=newXMLWriter(new FileOutputStream(filename), true);
    try {
      format(sites, sitegroups, fos, "wellalin");
    }
    finally {
      fos.close();
    }
  }
    
  /**
   * With writeHeader false the root tag is null, so no root open or close tag is written and the
   * output is bare sitegroup elements.
   */
  public void formatGroups(SiteGroupList groups,boolean writeHeader, PrintWriter pw) throws Exception {
    format(null,groups,newXMLWriter(pw, writeHeader), writeHeader ? "wellalin" : null);
  }
  
  public final boolean USE_UTF8;
  /**
   * Checks the runtime type in order. An existing XMLWriter is returned unchanged, so nested calls
   * share one writer rather than wrapping it again. A Writer is wrapped directly, and an
   * OutputStream (including a PrintStream) is wrapped in a UTF-8 OutputStreamWriter when USE_UTF8
   * is set. Any other type throws IOException naming its class, and a null out fails on getClass()
   * with NullPointerException.
   */
  private XMLWriter newXMLWriter(Object out, boolean writeXMLDescriptor) throws IOException {
    XMLWriter result= null;
    if(out instanceof XMLWriter)
      result=(XMLWriter) out;
    else
    if(out instanceof Writer)
      result=new XMLWriter((Writer)out);
    else
    if(out instanceof OutputStream) {
      if(USE_UTF8) {
        OutputStreamWriter bufferedWriter=new OutputStreamWriter((OutputStream)out, "UTF-8");
        result=new XMLWriter(bufferedWriter);
      }
      else {
        result=new XMLWriter((OutputStream)out);
      }
    }
    if(result==null)
      throw new IOException("Unknown IO object: "+out.getClass().getName());
    return result;
  }

  @Override
  public void write(PrintStream writer, TrafficMonitoringStation station, User user) throws Exception {
    // Writes a single site element with no root tag around it.
    format(station, newXMLWriter(writer, false));
  }
  
  /**
   * Writes sites only, under the wellalin root; the stream is not closed here and stays with the
   * caller.
   */
  public void format(StationList sites, OutputStream os) throws Exception {
    format(sites, null, newXMLWriter(os, true), "wellalin");
  }

  /**
   * write the header info for an xml file if mRootTag
   * is not null, The xml file will have a root tag 
   * which is defined to be the value of mRootTag 
   * (usually something like "wellalin"), otherwise
   * no roottag is deemed necessary.
   * 
   * @throws Exception
   */
  @Override
  protected void writeHeader(PrintStream pw, SiteGroup group, User user) throws Exception {
    // Opens the wellalin root element, so a later writeFooter is needed to close it.
    writeHeader(newXMLWriter(pw, true), "wellalin");
  }
  
  /**
   * The date attribute uses the pattern yyyyMMdd HH:mm on TimeUtils.now(true). A null root tag
   * writes nothing but still flushes.
   */
  private void writeHeader(XMLWriter out, String mRootTag) throws Exception {
     java.util.Properties props= new java.util.Properties();
  
    props.setProperty("date", TimeUtils.simpleDateFormat("yyyyMMdd HH:mm").format(new Date(TimeUtils.now(true))));
    if(mRootTag != null){
      out.writeOpenTag(mRootTag, props, false);
    }
    out.flush();
  }

    @Override
    protected void writeFooter(OutputStream out, User user) throws Exception {
        // Closes the wellalin root that writeHeader opened.
        writeFooter(newXMLWriter(out, false), "wellalin");
    }

    private void writeFooter(XMLWriter out, String mRootTag) {
        if(mRootTag != null){
            out.writeCloseTag(mRootTag);
        }
        out.flush();
    }


  /** Performs the actual write of site data.
   * 
   * @param s
   * @param out
   * @throws Exception
   */
  private void format(TrafficMonitoringStation s, XMLWriter out ) throws Exception {
    // The bridge builds ref, proc and tmg maps from the station, and their entries are written
    // ahead of the station's own properties in those three sections.
    SiteXMLParser.StationV5CompatibilityBridge bridge= new  SiteXMLParser.StationV5CompatibilityBridge();
    bridge.addStation(s);

    Properties props= new Properties();
    props.setProperty("key", Integer.toString(s.getId()));
    if(s.getClientID() != null)
      props.setProperty("id", s.getClientID());
    out.writeOpenTag("site", props, false);
    
    // This one Properties is reused for every element tag below; only "name" is set, and it is
    // overwritten each time, so each element carries just that attribute.
    props= new Properties();
    /* V5 support */
    Iterator<String> it=null;
    out.writeOpenTag("ref");
    printMap(out,bridge.ref);
    it= s.getReferenceProperties();
    while(it.hasNext()) {
      String name=it.next();
      props.setProperty("name", name);
      out.writeTag("element", props, s.getReferenceProperty(name));
    }
    out.writeCloseTag("ref");

    /* proc */
    out.writeOpenTag("proc");
    printMap(out,bridge.proc);
    it=s.getProcessingProperties();
    while(it.hasNext()) {
      String name=it.next().toString();
      props.setProperty("name", name);
      out.writeTag("element", props, s.getProcessingProperty(name));        
    }
    out.writeCloseTag("proc");
    
    /* tmg */
    out.writeOpenTag("tmg");
    printMap(out,bridge.tmg);
    it=s.get2001TMGProperties();
    while(it.hasNext()) {
      String name=it.next().toString();
      props.setProperty("name", name);
      out.writeTag("element", props, s.get2001TMGProperty(name));        
    }
    out.writeCloseTag("tmg");
    
    
    /* glf */
    out.writeOpenTag("glf");
    // The glf, logger and qa sections have no bridge entries and hold only the station's own
    // properties.
    it=s.getGLFProperties();
    while(it.hasNext()) {
      String name=it.next().toString();
      props.setProperty("name", name);
      out.writeTag("element", props, s.getGLFProperty(name));        
    }
    out.writeCloseTag("glf");
    
    
    /* logger */
    out.writeOpenTag("logger");
    it=s.getLoggerProperties();
    while(it.hasNext()) {
      String name=it.next().toString();
      props.setProperty("name", name);
      out.writeTag("element", props, s.getLoggerProperty(name));        
    }
    out.writeCloseTag("logger");
    
    /* qa */
    out.writeOpenTag("qa");
    it=s.getQAProperties();
    while(it.hasNext()) {
      String name=it.next().toString();
      props.setProperty("name", name);
      out.writeTag("element", props, s.getQAProperty(name));        
    }
    out.writeCloseTag("qa");

    // Logging positions are nested inside the site element after all the property sections, and an
    // empty list writes none.
    for(int i=0; i != s.getLoggingPositions().size(); ++i)
      format(s.getLoggingPositions().getPosition(i), out);
    
    out.writeCloseTag("site");
    out.flush();
  }

  /**
   * Each map entry becomes an element tag with the key as its name attribute and the value as
   * text, in the map's iteration order.
   */
  private void printMap(XMLWriter out, Map<String, String> map) {
      Iterator<Map.Entry<String, String>> it=map.entrySet().iterator();
      Properties props= new Properties();
      while(it.hasNext()) {
            Map.Entry<String, String> e= it.next();
            props.setProperty("name", e.getKey());
            out.writeTag("element", props, e.getValue());
      }
  }

  /**
   * Performs actual write of sitegroup and site data.
   *
   * @param sites    The StationList containing site information.
   * @param sitegroups    The SiteGroupList containing sitegroup information.
   */
  private void format(StationList sites, SiteGroupList sitegroups, XMLWriter out, String roottag) throws Exception {
    // A null sites or sitegroups list is skipped, so the header and footer alone may be written.
    writeHeader(out, roottag);
    
    if(sites!=null)
      for(int i=0;i!=sites.size();++i)
        format(sites.get(i),out);
    
    if(sitegroups != null){
      for(int i=0;i!=sitegroups.size();++i)
        formatSitegroup(sitegroups.getGroup(i),out);
    }
    
    writeFooter(out, roottag);
  }
  
  /**
   * Writes channel, key and optional id attributes, then every property from _getAllProps(true) as
   * element tags inside the loggingposition element.
   */
  private void format(com.wellalin.traffic.common.LoggingPosition lp, XMLWriter out) throws Exception {
    Properties props = new Properties();
    props.setProperty("channel", Integer.toString(lp.getChannel()));
    props.setProperty("key", Integer.toString(lp.getId()));
    if (lp.getClientID() != null)
      props.setProperty("id", lp.getClientID());
    out.writeOpenTag("loggingposition", props, false);
    out.writeSimplePropertiesText("element", lp._getAllProps(true));
    out.writeCloseTag("loggingposition");
    out.flush();
  }
}
