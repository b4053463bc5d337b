package solvedex.traffic.formats;

import java.io.File;

/**
 * Traffic data together with the name of the file it is or will be stored in.
 */
public class RawTrafficDataPlusFilename {

	public final RawTrafficData data;
	public final RawTrafficDataFilename fileName;

	/** Empty data with an empty name. */
	public RawTrafficDataPlusFilename() {
		this(new RawTrafficData(), new RawTrafficDataFilename());
	}

	public RawTrafficDataPlusFilename(RawTrafficData data, RawTrafficDataFilename fileName) {
		this.data = data;
		this.fileName = fileName;
	}

	/** The name is read from the file's name. */
	public RawTrafficDataPlusFilename(RawTrafficData data, File file) {
		// Only the file's own name is read, not its directory. A name not laid out as a traffic
		// data file throws IllegalArgumentException.
		this(data, new RawTrafficDataFilename(file.getName()));
	}

	public RawTrafficDataHeader header() {
		return data.header;
	}

	@Override
	public String toString() {
		return fileName.toString();
	}
}
