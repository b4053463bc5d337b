package com.wellalin.traffic.thirdparty.drewnoakes;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.actions.pau.GPSConvert;
import com.wellalin.traffic.common.StationCoordinates;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The position of a geotagged photo, as the console's gpsconvert, the survey file binding and the
 * data source image table read it (GPSConvert loads the EXIF reader by name).
 */
class ExifReaderTest {

	/**
	 * Writes one 12-byte IFD entry: tag, type and count, then the value itself or the offset of
	 * the value.
	 */
	private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
		b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
	}

	@Test
	void geotaggedPhotoGivesItsGPSPosition(@TempDir File dir) throws Exception {
		// EXIF (big-endian TIFF): IFD0 with only the GPS IFD pointer; GPS at 37 48 36 S, 144 57 36 E
		ByteBuffer tiff = ByteBuffer.allocate(128);
		// Byte order MM, magic number 42, and IFD0 at offset 8, right after this 8-byte header.
		tiff.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
		tiff.putShort((short) 1);
		// IFD0 ends at 8 + 2 + 12 + 4 = 26, so the GPS IFD this entry points to starts at offset
		// 26.
		entry(tiff, 0x8825, 4, 1, 26);
		tiff.putInt(0);
		tiff.putShort((short) 4);
		// Two ASCII bytes (the letter and NUL) fit inside the entry, left-justified, so the letter
		// goes in the top byte.
		entry(tiff, 0x0001, 2, 2, 'S' << 24);
		// Three rationals take 24 bytes, too many for the entry, so it holds an offset. The GPS
		// IFD ends at 26 + 2 + 48 + 4 = 80, and longitude follows at 80 + 24 = 104.
		entry(tiff, 0x0002, 5, 3, 80);
		entry(tiff, 0x0003, 2, 2, 'E' << 24);
		entry(tiff, 0x0004, 5, 3, 104);
		tiff.putInt(0);
		tiff.putInt(37).putInt(1).putInt(48).putInt(1).putInt(36).putInt(1);
		tiff.putInt(144).putInt(1).putInt(57).putInt(1).putInt(36).putInt(1);

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] image = jpeg.toByteArray();
		ByteBuffer file = ByteBuffer.allocate(image.length + 10 + 128);
		// APP1 follows the SOI marker, and its length counts itself: 2 + 6 + 128 = 136.
		file.put(image, 0, 2).put((byte) 0xFF).put((byte) 0xE1).putShort((short) (2 + 6 + 128));
		file.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff.array());
		file.put(image, 2, image.length - 2);
		File photo = new File(dir, "img_1.jpg");
		Files.write(photo.toPath(), file.array());

		StationCoordinates c = GPSConvert.getGPSFromJPEGFile(photo);
		// 37 + 48/60 + 36/3600 = 37.81, made negative by S. 144 + 57/60 + 36/3600 = 144.96.
		assertEquals(-37.81, c.latitude, 1e-9);
		assertEquals(144.96, c.longitude, 1e-9);

		// a photo without EXIF still gives one (zero) coordinate
		File plain = new File(dir, "plain.jpg");
		Files.write(plain.toPath(), image);
		assertFalse(GPSConvert.getGPSFromJPEGFile(plain).notZero());
	}
}
