/*
 * Extracts the file entries of a zip archive into tempDir and returns the written files in archive
 * order. The archive is first read through a decrypting stream using password. It is read again as
 * a plain zip if the first entry cannot be read that way.
 */
package com.caldelin.wim.mikros;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipEncrypted {
	
	public final File tempDir;
	public String password;
	
	public UnzipEncrypted(String tempDir) {
		this.tempDir = new File(tempDir);
	}
	
	/**
	 * Held in fields and replaced by each call to execute.
	 */
	private FileInputStream fis;
	private ZipDecryptInputStream zdis;
	private ZipInputStream zis;
	
	public List<File> execute(String zipAddress) throws IOException {
		ArrayList<File> result = new ArrayList<File>();
	
		fis = new FileInputStream(zipAddress);
	    zdis = new ZipDecryptInputStream(fis, password);
	    zis = new ZipInputStream(zdis); 
	  
	    ZipEntry ze = null;
	    try {
	    	ze = zis.getNextEntry();
	    }
	    catch (Exception ex) {
	    	// not encrypted: read the file as a plain zip
	    	fis.close();
	    	fis = new FileInputStream(zipAddress);
	    	zis = new ZipInputStream(fis); 
	    	ze = zis.getNextEntry();
	    }
	    try {
	    	while(ze != null){
	    
	    		File outFile = new File(tempDir, ze.getName());
	    		// reject entries that would be written outside the temp directory
	    		if (!outFile.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
	    			throw new IOException("Zip entry outside of target directory: " + ze.getName());
	    		}
	    		if (ze.isDirectory()) {
	    			outFile.mkdirs();
	    			ze = zis.getNextEntry();
	    			continue;
	    		}
	    		// Entry names may contain folders even when no directory entry precedes them.
	    		outFile.getParentFile().mkdirs();
	    		FileOutputStream fos = new FileOutputStream(outFile);
		           
	    		try {
		    		int b;
		    		while ((b = zis.read()) != -1) { 
		    			fos.write(b);
		    		}
	    		}
	    		finally {
	    			fos.close();
	    			zis.closeEntry();
	    		}
	    		result.add(outFile);
		        ze = zis.getNextEntry();
	    	}
	    }
	    finally {
	    	// Closing the ZipInputStream also closes the streams it wraps.
	    	zis.close();
	    }

	    return result;
	}
    
}
