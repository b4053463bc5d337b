package com.wellalin.traffic;

import com.wellalin.traffic.ps.PsFactory;

/**
 * This is a basic implementation of the {@link StationBusinessRules}.
 *
 */
class DefaultStationBusinessRules extends StationBusinessRules {
	
	/**
	 * This implementation does nothing, and acts as a placeholder.
	 */
	@Override
	public void initCustomRules(PsFactory ps) throws Exception {}

	/**
	 * No group is ever locked under the default rules.
	 */
	@Override
	public boolean isLocked(String groupName) {
		return false;
	}

	@Override
	public boolean isExtended() {
		return false;
	}
	
	@Override
	public final String getExtensionDescription() {
		return "Default Rules";
	}
}
