/*
 * Writes a CollectConfigFile back out as COLLECT.CFG in the given directory, replacing any
 * existing file: first the header, then each record's raw 1100 bytes in list order. Before
 * writing, each record buffer is changed in place, so the caller's CollectConfigFile holds the
 * changed bytes afterwards.
 */
package com.caldelin.wim.ecm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CollectConfigFileWriter {

	public static final String FILE_NAME = "COLLECT.CFG";

	public CollectConfigFileWriter() {
		super();
	}

	public void wrint(CollectConfigFile config, File directory)
			throws IOException {
		FileOutputStream writer = new FileOutputStream(new File(directory,
				 FILE_NAME));
		try {
			writer.write(config.getHeader());
			for (int idx = 0; idx < config.getRecords().size(); idx++) {
				byte[] data = config.getRecords().get(idx).data_1100;
				fixPhoneNumber(data);
				writer.write(data);
			}
		} finally {
			writer.flush();
			writer.close();
		}
	}

	/**
	 * Any '9' followed straight away by ',' anywhere in the record becomes two spaces, for example
	 * "9,123" becomes "  123".
	 */
	private void fixPhoneNumber(byte[] data) {
		for (int idx = 0; idx < data.length - 1; idx++) {
			if (data[idx] == '9') {
				if (data[idx + 1] == ',') {
					data[idx] = ' ';
					data[idx + 1] = ' ';
				}
			}
		}
	}

}
