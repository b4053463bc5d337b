package com.ixnovia.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import com.ixnovia.apputils.CopyUtils;

/**
 * Unpackers by compression format name: zip archives, and single files compressed with gzip or
 * bzip2. A single compressed file is written to the folder under its own name less its last
 * extension, e.g. "day1.csv.gz" gives "day1.csv".
 */
public enum UnzipperFactory {
	bz2 {
		@Override
		InputStream decompress(InputStream in) throws IOException {
			// With true, concatenated bzip2 streams are decoded one after another instead of
			// stopping after the first.
			return new BZip2CompressorInputStream(in, true);
		}
	},
	gz {
		@Override
		InputStream decompress(InputStream in) throws IOException {
			return new GZIPInputStream(in);
		}
	},
	zip {
		@Override
		public List<File> unzipTo(File compressed, File dir) throws IOException {
			return Zipper.unzipTo(compressed, dir);
		}

		@Override
		InputStream decompress(InputStream in) {
			// zip overrides unzipTo and does not call this, since an archive holds more than one
			// file.
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * The unpacker for a format name, such as "zip" or ".GZ".
	 * @throws IllegalArgumentException for an unknown format
	 */
	public static UnzipperFactory get(String format) {
		// Lower-casing matches the lower-case constant names. valueOf throws
		// IllegalArgumentException for any other name.
		String name = format.trim().toLowerCase();
		if (name.startsWith(".")) {
			name = name.substring(1);
		}
		return valueOf(name);
	}

	/**
	 * Unpacks the file into the folder, which is created if needed.
	 * @return the files written
	 */
	public List<File> unzipTo(File compressed, File dir) throws IOException {
		dir.mkdirs();
		String name = compressed.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name such as ".gz" whole rather than giving an empty file name.
		File target = new File(dir, dot > 0 ? name.substring(0, dot) : name);
		try (InputStream in = decompress(new BufferedInputStream(new FileInputStream(compressed)))) {
			CopyUtils.copy(in, target);
		}
		return List.of(target);
	}

	abstract InputStream decompress(InputStream in) throws IOException;
}
