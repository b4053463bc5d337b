package solvedex.traffic.formats;

import sytator.domod.IdDescInterface;

/**
 * A value with a text ID, as written in a file or a URI, and a description for people.
 */
public interface IdDesc extends IdDescInterface {

	/**
	 * This type extends IdDescInterface, so its values serve wherever that interface is expected.
	 */
	@Override
	String getId();

	@Override
	String getDescription();
}
