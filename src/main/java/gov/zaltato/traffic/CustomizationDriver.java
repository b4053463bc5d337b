/*
 * Supplies this deployment's answers to the inherited driver: version 1, null for the custom
 * publication lists and for the station and road section identifiers, and MRWARegionalHierarchy as
 * the regional hierarchy.
 */
package gov.zaltato.traffic;

import com.caldelin.wim.unidata.UniDataByLaneProducer;
import com.wellalin.traffic.AUS_CustomizationDriver;

import java.util.List;

public class CustomizationDriver extends AUS_CustomizationDriver
{
	@Override
	public int getVersion()
	{
		return 1;
	}

	@Override
	public String[] getCustomPubsDownload()
	{
		return null;
	}

	@Override
	public String[] getCustomPubsUpload()
	{
		return null;
	}

	@Override
	public String getStationIdentification()
	{
		return null;
	}

	@Override
	public String getRoadSectionIdentification()
	{
		return null;
	}

	@Override
	public String getRegionalHierarchy()
	{
		return MRWARegionalHierarchy.class.getName();
	}

	@Override
	protected void addCustomDatasourceClasses(List<String> result)
	{
		// Appends a class name rather than an instance to the list the caller passes in.
		result.add(UniDataByLaneProducer.class.getName());
	}
}
