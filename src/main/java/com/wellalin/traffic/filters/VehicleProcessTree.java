package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.Properties;

/**
 * A standard interface to a generic chain of traffic file producers,
 * traffic file decoders and so on. This class holds the root
 * TrafficFileDecoder as well as the site information.
 * The chain can be dynamically assembled using the addFilter() methods.
 *
 * Once completed a chain can be processed by calling process(), or
 * more specifically by calling produce() on its root item.
 *
 * After processing it may optionally be closed.
 *
 **/

public class VehicleProcessTree {

	private Properties props;
	private TrafficFileDecoder root;
	private TrafficMonitoringStation site;

	/**
	 * 
	 * Constructs a vehicle process tree from the specified 
	 * producer and Traffic Monitoring Station.
	 *
	 */

	public VehicleProcessTree(TrafficFileDecoder root,TrafficMonitoringStation site, Properties props) {
		this.root = root;
		this.site = site;
		this.props = props;
	} 

	/**
	 * 
	 * Returns the first producer in the tree.
	 * 
	 */
        public TrafficFileDecoder getProducer() {
		return root;
	}

	/**
	 *
	 * Adds a property (name, value) to the processing property set
	 * available to all nodes.
	 *
	 */

	public void addProperty(String name, String value) {
		// Writes into the caller's Properties object, so the change is visible to it as well.
		props.put(name,value);
	} 
	
	public VehicleConsumer getConsumer() {
		return getConsumer(root);
	}
		
	/**
	 * Depth first: the node itself, then each child, then that child's subtree; returns the first
	 * consumer found or null.
	 */
	private VehicleConsumer getConsumer(VehicleFilter vf) {
		if (vf instanceof VehicleConsumer)
			return (VehicleConsumer)vf;
		for (int i = 0; i < vf.countChildren(); i++) {
			VehicleFilter x = vf.getFilter(i);
			if (x instanceof VehicleConsumer)
				return (VehicleConsumer)x;
			x = getConsumer(x);
			if (x instanceof VehicleConsumer)
				return (VehicleConsumer)x;
		}
		return null;
	}	

	/* 
	 *
 	 * Adds a filter to the tree by inserting it at the root.
 	 */

	public VehicleFilter addFilter(VehicleFilter filter) {
		return root.insert(filter);
	}

	/**
	 *
 	 * Adds a filter, given by its class name, to the tree
 	 * by inserting it at the root.
         *
	 */


	public VehicleFilter addFilter(String classname) throws Exception {
		return root.insert(classname);
	}

	/**
	 *
 	 * Returns the filter of the specified class.
 	 * Only the first branch (child 0 at each level) is searched,
 	 * and the first occurrence is returned, or null if none.
 	 */

	public VehicleFilter getFilter(String classname) {
		VehicleFilter result = root;
		// Matches the fully qualified class name exactly; subclasses do not match.
		while (! result.getClass().getName().equals(classname)) {
			result = result.getFilter(0);
			if (result == null) {
				return null;
			}
		}
		return result;
	}

	/**
	 *
 	 * Produces the vehicle data from the root of the tree.
 	 * At the end of the process cycle, the tree is closed.
 	 * For cases where it is necessary to keep the tree open
 	 * after processing completes, the process ( false )
 	 * variant may be called.
 	 */

	public TrafficFileDecoder.ProducedDataResult process()  throws Exception {
		return process(true);
	}
	
	/**
	 *
	 * Produces the vehicle data from the root of the tree.
	 * At the end of the process cycle, if closeOnCompletion
	 * is true, the tree is closed.
	 * If it is false, then the tree is not closed and it is up to
         * caller to close the tree.
	 */

	public TrafficFileDecoder.ProducedDataResult process(boolean closeOnCompletion)  throws Exception {
		// Init runs on every call, before producing.
		root.init(site,props);
		int result = 0;
		if (closeOnCompletion) {
			try {
				return root.produce();
			}
			finally {
				// Closing in finally makes the tree close even when produce throws.
				root.close();
			}
		} else {
			return root.produce();
                }
	}

	/**
	 *
	 * Closes the tree by closing its root.
	 *
	 */

	public void close() {
		root.close();
	}

	/**
	 *
	 * This is for debugging
	 *
	 **/

	public void print() {
		root.print();
	}
}
