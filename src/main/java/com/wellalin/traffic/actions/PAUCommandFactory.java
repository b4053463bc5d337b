package com.wellalin.traffic.actions;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.common.NameDescriptionInterface;

import java.util.List;

/**
 * A factory of station commands, identified by name and description.
 */
public interface PAUCommandFactory extends NameDescriptionInterface {

	/**
	 * One-time initialization of the implementing class.
	 * 
	 * @param config
	 *            : the configuration
	 * @param lic
	 *            : the server license
	 */
	void init(Configuration config, TrafficServerLicense lic)
			throws Exception;

	/**
	 * the class names provided by this factory
	 * 
	 * @return
	 */
	List<String> getClassnames();

}
