/*
 * Holds the state of a tabular metadata session over a run of input files: the header, the total
 * file count, the current file and its position, a name-to-object store, and an error count.
 * setCurrentFile must be called once per file, in order, for the position to stay right.
 */
package com.wellalin.traffic.filters;

import java.io.File;
import java.util.HashMap;

public class TabularMetaDataSessionImpl implements TrafficFileDecoder.TabularMetaDataSession{
	private int totalFiles;
	private int currentFileID;
	private File currentFile;
	private int countErrors;
	private String[] header;
	private HashMap<String, Object> data = new HashMap<String, Object>();

	public TabularMetaDataSessionImpl(String[] headers, int totFiles){
		this.header = headers;
		this.totalFiles = totFiles;
	}
	public TabularMetaDataSessionImpl(String[] headers, File currFile){
		this(headers, 1);
		setCurrentFile(currFile);
	}
	public void setCurrentFile(File f){
		// The position starts at 0, so the first file set is number 1.
		currentFileID++;
		currentFile = f;
	}
	@Override
	public int totalFileCount(){
		return totalFiles;
	}
	@Override
	public int currentFileCount(){
		return currentFileID;
	}
	@Override
	public File getCurrentFile(){
		return currentFile;
	}
	@Override
	public void put(String name, Object obj){
		data.put(name, obj);
	}
	@Override
	public Object get(String name){
		return data.get(name);
	}

	@Override
	public String[] getTabularMetaDataHeader() {
		return header;
	}
	
	public void incError(){
		this.countErrors++;
	}

}
