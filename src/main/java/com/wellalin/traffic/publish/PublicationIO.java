/*
 * Writes publication data as XML through XMLWriter and wires PublicationCSV into VehicleFilter
 * readers and writers. It has two XML layouts. printAnnualXML_New writes a site element for each
 * station record with a location element per lane record carrying its values. printAnnualXML_Old
 * writes one site element per PublishedAnnualRecord with an empty location element for each
 * logging position of its site. The set-level printXML methods use the old layout, openWriter
 * always builds a CSV writer, and the readXML methods only parse.
 */
package com.wellalin.traffic.publish;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.io.XMLWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/** This class prints values for simple
 * publication data to XML for exporting.*/
public class PublicationIO
{
    /** Date format for publication data.*/
    public static final SimpleDateFormat PUB_FORMAT = TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm");
    
    /**
     * This format uses the default locale's symbols, so the decimal separator may not be '.'. Each
     * instance has its own, because DecimalFormat is not synchronized.
     */
    private DecimalFormat df4 = new DecimalFormat("0.0000");

    //XML Tags.
    public static final String PUB_PUBLICATIONSET = "annualstatistics";
    public static final String PUB_SITEPUBLICATION = "annualsitepublication";
    public static final String PUB_LOCPUBLICATION = "annuallocpublication";
    public static final String PUB_MONTHPUBLICATION = "monthlystatistic";
    public static final String PUB_YEAR = "year";
    public static final String PUB_MONTH = "month";
    public static final String PUB_SITEOWNERID = "siteid";
    public static final String PUB_LANE = "lane";
    public static final String PUB_DIRECTION = "direction";
    public static final String PUB_LOCID = "locid";
    public static final String PUB_VALUEDATA = "valuedata";
    public static final String PUB_ID = "id";
    public static final String PUB_NAME = "name";
    public static final String PUB_DATE = "date";
    public static final String PUB_BY = "owner";
    public static final String PUB_VALUE = "value";
    public static final String PUB_ACCURACY = "accuracy";
    public static final String PUB_NORMALSTATUS = "normalstatus";
    public static final String PUB_COMMENT = "comment";
    
    public void readXML(String filename, boolean ignoreErrors, VehicleFilter output) throws Exception
    {
        FileInputStream input = new FileInputStream(filename);
        try {
            readXML(input, ignoreErrors, output);
        }
        finally {
            // The file stream is closed even when parsing throws.
            input.close();
        }
    }
    
    /** Parses the stream as XML; the parsed content is not passed on.*/
    public void readXML(InputStream stream, boolean ignoreErrors, VehicleFilter output) throws Exception
    {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // External general and parameter entities are switched off, and entity references are left
        // unexpanded, before anything is parsed.
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        docBuilder.parse(stream);
    }
    
    /** Parses the stream as XML; the parsed content is not passed on.*/
    public void readXML(InputStream stream, VehicleFilter result, boolean ignoreErrors, WimnetProgressMeter meter)
                                        throws Exception
    {
        // The parser is set up the same way as in the other readXML.
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        docBuilder.parse(stream);
    }

    
    /**
     * The root tag is optional so that several calls can share one root, with the header on the
     * first call and the footer on the last.
     */
    public void printXML(PublishedAnnualRecordSet data, Writer out, boolean printHeader, boolean printFooter,
                                            boolean errorIfUndefinedValues) throws Exception
    {
        XMLWriter writer = new XMLWriter(out);
        
        if (printHeader) {
            writer.writeOpenTag(PUB_PUBLICATIONSET);
        }
        
        for (int i=0; i < data.size(); i++) {
            PublishedAnnualRecord record = data.get(i);
            printAnnualXML_Old(record, writer, errorIfUndefinedValues);
        }
        
        if (printFooter) {
            writer.writeCloseTag(PUB_PUBLICATIONSET);
        }
        writer.flush();
    }

