package com.ixnovia.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Byte helpers for binary file formats. Multi-byte values are read as unsigned integers of up
 * to 8 bytes, in either byte order.
 */
public final class ByteUtils {

	private ByteUtils() {
	}

	/** The byte as an unsigned value 0 to 255, e.g. (byte)-1 gives 255. */
	public static int signedToUnsigned(byte b) {
		// The mask drops the sign extension that widening to int would bring.
		return b & 0xFF;
	}

	/** All the bytes as one unsigned number, least significant byte first. */
	public static long bytesToLongLittleEndian(byte[] bytes) {
		return bytesToLongLittleEndian(bytes, 0, bytes.length);
	}

	/**
	 * length bytes from offset as one unsigned number, least significant byte first: {1, 2}
	 * gives 0x0201 = 513. Past 8 bytes the high bytes are lost.
	 */
	public static long bytesToLongLittleEndian(byte[] bytes, int offset, int length) {
		long result = 0;
		// The loop runs from the last byte down, so the byte at offset lands lowest. {1, 2, 3}
		// gives 0x030201. A length of 0 gives 0.
		for (int i = length - 1; i >= 0; i--) {
			// Without the 0xFFL mask, a byte such as 0x80 would widen to a negative long and set
			// every high bit.
			result = (result << 8) | (bytes[offset + i] & 0xFFL);
		}
		return result;
	}

	/** All the bytes as one unsigned number, most significant byte first. */
	public static long bytesToLongBigEndian(byte[] bytes) {
		return bytesToLongBigEndian(bytes, 0, bytes.length);
	}

	/**
	 * length bytes from offset as one unsigned number, most significant byte first: {1, 2}
	 * gives 0x0102 = 258. Past 8 bytes the high bytes are lost.
	 */
	public static long bytesToLongBigEndian(byte[] bytes, int offset, int length) {
		long result = 0;
		for (int i = 0; i < length; i++) {
			// Each step shifts the earlier bytes up one place. Eight bytes with the top bit set
			// give a negative long.
			result = (result << 8) | (bytes[offset + i] & 0xFFL);
		}
		return result;
	}

	/** MD5 digests. */
	public static final class MD5 {

		private MD5() {
		}

		/** The MD5 digest of the file's bytes as 32 lower-case hex digits. */
		public static String getChecksum(File f) throws IOException {
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException ex) {
				// Every Java platform has to provide MD5, so this is not expected to happen.
				throw new IllegalStateException(ex);
			}
			try (InputStream in = new FileInputStream(f)) {
				byte[] buffer = new byte[8192];
				int n;
				// read gives -1 at the end; 0 cannot occur with a buffer of non-zero length.
				while ((n = in.read(buffer)) > 0) {
					md.update(buffer, 0, n);
				}
			}
			// HexFormat.of() writes lower-case digits with no separators.
			return HexFormat.of().formatHex(md.digest());
		}
	}
}
