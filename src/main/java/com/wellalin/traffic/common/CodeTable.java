/*
 * Describes a named code table: its values, the area it applies to, whether the system defines it,
 * and its get2FieldNames and getGCID values.
 */
package com.wellalin.traffic.common;

import java.util.List;

public interface CodeTable extends NameDescriptionInterface{
	
	public static enum CodeTableApplication{
		pubband,
		station,
		stationcomment,
		other
	}
	
	boolean isSystemDefined();
	String[] get2FieldNames();
	long getGCID();
	CodeTableApplication getTableApplication();
	List<NameDescriptionInterface> getValues();
}
