/*
 * Gets the station ID and timestamp of a file from its name alone, using fixed positions for the
 * date and time and space-separated info fields for the station. The 'M' switch read in configSet
 * chooses which info fields make up the station ID. Each lookup parses the name again through
 * newFilename, and file listing and counting start from the root folder.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.StationIdCannotBeFoundException;
import com.ixnovia.io.StringTool;

public class MulticomFilenameIdentifier extends SiteFromFileIdentifier {
	/**
	 * Raw value of switch 'M', or null when it is absent; it must be set by configSet before the
	 * lookups read it.
	 */
	private String indexOfStationIDField;

	public static class MulticomFilename{
		public TimeUtils.DateTimeElements dateTime = new TimeUtils.DateTimeElements();
		public String stationInfo;
		public String ext;// extension
		
		
		/**
		 * Tags info field 0 as Description, field 1 as StationID and field 2 as Direction, and
		 * leaves field 3 untagged.
		 */
		public MulticomFilename(){
			setStationIDField(1);
			multiComIndex.index[0]=MultiComFieldType.Description;
			multiComIndex.index[2]=MultiComFieldType.Direction;
		}

		public void setStationIDField(int fieldID){
			multiComIndex.index[fieldID]=MultiComFieldType.StationID;
		};

		public long getTime(){
			return dateTime.getTimeInMillis();
		}

		public String getStationID(){
			try{
				// The exception path, for example a null stationInfo, returns null instead of an
				// empty string.
				return multiComIndex.get(MultiComFieldType.StationID, stationInfo);
			}
			catch(Exception ex){
				return null;
			}
		}
		
		public enum MultiComFieldType{Description,Direction,StationID}
		public class MultiComInfoFieldIndex{
			public MultiComFieldType[] index = new MultiComFieldType[4];
			
			/**
			 * Appends, in field order and with no separator, every space-separated field whose tag
			 * equals ft. With tags {Description, StationID, Direction} and "North 1234 E",
			 * StationID gives "1234"; if fields 1 and 2 are both StationID it gives "1234E".
			 * Fields past the fourth are ignored, and no match gives "".
			 */
			public String get(MultiComFieldType ft, String values){
				String[] values4 = StringTool.split(values , ' ');
				StringBuilder result = new StringBuilder();
				for(int i=0;i<index.length;i++){
					if( i<values4.length && values4[i]!=null && index[i]==ft ){
						result.append(values4[i]);
					}
				}
				return result.toString();
			}
		}
			
		private MultiComInfoFieldIndex multiComIndex = new MultiComInfoFieldIndex();
		
		
		/**
		 * This constructor does not run the default one, so no field is tagged until
		 * setStationIDField is called. Month is stored zero-based ("03" becomes 2), the info text
		 * runs from index 21 to the last dot, trimmed, and a name too short for these positions
		 * throws.
		 */
		public MulticomFilename(String fileName)throws Exception{
			
			//yyyy.mm.dd hh.nn.ss info.ext
			dateTime.year = Integer.parseInt(fileName.substring(0, 4));
			dateTime.month = Integer.parseInt(fileName.substring(5, 7))-1;
			dateTime.day = Integer.parseInt(fileName.substring(8, 10));
			dateTime.hour = Integer.parseInt(fileName.substring(11, 13));
			dateTime.minute = Integer.parseInt(fileName.substring(14, 16));
			dateTime.second = Integer.parseInt(fileName.substring(17, 19));
			dateTime.reCompute();
			int posDot = fileName.lastIndexOf('.');
			ext = fileName.substring(posDot + 1);
			stationInfo = fileName.substring(21, posDot).trim();
			
		}
	
	}
	
	public static MulticomFilename newFilename(String fileName, String multiComStationFieldOption)throws Exception{
		MulticomFilename result = new MulticomFilename(fileName);
		
		// Every digit of the option, for example "12", tags that field as StationID; without an
		// option, field 1 is the station ID. A digit above 3 throws.
		if(multiComStationFieldOption != null) for (int i = 0; i < multiComStationFieldOption.length(); i++)
			result.setStationIDField( Integer.parseInt(multiComStationFieldOption.substring(i, i + 1)));
		else
			result.setStationIDField(1);
		
		return result;
		}


	@Override
	protected void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad){
		super.getFiles(super.getRootFolder(),receiver,false,returnNotReadyToLoad);
	}
	
	
	@Override
	protected void countFiles(long[] result) {
		super.countFiles(super.getRootFolder(), result);
	}
	
	@Override
	public String getStationIdFromFile(FileInfo readyFile)throws StationIdCannotBeFoundException  {
		try
		{
			MulticomFilename result = newFilename(readyFile.getName(), indexOfStationIDField); 
			return result.getStationID();
		}
		catch(Exception ex)
		{
			throwStationIdCannotBeFound(readyFile, ex);
			return null;
		}
	}

	@Override
	public long getDateFromFile(FileInfo readyFile) throws Exception {
		// Unlike getStationIdFromFile, parse errors here go to the caller unchanged.
		MulticomFilename result = newFilename(readyFile.getName(), indexOfStationIDField); 
		return result.getTime();
	}
	
	@Override
	protected void configSet(DecoderConfigurationData data) throws Exception {
		// The null default makes newFilename use field 1 as the station ID.
		indexOfStationIDField = data.getEnumeratedSwitch('M', null);
	}
	
}
