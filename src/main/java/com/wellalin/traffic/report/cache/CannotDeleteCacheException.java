/*
 * Constructing this exception with a cache key throws a plain Exception naming that key instead.
 */
package com.wellalin.traffic.report.cache;

public class CannotDeleteCacheException extends Exception {

	public CannotDeleteCacheException(String key) throws Exception {
		throw new Exception("Cannot Delete cache item with key "+key+". Check it is not being used by another report");

	}

}
