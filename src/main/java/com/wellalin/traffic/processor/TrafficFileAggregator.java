package com.wellalin.traffic.processor;

import com.wellalin.traffic.TrafficServerDirectoryOffset;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;

import java.io.File;

/** Writes individual loaded traffic files to a single aggregated file. 
 * Files in the tray are successively passed to method {@link #aggregate(TrafficMonitoringStation, File, File, WimnetProgressMeter.MeterCounter)} 
 * which copies them to a single common text file per site*/
public abstract class TrafficFileAggregator implements BasicTrafficFileDecoder {

    public TrafficFileAggregator()
    { DecoderConfigurationSwitch agFolder = DecoderConfigurationSwitch.createAsEnumerated('A', new String[] { "aggregated"}, "aggregated");
      agFolder.heading = "Aggregation folder";
      agFolder.description = "Enter a folder name to put the aggregated file";
      this.getInfo().addDecoderSwitch(agFolder);
    }
   
    /**
     * Declared after the constructor but initialised before its body runs, so getInfo() there is
     * non-null.
     */
    private final TrafficFileDecoderInfo info=new TrafficFileDecoderInfo(this);
    /**
     * Stays the empty configuration until setConfig supplies one.
     */
    protected DecoderConfigurationData dcd= new DecoderConfigurationData((String)null);
	/** get the destination path for making aggregated files, from the decoder configuration */
	protected final File getDestinationFolder(File rawTrafficDataFile) throws Exception
	{
	  //get the aggregation folder parameter
	  String folder=this.dcd.getEnumeratedSwitch('A',"aggregated");
      
      //default: an "aggregated" folder beside the raw file
      if (folder.equals("aggregated"))
      {  return new File(rawTrafficDataFile.getParent(), "aggregated");
      }  
      
      //resolve the folder against the server directories when the web service is available
      if (WimnetWebHelper.hasInit())
      { TrafficServerDirectoryOffset tsdl=new TrafficServerDirectoryOffset(WimnetWebHelper.getWimnetService(), folder);
        // A non-default name resolves under the server directories when the web service is
        // initialised; otherwise it is a path relative to the working directory.
        return tsdl.getAbsoluteFile();
      }
      
      //return a folder object
      return new File(folder);
	}
	
	/**
	 * This is the routine to implement; it is successively passed a traffic survey and raw traffic file and carries out the necessary calculations.  
	 * @param survey the survey for the file
	 * @param rawTrafficDataFile the file containing the traffic data
	 * @param aggregateFile the aggregate file, one per site in the queue, which may exist (perhaps from another file for the same site) or not
	 * @return the amount of data transferred - which depends on the nature of the aggregation.
	 * @throws Exception if the file cannot be aggregated where that error should render the whole batch as failing.
	 */
	public abstract int aggregate(TrafficMonitoringStation survey,File rawTrafficDataFile, File aggregateFile,WimnetProgressMeter.MeterCounter mc) throws Exception;

	@Override
	public final void updateIndex(File sourceFolder) throws Exception {
		// do nothing
	}
	
    public TrafficFileDecoderInfo getInfo()
    { return this.info;
    }    
	
    public SiteFromFileIdentifier getNativeFileIdentifier() throws Exception {
        // Uses the decoder's default identification of stations from files.
        return new TrafficFileDecoder.DecoderDefaultIdentifier(this);
    }

    @Override
    public final void setConfig(String value) throws Exception {
        // The configuration is always replaced, but an empty or null value skips the configSet
        // hook.
        this.dcd=new DecoderConfigurationData(value);
        if (value != null && value.length() > 0)
            this.configSet(this.dcd);
    }
    
    protected void configSet(DecoderConfigurationData data) throws Exception {
        
    }
    /** Override the final to disable */
    @Deprecated
    protected final void setConfig(DecoderConfigurationData data) throws Exception {
    }    
}
