/*
 * Lists the command classes contributed under the id wvdoh. getClassnames builds a new list on
 * each call holding the fully qualified names of WVDesignDesignationExport,
 * FixStationsWthFromAndToDirEqual and CorrectWVPrnHeader, and init has an empty body.
 */
package gov.miteza.traffic.pau;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.actions.PAUCommandFactory;

import gov.miteza.traffic.CorrectWVPrnHeader;

import java.util.ArrayList;
import java.util.List;

public class WVPAUCommandFactory implements PAUCommandFactory
{


	@Override
	public String getId() 
	{
		return "wvdoh";
	}
	
	@Override
	public String getDescription()
	{
		return "West Virginia Department of Highways";
	}   
	
	@Override
	public void init(Configuration conf, TrafficServerLicense license) throws Exception
	{
		
	}
	
	@Override
	public List<String> getClassnames()
	{
		ArrayList<String> result = new ArrayList<String>();
		result.add(WVDesignDesignationExport.class.getName());
		result.add(FixStationsWthFromAndToDirEqual.class.getName());
		result.add(CorrectWVPrnHeader.class.getName());
		return result;
	}
	
}
