/*
 * Scans a file one byte at a time, feeding each byte to a StringFinder that tracks how far the
 * MLFF_VehInfo insert-statement prefix has matched.
 */
package com.wellalin.traffic.codecs.vanjee;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/** not fully implemented */
public class MLFFSqlDecoder {

	
	public List<MLFFVehicleInfoRec> loadSQL(File f) throws Exception {
		List<MLFFVehicleInfoRec> result = new ArrayList<>();
		
		String find="INSERT INTO `MLFF_VehInfo` VALUES ";
		
		
		StringFinder finder=new StringFinder("INSERT INTO `MLFF_VehInfo` VALUES ");
		
		FileInputStream fis = new FileInputStream(f);
		try {
			while (fis.available()>0) {
				int nextChar = fis.read();
				finder.test(nextChar);
				
			}
		}
		finally {
			fis.close();
		}		
		return result;
	}
	
		 
	/**
	 * cursor is the index of the last matched character, and -1 means nothing is matched yet. test
	 * returns true on the byte that completes the prefix.
	 */
	static class StringFinder implements IntPredicate {
		private int cursor=-1;
		final String find;

		StringFinder(String find) {
			this.find=find;
		}
		
		@Override
		public boolean test(int value) {
			// Each byte is cast to char, so only single-byte characters can match.
			if (find.charAt(cursor+1)==(char) value) {
				cursor++;
				if (cursor==this.find.length()-1) {
					// whole string matched, start searching again
					cursor=-1;
					return true;
				}
			}
			else {
				cursor=-1;
			}
			return false;
		}								 
	}	
}
