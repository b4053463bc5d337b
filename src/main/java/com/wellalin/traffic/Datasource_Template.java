/*
 * Holds the settings of one data source in public fields and turns them into a folder path:
 * getDSFolder fills datasourceFolderPattern through MessageFormat with the loader root, the year
 * and month taken from surveystartafter, and the remaining settings. createDefault builds a
 * template that sets only its id, description and siteFileId.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.TimeUtils;

import java.io.File;
import java.text.MessageFormat;

public class Datasource_Template extends NameDescriptionInterfaceImpl {

	
	public String decoder;
	public String siteFileId;
	public String endsWith;
	public String appendToFront;
	public long surveystartafter;
	public String surveyProjectId1;
	public String surveyProjectId_Client;
	public String surveyProjectId3;
	public String contractorGroupDesc;
	public String clientOrgID;
	public String commandParam;
	public String emailUser;
	public String decoderConfig;
		
	public int year() {
	  return TimeUtils.getYear(surveystartafter);
	}
	
	public String month() {
	  // Adds 1 to the TimeUtils month and pads it to two digits, so 0 becomes "01" and 11 becomes
	  // "12".
	  int result = 1 + TimeUtils.getMonth(surveystartafter);
	  return result < 10 ? "0" + result : Integer.toString(result);
	}
	
	/**
	 * The default uses only {0} to {2}, joining the root, the year and surveyProjectId1 with the
	 * platform separator. MessageFormat prints a null argument as the text null. The year is
	 * passed as a String so MessageFormat adds no locale grouping separators to it.
	 */
	public String datasourceFolderPattern = "{0}"+File.separatorChar + "{1}"+File.separatorChar + "{2}";	
	
	/* Pattern used to build the data source folder. The arguments are:
	 * 
	 * {0} - Dataloader root
     * {1} = year
	 * {2} = surveyProjectId1
	 * {3} = contractorGroupDesc
	 * {4} = commandParam
	 * {5} = surveyProjectId_Client
	 * {6} = surveyProjectId3
	 * {7} = clientOrgID
	 * {8} - month
	 */
	
	public File getDSFolder(File dataLoaderRoot) {	
		// contractorGroupDesc is lowercased when present; it may be null when the
		// pattern does not use {3}.
		String result = MessageFormat.format(datasourceFolderPattern, 
			dataLoaderRoot.getAbsolutePath(),		//0
			Integer.toString(year()),  				
			surveyProjectId1, 	
			contractorGroupDesc == null ? null : contractorGroupDesc.toLowerCase(), 		
			commandParam, 
			surveyProjectId_Client, 
			surveyProjectId3, 
			clientOrgID, 
			month());
		return new File(result);
	}

	public Datasource_Template(String id, String desc) {
		super(id,desc);
	}
		
	public static Datasource_Template createDefault() {
		Datasource_Template dst = new Datasource_Template("dsdefault", "Default");
		dst.siteFileId = "_D";
		return dst;
	}	
}
