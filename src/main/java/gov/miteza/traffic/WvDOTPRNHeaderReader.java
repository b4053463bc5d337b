package gov.miteza.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.RouteIdType;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.ixnovia.io.StringTool;

import org.selvovan.CountyDistrictRegionalHierarchy;

/*
 * Has special handling for station IDs, direction and county names.
 * 
 */
public class WvDOTPRNHeaderReader extends PeekHeaderReader {

	@Override
	public int[] getChannelIds(TDPDailyDataFileHeader header, int headerChannelId, TrafficMonitoringStation station) throws Exception {
		// Direction codes 0 and 9 stand for the combined E/W and N/S cases, as in
		// addExtraMetaDataFields. Stations with one or two positions return their channels
		// directly, while larger stations fall through to the direction lookup.
		int tmgDir = header.getTMGDirectionTo(0);
		if ((tmgDir==0)||(tmgDir==9)) {
			if (station.size()==1)
				return new int[]{station.getPosition(0).getChannel()};           			
			else
			if (station.size()==2)
				return new int[]{station.getPosition(0).getChannel(), station.getPosition(1).getChannel()};
		}
		// find the first channel id appropriate for the direction
		LoggingPositionList lpsInDir = station.getLoggingPositions().getDirection(tmgDir, true);
		// A direction with no logging positions is reported through throwException. Otherwise only
		// the first matching position's channel is returned, even if several share that direction.
		if (lpsInDir.size()==0)
			super.throwException(header,"A direction found in file is not in the station record",tmgDir);				
		return new int[]{lpsInDir.getPosition(0).getChannel()};
	}	
	
	
	
	public StationIdConverter getStationIdConverter(TDPDailyDataFileHeader header)
	{
		// The 'V' switch selects the converter format, defaulting to "A_2009". A name that is not
		// an enum constant makes valueOf throw IllegalArgumentException.
		String versionName = super.getDecoderConfig().getEnumeratedSwitch('V',"A_2009");
		StationIdConverter.StationIdConverterFormatVersion version = StationIdConverter.StationIdConverterFormatVersion.valueOf(versionName);
		return StationIdConverter.parse(version, header.stationID);
	}


	@Override
	public String getStationId(TDPDailyDataFileHeader header) throws Exception 
	{
		// regionIndex stays 0 whenever the county cannot be resolved. Any exception from
		// trimCounty or getRegionIndex is swallowed, including one caused by a null lookup result.
		int regionIndex = 0;
		try
		{
			CountyDistrictRegionalHierarchy.RegionalHierarchyCounty county = trimCounty(header);
			regionIndex = county.getRegionIndex();
		}
		catch (Exception ex) {
			
		}
		StationIdConverter idNum = getStationIdConverter(header);

		return idNum.getStationId(regionIndex);
	}


	
	
	
	
	@Override
	public boolean decodeLine2(String line2, TDPDailyDataFileHeader result) {
		if (line2.startsWith("0000 ")) {
			return false;
	    }

		// All tokens except the last two are copied into ThingsLine2, and the second-to-last
		// becomes the directions field. For "a b c d", ThingsLine2 gets a and b, and "c" goes to
		// setDirections. A null token stops the copy and steps i back one, so the token before it
		// is used instead.
		String[] parts = StringTool.split(line2, ' ');
		int i = 0;
		for (;i<parts.length-2;i++) {
			if (parts[i]==null) {
				i--;
				break;
			}
			
			result.ThingsLine2[i] = parts[i];
		}		
		result.setDirections(parts[i]);
	
		return true;

	}

	@Override
	protected String[] extraHeaderFieldHeaders() {
		// These four headers name the columns written in order by addExtraMetaDataFields.
		return new String[]{"Dir","Series","System","F Grp"};
	}

	@Override
	protected void addExtraMetaDataFields(MetaDataFieldList result, TDPDailyDataFileHeader header, int pos) {
		// pos moves one column per field, while originalPos keeps the Dir column so the recount
		// issue can be attached there.
		int originalPos = pos;
				
	    int dirTo = header.getTMGDirectionTo(0);	    	    
	    if (dirTo==0)
	        result.setField(pos,"E/W");
	    else
	        if (dirTo==9)
	            result.setField(pos,"N/S");
	        else
	            result.setField(pos,Compass.toString(dirTo));
	    ++pos;	            
	        
	    try 
	    {		    
	      StationIdConverter idNum = getStationIdConverter(header); 
		  int siteCode = idNum.getSiteCode(); 
		  // A zero site code is flagged on fixed field 1, not on the current column.
		  if (siteCode==0)
		      result.addFieldIssue(1, 3,true);
		  
		  int seriesId = idNum.getSeriesId();
		  // An unknown series id writes "X" with issue 5.
		  SurveySeries series = SurveySeries.fromId(seriesId);
		  if (series!=null)
		      result.setField(pos, series.getShortDesc());
		  else
		  {
                result.setField(pos, "X");
                result.addFieldIssue(pos, 5, false);
              
		  }
		  ++pos;
	
	
		  RouteIdType system = computeRoadSystem(header.description);
		  // A null road system means computeRoadSystem hit an exception; that case writes "X" with
		  // issue 6.
		  if (system!=null)
		  {
                result.setField(pos, system.getId());
		  }
		  else
		  {
              result.setField(pos, "X");
	          result.addFieldIssue(pos, 6, false);
             
		  }
          ++pos;

	     int groupId = idNum.getGroupId();
	     result.setField(pos,  groupId);
	     if (groupId== 0)
	             result.addFieldIssue(pos,4,true);
         ++pos;

         // Is this a special re-count?
         if ((header.city!=null)&&(header.city.toUpperCase().contains("RECOUNT")))
             result.addFieldIssue(originalPos, 7, true);
	    }
	    catch (Exception ex) 
	    {
	        // Any exception in the block puts the exception object into the column reached so far,
	        // and the columns after it stay unset.
	        result.setField(pos,ex);
	        result.addFieldIssue(pos,5,false);
	    }            
	}


