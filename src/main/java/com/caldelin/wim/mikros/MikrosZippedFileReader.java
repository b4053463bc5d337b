/*
 * Extracts each entry of an archive into a temp directory, loads every extracted file as XTX data,
 * forwards it and then deletes the file.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.WimnetWebHelper;

import java.io.File;
import java.util.List;

public class MikrosZippedFileReader extends MikrosXTXFileReader {

	
	final UnzipEncrypted unzip;
	
	public MikrosZippedFileReader() {
		// Takes the temp directory from the running service's configuration.
		this(WimnetWebHelper.getWimnetService().getConfiguration().getTempDir());
	}
	
	/**
	 * @param tempDir Storage for temp. files decompressed from incoming files
	 */
	public MikrosZippedFileReader(String tempDir) {
		super();
		super.getInfo().key = "mikros_xtx_zip";
		super.getInfo().description = "Mikros XTX Zipped";
		unzip = new UnzipEncrypted(tempDir);
		// Sets a default password, which setPassword can replace before doProduce.
		setPassword("xtx");
	}
	
	public void setPassword(String value) {
		unzip.password = value;
	}
	
	@Override
	public void doProduce(String address) throws Exception {
		List<File> unzippedFiles = unzip.execute(address);
		for (File f : unzippedFiles) {
			MikrosXTXData data = doLoad(f, 20);
			forward(data);
			f.delete();
		}
	}
}
