/*
 * Writes two point records, each with one string attribute, through the shapefile writer. It then
 * checks the bytes of the main and index files against the shapefile layout: a big-endian file
 * code and lengths in 16-bit words, a little-endian version, shape type and bounding box, and a
 * header for each record.
 */
package com.ixnovia.io.shp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ixnovia.io.dbf.DBFField;

class ESRIShapefileWriterTest {

	@Test
	void writesPointShapefileMainAndIndexAsSpecified(@TempDir File dir) throws Exception {
		ShapefileRecordList list = new ShapefileRecordList();
		ShapefileRecord a = ShapeFactory.newPointShape(0, -37.8, 144.9);
		a.setDBFData(new Object[] { "A" });
		list.add(a);
		ShapefileRecord b = ShapeFactory.newPointShape(4, -33.9, 151.2);
		b.setDBFData(new Object[] { "B" });
		list.add(b);

		Collection<File> files = new ESRIShapefileWriter(dir.getPath(), "stations",
				new DBFField[] { DBFField.createStringField("ID", 8) }).writeAll(list);
		List<String> names = new ArrayList<>();
		files.forEach(f -> names.add(f.getName()));
		assertEquals(List.of("stations.shp", "stations.shx", "stations.dbf"), names);

		ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "stations.shp").toPath()));
		// The 100-byte file header plus 28 bytes per point record: an 8-byte record header, a
		// 4-byte shape type and two 8-byte coordinates.
		assertEquals(100 + 2 * 28, shp.capacity());
		assertEquals(9994, shp.getInt(0));
		// The file length is counted in 16-bit words, so 156 bytes give 78.
		assertEquals((100 + 2 * 28) / 2, shp.getInt(24));
		shp.order(ByteOrder.LITTLE_ENDIAN);
		// Version 1000 and shape type 1, the point type in the shapefile format.
		assertEquals(1000, shp.getInt(28));
		assertEquals(1, shp.getInt(32));
		// bounding box Xmin, Ymin, Xmax, Ymax: x is the longitude
		assertEquals(144.9, shp.getDouble(36));
		assertEquals(-37.8, shp.getDouble(44));
		assertEquals(151.2, shp.getDouble(52));
		assertEquals(-33.9, shp.getDouble(60));
		// second record: number (from 1) and content length in words, big endian, then the point
		shp.order(ByteOrder.BIG_ENDIAN);
		// The second record begins at byte 100 + 28 = 128, and the record made with 4 carries the
		// number 5.
		assertEquals(5, shp.getInt(128));
		// 10 words are the 20 content bytes: the shape type plus two doubles.
		assertEquals(10, shp.getInt(132));
		shp.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, shp.getInt(136));
		assertEquals(151.2, shp.getDouble(140));
		assertEquals(-33.9, shp.getDouble(148));

		ByteBuffer shx = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "stations.shx").toPath()));
		// The index holds the 100-byte header plus 8 bytes per record, which makes 116 bytes or 58
		// words.
		assertEquals(116, shx.capacity());
		assertEquals(58, shx.getInt(24));
		// Each index entry gives the record's offset and content length in words: 100 / 2 = 50 for
		// the first record and 128 / 2 = 64 for the second.
		assertEquals(50, shx.getInt(100));
		assertEquals(10, shx.getInt(104));
		assertEquals(64, shx.getInt(108));
		assertEquals(10, shx.getInt(112));
	}
}
