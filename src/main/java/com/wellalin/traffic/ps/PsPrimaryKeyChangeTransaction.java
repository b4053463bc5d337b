/*
 * Declares a transaction of key-to-new-value requests that ends with commit or rollback.
 */
package com.wellalin.traffic.ps;

public interface PsPrimaryKeyChangeTransaction {

	void request(Object key, Object newValue)throws Exception;
	
	void commit()throws Exception;
	
	void rollback()throws Exception;
	
}
