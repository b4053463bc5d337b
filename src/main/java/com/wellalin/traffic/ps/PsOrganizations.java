/*
 * Declares lookups of organizations as CoBranding records by ID, edits of their properties and
 * their removal, along with the service start-up callbacks from PsInitializable.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.CoBranding;

public interface PsOrganizations extends PsInitializable {

	String[] getOrgIDs();

	CoBranding getOrganizationFromName(String orgid);
	
	CoBranding getOrganization(String orgid, boolean allowNull);
	
	void setOrganizationProperty(String orgName, String property, String value) throws Exception;

	boolean removeOrganization(String orgID) throws Exception;
}
