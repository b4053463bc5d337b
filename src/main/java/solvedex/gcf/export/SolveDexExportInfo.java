package solvedex.gcf.export;

/**
 * Describes an export format: who defined it, the writer version and the file extension it
 * produces.
 */
public class SolveDexExportInfo {
	/**
	 * Plain public fields with no checks; any of them may be null.
	 */
	public String manufacturer;
	public String description;
	public String version;
	/**
	 * File extension without the dot, e.g. "txt".
	 */
	public String ext;
}
