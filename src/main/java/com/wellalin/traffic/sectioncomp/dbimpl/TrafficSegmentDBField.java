package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.sectioncomp.VCW;

import java.sql.Types;

/** Specialization of a field for the traffic segments (as opposed to process fields).
 */
public abstract class TrafficSegmentDBField extends SegmentDBField {
	public final VCW vcw;
	
	/** Keys associated with this field for lookups in published annual records; never null.
	 */
	protected final String[] pubsKeys;
	
	/**
	 * doubleOrInt true stores the column as FLOAT, false as INTEGER. A null key array becomes
	 * empty so lookups can iterate without a null check.
	 */
	public TrafficSegmentDBField(String name, VCW vcw, boolean doubleOrInt, String desc, String[] _pubsKeys) {
		super(name);
		this.vcw = vcw;
		this.dbSQLType = doubleOrInt ? Types.FLOAT : Types.INTEGER;
		this.description = desc;
		this.pubsKeys = _pubsKeys != null ? _pubsKeys : new String[0];
	}
	/**Since it is possible that some of the traffic data field should not be translated from the PublishedAnnualRecord then
	 * the operation for doing it is left to each field.
	 * */
	public abstract double fromAnnualPubs(PublishedAnnualRecord annual) throws Exception;
}
