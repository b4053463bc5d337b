package solvedex.traffic.formats;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Which program produced a file and from which sources (the FV header record).
 */
public class SystemVersion {

	/** the name and version of the program that wrote the file */
	public String producerVersion;
	/** the names of the files or services the data came from, in the order added */
	public final List<String> sourceFilenames = new ArrayList<String>();

	/** Adds a source unless it is null or there already. */
	public void addSource(String name) {
		// A repeated name is dropped, so each source appears once, at its first position.
		if (name != null && !sourceFilenames.contains(name)) {
			sourceFilenames.add(name);
		}
	}

	/** Adds the file's name as a source. */
	public void addSourceFile(File file) {
		// Only the name counts, so same-named files in different folders are one source.
		addSource(file.getName());
	}
}
