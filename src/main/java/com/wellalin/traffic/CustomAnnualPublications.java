/*
 * Base for an extension that keeps a list of published property definitions, which subclasses
 * store, add to and remove by file name. The extension name is fixed by a final method.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.publish.PublishedPropertyDefinition;

import java.util.List;

public abstract class CustomAnnualPublications
implements ExtensionFrameworkComponent
{
	public abstract List<PublishedPropertyDefinition> getPublishedProperties() ;

	public abstract void register (PublishedPropertyDefinition newDef);

	public abstract void remove (String filename);

	@Override
	public final String getExtensionName()
	{
		return "Custom annual publications";
	}
	
	@Override
	public String getExtensionDescription()
	{
		return "No extension";
	}
	
	@Override
	public boolean isExtended()
	{
		return true;
	}
	
}