	@Override
	public double[] getLatLng(TDPDailyDataFileHeader header) 
	{
		// A token such as "38.35-81.63" gives {38.35, -81.63}, with the second value negated. A
		// token without "-" gives null.
		String[] latLongBit = header.ThingsLine2[0].split("-");
		if (latLongBit.length>1)		
			return new double[]{Double.parseDouble(latLongBit[0]), -Double.parseDouble(latLongBit[1])};
		else
			return null;
	}


	@Override
	public String getPrimaryRegion(TDPDailyDataFileHeader header) 
	{
		// If the county lookup fails, the raw header county text is returned unchanged.
		try {
		CountyDistrictRegionalHierarchy.RegionalHierarchyCounty county = trimCounty(header);
		return county.getName();
		} 
		catch (Exception ex) {
			return header.county;
		}
	}
	
	/*
	 * Strips a leading quote and a trailing "county", "." or " co" from the county name before the lookup.
	 */
	private CountyDistrictRegionalHierarchy.RegionalHierarchyCounty trimCounty(TDPDailyDataFileHeader header) throws Exception
	{
        // Lowercasing first lets the suffix checks and the lookup match any capitalisation. For
        // example, "'Kanawha Co." becomes "kanawha co." and then "kanawha co", and ends as
        // "kanawha".
        String county = header.county.toLowerCase();
        if (county.startsWith("'"))
            county = county.substring(1); 

        int countyWordPos = county.indexOf("county");
        // The cut drops the character before "county" as well, so "kanawha county" becomes
        // "kanawha". When "county" starts the name, countyWordPos is 0 and substring(0,-1) throws.
        if (countyWordPos>-1)
            county = county.substring(0, countyWordPos-1); 

        if (county.endsWith("."))
            county = county.substring(0,county.lastIndexOf("."));                 

        if (county.endsWith(" co"))
            county = county.substring(0,county.length()-3);

		CountyDistrictRegionalHierarchy.RegionalHierarchyCounty rhc = MITEZARegionalHierarchy.instance.getCountyFromName(county);
		return rhc;
	}

	private boolean isInterstateSystem(String desc)
	{
		// The length check guarantees charAt(1) exists for the "I" followed by a digit case, such
		// as "I64". The caller has already uppercased the text.
		if (desc.length()<2)
			return false;
			  
		if (desc.startsWith("I-"))
		      return true;
	
		if (desc.startsWith("I "))
		    return true;

		if (desc.startsWith("1-"))
            return true;
			    
			  
		if ((desc.charAt(0)=='I')&&(Character.isDigit(desc.charAt(1))))
		    return true;
		 
		 return false; 
	}

	private RouteIdType computeRoadSystem(String desc)
	{
		// Null or one-character descriptions default to road. Prefixes are tested in order and the
		// first match wins, so "'wv 2" becomes "WV 2" and returns state_highway. Null is returned
		// only from the catch.
		if (desc==null)
		    return RouteIdType.road;	    		    

		if (desc.length()<2)
		    return RouteIdType.road;
		
		try
		{		 
		    desc = desc.toUpperCase();
	        if (desc.charAt(0)=='\'')
	            desc = desc.substring(1);
	     
		    if (isInterstateSystem(desc))			    
		        return RouteIdType.interstate;
		    
		    if (desc.startsWith("WV "))		 
		        return RouteIdType.state_highway;
		     
		    if (desc.startsWith("WV."))		 
                return RouteIdType.state_highway;
		                    
		    if (desc.startsWith("US "))
		        return RouteIdType.us_highway;

		    if (desc.startsWith("US-"))
                return RouteIdType.us_highway;
		     
		    if (desc.startsWith("CO."))
		        return RouteIdType.county_road;
		     
		    if (desc.startsWith("CO "))
		        return RouteIdType.county_road;
		     
		    return RouteIdType.road;
		}
		catch (Exception ex)
		{
		    return null;	  
		}
	}
	 	  	

}
