/*
 * A GRIDData that can resolve locations by ID through a GetLocation source and copy keys from
 * another index.
 */
package solvedex.domod;

public final class GRIDDataIndex extends GRIDData
{
	private final GetLocation earth;
	@Override
	public Object getOwnershipType() {
		// The owner key's relationship type takes precedence when set; otherwise the plain
		// ownershipType field is used.
		return owner.RELATIONSHIPTYPE != null ? owner.RELATIONSHIPTYPE : ownershipType;
	}
		
	public GRIDDataIndex(GetLocation earth, GeoLocationType type, String shortName)
	{
		super(type, shortName);
		this.earth = earth;
	}
	
	public void addAll(GRIDDataIndex otherGRID, String keys[]) throws Exception
	{
		// Throws at the first missing key; keys copied before it stay added.
		for (String keyid : keys) {
			GRIDDataIndexKey key = otherGRID.getKeyFromId(keyid);
			if (key == null) {
				throw new Exception("Not found " + keyid);
			}
			this.add(key.KEY, key.LOCATION);
		}
	}
	public GRIDDataIndexKey add(String keyID, long geolocid) throws Exception
	{
		GeoLocation loc = earth.getLocation(geolocid);
		return add(keyID, loc);
	}
}
