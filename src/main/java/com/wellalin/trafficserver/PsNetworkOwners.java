/*
 * Derives an organization record from the road network registered to an org ID. The region comes
 * from the network's domain. The name comes from the station-layer region name, or else the local
 * government ID. An ID of 0, or no matching network, yields null.
 */
package com.wellalin.trafficserver;

import solvedex.domod.SolveDexOrganization;
import solvedex.opengeodb.OpenGeoNetworkDefinition;

/** this is a wrapper around a getOwner() method */
public class PsNetworkOwners {
	final private TrafficServer trafficServer;
	
	PsNetworkOwners(TrafficServer ts) {
		this.trafficServer=ts;
	}
	
	public SolveDexOrganization getOwner(long orgID) throws Exception {
		SolveDexOrganization result=null;
		if (orgID==0) return result;
		
		OpenGeoNetworkDefinition geo=trafficServer.getPsOpenGeo().getNetworkOperations().getRoadNetworkFromOrgID(orgID, null);
		if (geo!=null) {
			result=new SolveDexOrganization();
			result.setOrgID(orgID);
			result.setRegion(geo.ID.domain.toString());
			if (geo.regionNameInStationLayer!=null) {
				result.setName(geo.regionNameInStationLayer);
			} else {
				result.setName(geo.ID.getLocalGovID());
			}
		}
		return result;
	}
}
