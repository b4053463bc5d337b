package org.selvovan.dg2002;

import java.io.RandomAccessFile;

/**
 * Reads fixed-size portions of a file at given byte positions.
 */
class FileSelectionCopy{

	/**
	 * Reads one selection per position. A negative selection size reads the bytes ending at the position.
	 */
	public String[] select(String fileName, int[] positions, int selectionSize) throws Exception {
		// The file is closed in the finally block even if a seek or read throws.
		String[] result = new String[positions.length];
		RandomAccessFile raf = new RandomAccessFile(fileName,"r");
		try {
			for(int i=0;i<positions.length;i++) {
				if(selectionSize<0) {
					// With a negative size, the read starts |size| bytes before the position. For
					// example, position 100 with size -4 reads bytes 96 to 99.
					raf.seek(positions[i]+selectionSize);
				} else {
					raf.seek(positions[i]);
				}
				byte[] nextResult = new byte[Math.abs(selectionSize)];
				// A single read may return fewer bytes than asked near the end of the file; any
				// unread bytes stay zero.
				raf.read(nextResult);
				result[i] = new String(nextResult);
			}
		} finally {
			raf.close();
		}
		return result;
	}

}
