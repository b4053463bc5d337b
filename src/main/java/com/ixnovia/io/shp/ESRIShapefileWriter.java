package com.ixnovia.io.shp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ixnovia.io.dbf.DBFField;
import com.ixnovia.io.dbf.DBFWriter;

/**
 * Writes a shapefile as the ESRI Shapefile Technical Description (July 1998) defines it: the
 * main file (.shp), the index (.shx) and the attribute table (.dbf, dBase III), all named
 * directory/name plus the extension.
 * <p>
 * Both .shp and .shx start with the same 100-byte header: file code 9994, five unused ints and
 * the file length in 16-bit words (big endian), then version 1000, the shape type and the
 * bounding box Xmin, Ymin, Xmax, Ymax, Zmin, Zmax, Mmin, Mmax (little endian; Z and M are 0).
 * Each .shp record is a header of record number and content length in 16-bit words (big
 * endian) followed by the contents; each .shx record is the offset of that record header in
 * 16-bit words and the content length (big endian).
 */
public class ESRIShapefileWriter {

	private static final int FILE_CODE = 9994;
	private static final int VERSION = 1000;
	private static final int HEADER_BYTES = 100;
	/**
	 * Shape type 0 is the null shape, used when there are no records.
	 */
	private static final int NULL_SHAPE = 0;

	private final File shpFile;
	private final File shxFile;
	private final File dbfFile;
	private final DBFField[] fields;

	/**
	 * @param directory folder the files are written to
	 * @param name file name without extension
	 * @param fields the attribute table's fields
	 */
	public ESRIShapefileWriter(String directory, String name, DBFField[] fields) {
		this.shpFile = new File(directory, name + ".shp");
		this.shxFile = new File(directory, name + ".shx");
		this.dbfFile = new File(directory, name + ".dbf");
		this.fields = fields;
	}

	/**
	 * Writes every record to the three files. All shapes must be of one type (or the list
	 * empty, which gives a file of null shapes).
	 * @return the .shp, .shx and .dbf files written
	 */
	public Collection<File> writeAll(ShapefileRecordList records) throws IOException {
		// The first record sets the type for the whole file, and every other record must match it.
		int shapeType = records.isEmpty() ? NULL_SHAPE : records.get(0).getShapeType();
		// With no records the box stays all zeros.
		double[] bounds = { 0, 0, 0, 0 };
		int shpLength = HEADER_BYTES;
		for (int i = 0; i < records.size(); i++) {
			ShapefileRecord r = records.get(i);
			if (r.getShapeType() != shapeType) {
				throw new IllegalArgumentException("Shape " + i + " is of type " + r.getShapeType() + ", not " + shapeType);
			}
			double[] b = r.getBounds();
			if (i == 0) {
				// Cloned, so widening the box later does not change the first record's bounds
				// array.
				bounds = b.clone();
			} else {
				// b is {Xmin, Ymin, Xmax, Ymax}: minimum for the first two, maximum for the last
				// two.
				bounds[0] = Math.min(bounds[0], b[0]);
				bounds[1] = Math.min(bounds[1], b[1]);
				bounds[2] = Math.max(bounds[2], b[2]);
				bounds[3] = Math.max(bounds[3], b[3]);
			}
			// Each record adds its 8-byte header (number and content length) plus its contents.
			shpLength += 8 + r.getContentLength();
		}
		// Each index record is 8 bytes, so 3 records give 100 + 24 = 124 bytes.
		int shxLength = HEADER_BYTES + 8 * records.size();

		ByteBuffer shp = ByteBuffer.allocate(shpLength);
		ByteBuffer shx = ByteBuffer.allocate(shxLength);
		writeHeader(shp, shpLength, shapeType, bounds);
		writeHeader(shx, shxLength, shapeType, bounds);
		for (int i = 0; i < records.size(); i++) {
			ShapefileRecord r = records.get(i);
			// Numbers in the file start at 1. A record number n is written as n + 1, and a
			// negative one falls back to the record's position + 1.
			int number = r.getNumber() >= 0 ? r.getNumber() + 1 : i + 1;
			// Taken before the record header is written, so the index points at the header. The
			// first record sits at byte 100, which is word 50.
			int offsetWords = shp.position() / 2;
			// The content length must be even, or halving it drops the odd byte.
			int contentWords = r.getContentLength() / 2;
			// The header leaves the buffer little endian, and writeContent may change the order,
			// so it is reset for every record.
			shp.order(ByteOrder.BIG_ENDIAN);
			shp.putInt(number);
			shp.putInt(contentWords);
			int start = shp.position();
			r.writeContent(shp);
			// A wrong length would throw every later offset and the declared file length out of
			// step.
			if (shp.position() - start != r.getContentLength()) {
				throw new IllegalStateException("Shape " + i + " wrote " + (shp.position() - start) + " bytes, not " + r.getContentLength());
			}
			shx.order(ByteOrder.BIG_ENDIAN);
			shx.putInt(offsetWords);
			shx.putInt(contentWords);
		}
		// .shp and .shx are written before the .dbf, so a failure on the .dbf leaves the first two
		// on disk.
		write(shpFile, shp.array());
		write(shxFile, shx.array());

		DBFWriter dbf = new DBFWriter();
		dbf.setFields(fields);
		for (ShapefileRecord r : records) {
			// Rows are added in record order, so row n holds the attributes of shape n.
			dbf.addRecord(r.getDBFData());
		}
		try {
			dbf.write(new FileOutputStream(dbfFile));
		} finally {
			dbf.close();
		}

		List<File> result = new ArrayList<>();
		result.add(shpFile);
		result.add(shxFile);
		result.add(dbfFile);
		return result;
	}

	private static void writeHeader(ByteBuffer out, int fileLengthBytes, int shapeType, double[] bounds) {
		out.order(ByteOrder.BIG_ENDIAN);
		out.putInt(FILE_CODE);
		for (int i = 0; i < 5; i++) {
			out.putInt(0);
		}
		// File length is stored in 16-bit words: an empty file of 100 bytes is stored as 50.
		out.putInt(fileLengthBytes / 2);
		// From the version on, the header is little endian.
		out.order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(VERSION);
		out.putInt(shapeType);
		for (double b : bounds) {
			out.putDouble(b);
		}
		// Zmin, Zmax, Mmin and Mmax are written as 0, completing 100 bytes: 9 ints plus 8 doubles.
		for (int i = 0; i < 4; i++) {
			out.putDouble(0.0);
		}
	}

	private static void write(File f, byte[] bytes) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
	}
}
