package solvedex.gcfuri.protocol;

import solvedex.traffic.formats.GeoType;

/**
 * index[/parenttype[/parentid[/childtype]]]: lists the objects of a type, or the objects of the
 * child type that belong to one parent object.
 */
public class GCFIndexUri extends GCFUri {

	public static final String PATH = "index";

	/**
	 * The parent type as written in the path; it may name a type outside GeoType (e.g. network).
	 */
	public final String parentTypeID;

	/**
	 * The child type as written in the path, null when absent.
	 */
	public final String childTypeID;

	public GCFIndexUri(String parentTypeID, String parentID, String childTypeID) {
		// A parent type outside GeoType leaves object_type null; the text is kept in parentTypeID
		// for the path.
		super(toGeoType(parentTypeID), parentID);
		this.parentTypeID = parentTypeID;
		this.childTypeID = childTypeID;
	}

	/**
	 * @return the child type when one is given, otherwise the parent type
	 */
	@Override
	public GeoType getEffectiveGEO() {
		// An unknown child type gives null.
		return childTypeID != null ? toGeoType(childTypeID) : object_type;
	}

	@Override
	public String toURIPathString() {
		// Stops at the first null, so without a parent ID the child type is not written; a full
		// path reads e.g. "index/region/VIC/segment".
		return toPath(PATH, parentTypeID, object_id, childTypeID);
	}

	private static GeoType toGeoType(String typeID) {
		if (typeID == null) {
			return null;
		}
		for (GeoType g : GeoType.values()) {
			if (g.name().equals(typeID)) {
				return g;
			}
		}
		return null;
	}
}
