/*
 * Writes a station as TIRTL .tcf site text through TirtlSoftSiteEntry, and can print a vehicle
 * classification scheme as one comment line for the scheme and for each class, each class followed
 * by the text of its patterns. Its id, message id, MIME type and extension match those of
 * SystemTCFReader.
 */
package com.caldelin.wim.tirtl;

import bias.security.User;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.PrintStream;

public class SystemTCFWriter extends SiteWriter
{

    public final String getId()
    {
        return "tirtl148";
    }

	public final int getMessageID()
    {
        return 748;
    }

	public final MimeInfo getMimetype()
    {
        return MimeInfo.MIME_TXT;
    }

	public final String getExtension()
    {
        return "tcf";
    }

	
	
    
	public boolean requiresLocations()
	{
		return true;
	}

	
	public void write(PrintStream writer, TrafficMonitoringStation station, User user) throws Exception
	{
		TirtlSoftSiteEntry tsse=new TirtlSoftSiteEntry();
		// The stream is flushed after each station so that the text reaches the caller's output
		// even if the stream is never closed here.
		writer.println(tsse.toString(station));
		writer.flush();
	}
	

    public void writeVehicleClassificationScheme(PrintStream writer, VehicleClassScheme scheme)
    {
        // Lines start with "//", so the scheme and class headers read as comments ahead of each
        // pattern's own text.
        writer.println("// Scheme " + scheme.getDescription());
        for (int i=0;i<scheme.getNumberOfClasses();i++)
        {
            VehicleClass vc = scheme.getVehicleClass(i);
            writer.println("// Class " + vc.number + ": "+vc.name );
            for (int j=0; j<vc.numberOfPatterns();j++)
            {
                VehiclePattern vp=vc.getPattern(j);
                writer.println(vp.toString());
            }
        }
    }
   



}
