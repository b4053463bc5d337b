/*
 * Collects files keyed by absolute path, so adding the same path again replaces the earlier entry;
 * an entry without a file throws.
 */
package solvedex.relayapi.sending;

import java.util.HashMap;

public class SupplyChainPackage {

	private final HashMap<String, SupplyChainFile> files = new HashMap<String, SupplyChainFile>();
	
	public void addFile(SupplyChainFile f) throws Exception {
		if (f.file==null) {
			throw new Exception("No file was set");
		}
		files.put(f.file.getAbsolutePath(), f);
	}

}
