/*
 * A VehicleFilter that writes each PublishedAnnualRecord it receives in doFilterOther. It writes
 * XML in PublicationIO's new layout when an XMLWriter was created, and CSV through PublicationCSV
 * otherwise. Other objects are left untouched. The File constructor owns its output stream and
 * closes it in doClose, while the PrintWriter constructor leaves closing to the caller.
 */
package com.wellalin.traffic.publish;

import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.io.XMLWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/** VehicleFilter that writes PublishedAnnualRecords as XML or CSV.*/
class PublicationXMLCSVFilterWriter extends VehicleFilter
{
    private PublicationIO io;
    private FileOutputStream fos;
    private XMLWriter xmlWriter;
    private boolean shouldClose;
    /**
     * Counts the records written; it is not read here.
     */
    private int count = 0;
    private PublicationCSV psv;
    
    public PublicationXMLCSVFilterWriter(boolean xmlOrCSV, File f, PublicationIO io) throws Exception
    {
        this.io = io;
        fos = new FileOutputStream(f);
        if (xmlOrCSV){
            xmlWriter = new XMLWriter(fos);
        }
        else {
            // PublicationCSV wraps the stream in a PrintWriter, so closing psv closes the file as
            // well. No header line is written.
            psv = new PublicationCSV(fos);
        }
        // Only the file-based filter closes its output.
        shouldClose = true;
    }
    
    /** The given writer is not closed by this filter.*/
    public PublicationXMLCSVFilterWriter(boolean xmlOrCSV, PrintWriter pw, PublicationIO io) throws Exception
    {
        this.io = io;
        shouldClose = false;
        if (xmlOrCSV){
            xmlWriter = new XMLWriter(pw);
        }
        else {
            psv = new PublicationCSV(pw);
        }
    }

    public boolean doFilterOther(Object obj) throws Exception
    {
        if (obj instanceof PublishedAnnualRecord) {
            if (xmlWriter != null) {
                io.printAnnualXML_New((PublishedAnnualRecord)obj, xmlWriter);
            }
            else {
                psv.print((PublishedAnnualRecord)obj);
            }
            count++;
        }
        // Returns true for every object, whether or not it was written.
        return true;
    }
    
    public void doClose() throws Exception
    {
        // Closes only the writer that this filter created, which is the XML writer when set and
        // the CSV writer otherwise.
        if (shouldClose) {
            if (xmlWriter != null) {
                xmlWriter.close();
            }
            else {
                psv.close();
            }
        }
    }
}
