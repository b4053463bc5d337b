/*
 * Wraps a sample roadway section identification system and forwards its name, description and
 * extended flag. create builds a fresh object of the sample's runtime class by reflection.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.RoadwaySectionIdentificationSystem;

class RoadwaySectionIdentificationSystemFactory implements ExtensionFrameworkComponent
{
	private RoadwaySectionIdentificationSystem rif;

	public RoadwaySectionIdentificationSystemFactory(RoadwaySectionIdentificationSystem rif)
	{
		this.rif = rif;
	}
	public RoadwaySectionIdentificationSystem create() throws Exception
	{
		// The concrete class needs a public no-argument constructor, and any reflection failure
		// surfaces as the thrown Exception. Each call yields a new object, never the stored
		// sample.
		return (RoadwaySectionIdentificationSystem) Class.forName(rif.getClass().getName()).newInstance();
	}
	@Override
	public String getExtensionName() {
		return rif.getExtensionName();
	}
	@Override
	public String getExtensionDescription() {
		return rif.getExtensionDescription();
	}
	@Override
	public boolean isExtended() {
		return rif.isExtended();
	}
}