    public void printAnnualXML_New(PublishedAnnualRecord data, XMLWriter writer)
    {
        // Each station record gets its own site element, whose value attribute is its overall
        // value to four decimals.
        Iterator it = data.getStationRecords();
        while (it.hasNext()) {
            AnnualPublicationStationRecord asr = (AnnualPublicationStationRecord)it.next();
            Properties props = new Properties();
        
            props.setProperty(PUB_SITEOWNERID, asr.getClientID());
            props.setProperty(PUB_YEAR, Integer.toString(asr.getYear()));
            props.setProperty(PUB_NAME, asr.getProperty());
            props.setProperty(PUB_VALUE, df4.format(asr.getOverallValue()));

            writer.writeOpenTag(PUB_SITEPUBLICATION, props);
            try {
                Iterator laneRecs = asr.iterator();
                while (laneRecs.hasNext()) {
                    AnnualPublicationLaneRecord alr = (AnnualPublicationLaneRecord)laneRecs.next();
                    printXML(alr, writer);
                }
            }
            finally {
                // The close tag is written in finally, so the element is closed even when a lane
                // record throws.
                writer.writeCloseTag(PUB_SITEPUBLICATION);
            }
            writer.flush();
        }
    }
    
    
    public void printAnnualXML_Old(PublishedAnnualRecord data, XMLWriter out, boolean errorIfUndefinedValues) throws Exception
    {
        // A null record or writer writes nothing.
        if (data == null || out == null) {
            return ;
        }

        Properties props = new Properties();
        
        props.setProperty(PUB_SITEOWNERID, data.getClientID());
        props.setProperty(PUB_YEAR, Integer.toString(data.getYear()));
        out.writeOpenTag(PUB_SITEPUBLICATION, props);
        
        // One empty location element is written for each logging position of the site, carrying
        // lane, direction and locid but no values.
        LoggingPositionList locids = data.getSite().getLoggingPositions();
        for (int i=0; i < locids.size(); i++) {
            boolean isOk = true;
            LoggingPosition lp = locids.getPosition(i);
            props = new Properties();
            try {
                // Properties rejects null values with a NullPointerException, so an undefined lane
                // lands in the catch below, as does one raised inside getLane().
                props.setProperty(PUB_LANE, lp.getLane());
            }
            catch (NullPointerException nex) {
                if (errorIfUndefinedValues) {
                    // When undefined values are not errors, the lane attribute is simply left out
                    // and the element is still written.
                    ThrowWimnetException.undefinedLane();
                }
                else {
                    isOk = false;
                }
            }
            try {
                props.setProperty(PUB_DIRECTION, lp.getDirectionTo());
            }
            catch (NullPointerException nex) {
                if (errorIfUndefinedValues) {
                    ThrowWimnetException.undefinedDirection();
                }
                else {
                    isOk = false;
                }
            }
            props.setProperty(PUB_LOCID, Integer.toString(lp.getId()));
            out.writeOpenTag(PUB_LOCPUBLICATION, props);

            out.writeCloseTag(PUB_LOCPUBLICATION);
        }
        out.writeCloseTag(PUB_SITEPUBLICATION);
        
        out.flush();
    }
    
    public void printXML(PublishedAnnualRecordSet data, XMLWriter out) throws Exception
    {
        Iterator it = data.iterator();
        while (it.hasNext()) {
            PublishedAnnualRecord rec = (PublishedAnnualRecord)it.next();
            printAnnualXML_Old(rec, out, false);
        }
    }
    
    public void printXML(AnnualPublicationLaneRecord data, XMLWriter out)
    {
        // Lane records without a property write nothing.
        if (data.property == null) {
            return ;
        }
        
        Properties propData = new Properties();
        propData.setProperty(PUB_ID, Integer.toString(data.id));
        propData.setProperty(PUB_LOCID, Integer.toString(data.locid));
        propData.setProperty(PUB_YEAR, Integer.toString(data.year));
        propData.setProperty(PUB_NAME, data.property);
        propData.setProperty(PUB_VALUE, df4.format(data.value));
        propData.setProperty(PUB_ACCURACY, Integer.toString(data.accuracy));
        // normalstatus is always "false", and the comment attribute takes the job key, or an empty
        // string when it is null or empty.
        propData.setProperty(PUB_NORMALSTATUS, Boolean.toString(false));
        propData.setProperty(PUB_COMMENT, defaultValue(data.jobkey, ""));
        
        // Attribute names run m01 to m12 while the record's months are 0-based, so month 3 becomes
        // "m03" from getMonthValue(2). Only months with a value get an attribute.
        for (int month=1; month < 13; month++) {
            StringBuffer name = new StringBuffer("m");
            if (month < 10) {
                name.append('0');
            }
            name.append(month);
            
            if (data.hasMonthlyValue(month-1)) {
                propData.setProperty(name.toString(), df4.format(data.getMonthValue(month-1)));
            }
        }
        out.writeOpenTag(PUB_LOCPUBLICATION, propData, true);
    }

     /** Handles default nulls.*/
    private String defaultValue(String value, String def)
    {
        // Both null and empty give the default.
        if (value == null) {
            return def;
        }
        if (value.length() == 0) {
            return def;
        }
        return value;
    }
    
    /** Return a VehicleFilter that writes publication records as CSV.*/
    public static VehicleFilter openWriter(boolean xmlOrCSV, File f) throws Exception
    {
        // Always passes false, so the filter writes CSV whatever xmlOrCSV is.
        return new PublicationXMLCSVFilterWriter(false, f, new PublicationIO());
    }
    
    /** Return a VehicleFilter that writes publication records as CSV.*/
    public static VehicleFilter openWriter(boolean xmlOrCSV, PrintWriter pw) throws Exception
    {
        return new PublicationXMLCSVFilterWriter(false, pw, new PublicationIO());
    }

    public void readVariableCSV(InputStream in, VehicleFilter out) throws Exception
    {
        // Uses the default columns, without direction and lane codes, and fails on conversion
        // errors. The caller keeps ownership of the stream.
        PublicationCSV p = new PublicationCSV(in);
        p.read(out, true);
    }
    
    public void readVariableCSV(File file, VehicleFilter out) throws Exception
    {
        PublicationCSV p = new PublicationCSV(file, true);
        try {
            p.read(out, true);
        }
        finally {
            // The file is closed even when reading or the filter throws.
            p.close();
        }
    }
}
