package solvedex.domod;

/**
 * File types served for a project, with their MIME types.
 */
public enum SolveDexProjectFileTypeEnum
{
	csv("text/csv"),
	js("application/javascript"),
	json("application/json"),
	svg("image/svg+xml");

	public final String mime;

	private SolveDexProjectFileTypeEnum(String mime)
	{
		this.mime = mime;
	}

	/**
	 * @return the MIME type for a download, naming UTF-8 as the character set of the text
	 */
	public String getDownloadMime()
	{
		// E.g. "text/csv; charset=UTF-8"; svg gets the character set too.
		return mime + "; charset=UTF-8";
	}
}
