/*
 * Decodes fields of a binary record stream held by an InputStream: booleans, strings, integers of
 * 1, 2, 4 or 8 bytes, counted int arrays, length-prefixed strings and date-times. Each typed
 * reader ends in read(length), which rejects lengths outside 0..10000 with InvalidVariableLength
 * and loops until the buffer is full, throwing EndOfViperFile if the stream ends first. Every call
 * consumes bytes, so callers must read fields in the order they are stored.
 */
package com.caldelin.wim.viper;

import com.ixnovia.io.ByteUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class ViperRandomAccessFile implements Closeable {
	/**
	 * Millisecond offset that readDateTime adds after dividing the raw 64-bit value by 10000.
	 */
	private final long EPOCH = -62135596800000L;
	private InputStream raf;
	
	public ViperRandomAccessFile(InputStream raf) {
		this.raf = raf;
	}

    public int available() throws IOException {
        return raf.available();
	}
	
	public boolean readBoolean(int length) throws Exception {
		byte[] bytes = read(length);
		// True only when the last byte read is exactly 1, so {0,1} gives true and {1,0} gives
		// false.
		return bytes[length-1] == 1;
	}

	public String readString(int length) throws Exception {
		byte[] bytes = read(length);
		return new String(bytes);
	}

	public int readInt(int length) throws Exception {
		byte[] bytes = read(length);
		// The bytes are combined by ByteUtils.bytesToLongLittleEndian and the result is narrowed
		// to int.
		return (int)bytesToLongLittleEndian(bytes, 0, length);
	}
	
	public int[] readIntArray(int length) throws Exception {
        // A 2-byte count comes first, then count elements of length bytes each, so a count of 3
        // with length 4 consumes 14 bytes.
        int size = readInt(2);
        int [] result = new int[size];
        for (int i = 0 ; i<size ; i++) {
            result[i] = readInt(length);
        }
        return result;
    }

    public int readInt8() throws Exception {
		return readInt(1);
	}

    public int readInt16() throws Exception {
		return readInt(2);
	}
	
	public int readInt32() throws Exception {
		return readInt(4);
	}
	
	public long readInt64() throws Exception {
		byte[] bytes = read(8);
		return bytesToLongLittleEndian(bytes, 0, 8);
	}
	
	private long bytesToLongLittleEndian(byte[] bytes, int offset, int length) {
        return ByteUtils.bytesToLongLittleEndian(bytes,offset,length);
    }

	public String readStringInt(int lenInt) throws Exception {
        int lenString = readInt(lenInt);
        try {
            return readString(lenString);
        } catch (InvalidVariableLength ivl) {
            // Length out of range: fall back to reading lenInt bytes as the string
            return readString(lenInt);
        }
	}
	
	public String readString2() throws Exception {
		return readStringInt(2);
	}
	
	
	public long readDateTime() throws Exception {
		// Integer division truncates, so a raw value of 25000 gives 2 + EPOCH.
		return (readInt64()/10000) + EPOCH;
	}
	
	public byte[] read(int length) throws Exception {
		if (length > 10000 || length < 0) {
			throw new InvalidVariableLength(length);		
		}
		int read = 0;
		int readNow = 0;
		byte[] bytes = new byte[length];
		// A stream read may return fewer bytes than asked, so the loop repeats until the buffer is
		// full; a result of -1 means end of stream and ends the loop.
		while (readNow > -1 && read < length) {
			readNow = raf.read(bytes, read, length-read);
			read += readNow;
		}
		
		if (readNow == -1) {
			throw new EndOfViperFile();
		}
		
		return bytes;
	}

    @Override
    public void close() throws IOException {
        raf.close();
    }


    public class InvalidVariableLength extends ViperException {
		private static final long serialVersionUID = 1L;
		public final int length;

		public InvalidVariableLength(int length) {
			this.length = length;
		}

		@Override
		public String getMessage() {
			return "Invalid variable length: " + length;
		}

	}

	public class EndOfViperFile extends Exception {
		private static final long serialVersionUID = 1L;
	}
	


}
