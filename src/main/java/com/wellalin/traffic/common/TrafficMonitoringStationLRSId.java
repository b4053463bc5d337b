/*
 * Abstract serializable base for a station that stores LRS ids and DFO values by index; subclasses
 * supply the storage and the lookups.
 */
package com.wellalin.traffic.common;

import java.io.Serializable;

/**
 * Station that may be associated with LRS records.
 */
public abstract class TrafficMonitoringStationLRSId implements Serializable
{
  final static private long serialVersionUID = 1L;

  abstract public String getLRSId(boolean withDirection);

  abstract public String getLRSId(int index);

  abstract public double getLRSDFO(int index);

  abstract public void setLRS(int index, String lrsId, double dfo);


}
