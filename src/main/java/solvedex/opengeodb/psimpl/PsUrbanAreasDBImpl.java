/*
 * Provides network-area access fixed to the region type ID "urbanarea", with all other behaviour
 * inherited.
 */
package solvedex.opengeodb.psimpl;

public class PsUrbanAreasDBImpl extends  PsNetworkAreasDBImpl {
	
	protected PsUrbanAreasDBImpl(PsOpenGeoDBFactory f) {
		super(f);
	}
	
	protected String getRegionTypeID() { return "urbanarea"; }
}
