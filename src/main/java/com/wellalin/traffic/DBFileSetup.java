/*
 * Manages per-location database files by copying a template file. setup records the service and
 * the template path. newVBV copies the template into the configured VBV directory and registers
 * it, and moveVBV copies a registered file to another directory and updates the registry. resetVBV
 * can back up a location's file and replace it with a fresh template copy. Before a move or reset,
 * any data source registered under the location id as alias is removed, and the three file
 * operations are synchronized on the instance.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class DBFileSetup implements DBSetup {

	private String dbtemplate;
	private WimnetServiceImpl service;

	@Override
	public void setup(final WimnetServiceImpl value, final String jdbcAlias,
			final String templateFolder, final String templateScript) {
		this.service = value;
		// The folder and script name are joined without a separator, so templateFolder must
		// already end with one.
		this.dbtemplate = templateFolder + templateScript;
	}

	private void printException(final SQLException ex) {
		if (ex == null) {
			return;
		}
		printException(ex.getNextException());
	}

	private void printWarning(final SQLWarning warning) {
		if (warning == null) {
			return;
		}
		printWarning(warning.getNextWarning());
	}

	private void renameFile(final String from, final String to) throws Exception {
		final File f = new File(from);
		final File t = new File(to);
		f.renameTo(t);
	}

	/**
	 * Creates any missing parent directories of the target, then copies in 4 KB chunks,
	 * overwriting an existing target file.
	 */
	private void copyFile(final String from, final File fTo) throws Exception {
		final FileInputStream fis = new FileInputStream(from);
		fTo.getParentFile().mkdirs();
		final FileOutputStream fos = new FileOutputStream(fTo);
		final byte[] buff = new byte[4 * 1024];
		for (; fis.available() > 0;) {
			final int len = fis.read(buff);
			fos.write(buff, 0, len);
			fos.flush();
		}
		fis.close();
		fos.close();
		// Copied files are made readable and writable by their owner and group (which the database
		// server that opens them may share), not by other users. Failure to do so is ignored.
		makeReadWrite(fTo);
	}

	@Override
	public synchronized void newVBV(final int locid) throws Exception {
		//create a new database from the template
		final File newfile = new File(service.getConfiguration().getVBVDBDir(),
				locid + ".GDB");
		// The new file is named after the location id, for example 42.GDB, and is registered with
		// a description that holds the creation time from the application clock.
		copyFile(dbtemplate, newfile);
		service.getPs()
				.getPsDBRegistry()
				.newVBV(service.getConfiguration().getVBVDBDir(),
						locid,
						"Created on "
								+ TimeUtils.formatDateTime(service
										.getApplication().getClock().getTime()));
	}

	@Override
	public synchronized void moveVBV(final int locid, final String directory) throws Exception {
		final DBRegistry dbreg = service.getPs().getPsDBRegistry().getDB(locid);
		if (dbreg == null) {
			throw new Exception("Database not registered");
		}

		final File oldfile = dbreg.getIBFile();
		final File newfile = new File(directory, locid + ".GDB");
		// The alias is the location id as text, the same alias that resetVBV drops.
		final String alias = "" + locid;
		final JdbcManager jdbc = DataSourceManager.getJdbc(alias);
		if (jdbc != null) {
			DataSourceManager.removeJdbc(alias);
		}
		// The file is copied rather than moved, so the original stays in the old directory.
		copyFile(oldfile.getAbsolutePath(), newfile);
		WimnetWebHelper.getWimnetService().getPs().getPsDBRegistry()
				.updateVBV(locid, directory);

	}

	//Assumed Unix
	private void makeReadWrite(final File f) {
		try {
			Runtime.getRuntime().exec(new String[] { "chmod", "660", f.getAbsolutePath() });
		} catch (final Exception e) {
		}
	}

	@Override
	public boolean supportsMove() {
		return true;
	}

	@Override
	public synchronized void resetVBV(final int locid, final boolean createNew, final boolean makeBackup) throws Exception {
		final String alias = Integer.toString(locid);
		final JdbcManager jdbc = DataSourceManager.getJdbc(alias);
		if (jdbc != null) {
			DataSourceManager.removeJdbc(alias);
		}

		final DBRegistry dbreg = service.getPs().getPsDBRegistry().getDB(locid);
		if (dbreg == null) {
			throw new Exception("Database not registered");
		}
		final File oldfile = dbreg.getIBFile();
		if (makeBackup) {
			// The backup name appends '~' to the current path, so 42.GDB becomes 42.GDB~.
			renameFile(oldfile.getAbsolutePath(), oldfile.getAbsolutePath() + "~");
		}
		// The template is copied to the old path. Without a backup this overwrites the existing
		// file; with both flags false, only the data source is dropped.
		if (createNew) {
			copyFile(dbtemplate, oldfile);
		}
	}
}
