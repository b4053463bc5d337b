package gov.obdeza.traffic.trafficorder;

/*
 *        0= Unidirectional
 *        1= Bi-directional
 *        2= Dual Direction
 *        3= Differential
 *        4= Added
 */

public enum TrafficorderChannelFlow
{
	/**
	 * Ordinals follow the codes 0 to 4 listed above, so order must not change.
	 */
	UNIDIRECTIONAL,
	BIDIRECTIONAL, 
	DUAL, 
	DIFFERENTIAL, 
	ADDED;
}
