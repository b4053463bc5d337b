package com.wellalin.traffic.ps;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.WimnetServiceImpl;

/**
 * Lifecycle hooks that the Wimnet service calls on its persistence objects while it starts.
 */
public interface PsInitializable {

	/** tells the object that the service has started up. Called on all ps objects
	 * during Wimnet service initialization step.
	 * 
	 * @param service Wimnet service instance
	 * @throws Exception
	 */
	public void init(WimnetServiceImpl service)throws Exception;

	/** this is the final step in Wimnet service initialization. Called on the class instances and called just before Wimnet service initialization has completed
	 * @throws Exception
	 */
	public void start() throws Exception;

	/**
	 * 
	 * if this ps implements ApplicationCustomization its programOptionsSet(ApplicationCustomizationFactory) method will be called right after the service starts up
	 * 
	 * @throws Exception
	 */
	public void programOptionsSet(ApplicationCustomizationFactory factory) throws Exception;

}
