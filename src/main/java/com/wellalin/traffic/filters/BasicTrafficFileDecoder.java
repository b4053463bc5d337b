package com.wellalin.traffic.filters;

import com.wellalin.traffic.processor.SiteFromFileIdentifier;

import java.io.File;

/**
 * A basic interface that handles file searching/indexing and file decoding.
 */
public interface BasicTrafficFileDecoder
{
	/**
	 * Returns the descriptive information for this decoder.
	 */
	TrafficFileDecoderInfo getInfo();

	void setConfig(String config) throws Exception;

	/**
	 * Adds the given file to this decoder's index.
	 */
	void updateIndex(File file) throws Exception ;

	/**
	 * Is the file recognized by this decoder algorithm?
	 * 	 
	 * @param file
	 */
	int isRecognized(File file);

	String getStationId(
			File file)
			throws Exception;

	long getDate(File file) throws Exception ;

	SiteFromFileIdentifier getNativeFileIdentifier() throws Exception ;

}
