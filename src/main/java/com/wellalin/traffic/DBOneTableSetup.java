/*
 * A DBSetup whose setup, create, move and reset operations do nothing, and which reports that
 * moving is not supported.
 */
package com.wellalin.traffic;

public class DBOneTableSetup implements DBSetup {

	@Override
	public void moveVBV(final int locid, final String directory) throws Exception {
	}

	@Override
	public void newVBV(final int locid) throws Exception {
	}

	@Override
	public void resetVBV(final int locid, final boolean createNew, final boolean makeBackup) throws Exception {
	}

	@Override
	public void setup(final WimnetServiceImpl value, final String jdbcAlias,
			final String templateFolder, final String templateScript) {
	}

	@Override
	public boolean supportsMove() {
		// False tells callers not to rely on moveVBV, which does nothing here.
		return false;
	}
}
