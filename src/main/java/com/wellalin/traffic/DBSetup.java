package com.wellalin.traffic;

/**
 * Creates, resets and relocates the storage of each vehicle-by-vehicle location.
 */
public interface DBSetup {

	public void setup(final WimnetServiceImpl service,  final String jdbcAlias, final String templateFolder, final String templateScript);

	public void newVBV(final int locid) throws Exception ;

	public void resetVBV(final int locid, final boolean createNew, final boolean makeBackup) throws Exception ;

	/** Typical implementation will require making a copy of database "file" and storing new directory in DB registry */ 
	public void moveVBV(final int locid, final String directory) throws Exception; 

	/**
	 * Callers should check this before calling moveVBV, since implementations that return false do
	 * nothing on a move.
	 */
	public boolean supportsMove();
}
