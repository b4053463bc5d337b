package com.wellalin.solvedex.fileconverters;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.actions.upload.SurveyImageUpload;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.GCFileConverter;
import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.traffic.formats.LatLongCoordinateInTime;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * The converters the program loads by name: the default converter factory of GCFileConverter, the
 * decoder FileReadersQuery registers for converted files, and the EXIF reader of survey photos.
 */
class FileConvertersTest {

	/**
	 * Each test gets a new directory, so the empty out directory checked at the end holds only
	 * what that test wrote.
	 */
	@TempDir
	File dir;

	/**
	 * Months count from zero, so 4 is May; this matches the 17.05.2023 08:12:34 of the first
	 * vehicle line below.
	 */
	private static final long TIME_1 = TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis();

	/**
	 * A RED file (read by the program's aadi_red decoder): its own name on the first line, then the
	 * lanes and two vehicle lines, on lanes 2 and 1.
	 */
	private File redFile(String name) throws Exception {
		File f = new File(dir, name);
		// The lines are the same whatever name the file is given, so callers change only the name.
		Files.write(f.toPath(), Arrays.asList("ST7_20230517_1.RED", "STATENS", "FARTSTAVLE", " EV ", "P", "DR7", "Datarec", "Info", "Date", "DATA",
			"Felt\t1\t2", "Fra\tA\tB", "Fart\t80\t80", "Type\tTid\tFelt",
			"L\t17.05.2023 08:12:34\t2\t97.5\t97\t12.5\t3.0\t0\t0\t20013\t1\t55\t0",
			"L\t17.05.2023 08:12:40\t1\t60\t60\t4.5\t1.0\t0\t0\t10000\t1\t56\t0"));
		return f;
	}

	/** The default factory detects the format of a raw file and writes its vehicles to a GC file. */
	@Test
	void rawFileConvertedToGCFile() throws Exception {
		File out = new File(dir, "out");
		out.mkdirs();
		// A null format makes the converter detect it from the file. The .red name is detected,
		// while the same lines under a .txt name are not.
		GCFileConverter converter = new GCFileConverter(redFile("ST7_20230517_1.red"), null, out, null);

		// Returning true lets the conversion finish; a predicate answering false makes exec throw.
		File gc = converter.exec(o -> true);
		assertEquals(out, gc.getParentFile());
		RawTrafficData data = RawTrafficDataFileTXTDecoder.loadFromFile(gc, true);
		assertEquals("ST7", data.header.S.SI.getValue());
		assertEquals(TIME_1, data.header.S.SR.getStartTime());
		assertEquals(2, data.numberOfObservations());
		VehicleRec veh = data.observations().get(0);
		// The first vehicle line is on lane 2 and keeps that lane as its channel.
		assertEquals(2, veh.channelID);
		assertEquals(TIME_1, veh.getTime());
		assertEquals(97.5, veh.speedKph, 1e-9);
		assertEquals(12.5, veh.lengthMeters, 1e-9);
	}

	/**
	 * Tallies that the decoder binds to a position by direction (a PicoCount tally export, its
	 * format named) are written on the channel of that position, under the station ID the decoder
	 * reads from the file.
	 */
	@Test
	void talliesWrittenOnTheChannelOfTheirPosition() throws Exception {
		File f = new File(dir, "pico_tally.txt");
		Files.writeString(f.toPath(), "\"Title:\",\"Southbound Lane 1\"\n\"ID:\",\"PC1\"\nInterval:,60\n"
			+ "Date/Time,#1,#2,#3,Total\n"
			+ "03/05/2024 10:00,5,3,1,9\n03/05/2024 11:00,2,0,0,2\n");

		File gc = new GCFileConverter(f, "pc_picotxt2", dir, null).exec(o -> true);
		RawTrafficData data = RawTrafficDataFileTXTDecoder.loadFromFile(gc, true);
		assertEquals("PC1", data.header.S.SI.getValue());
		assertEquals(2, data.numberOfTallies());
		VehicleTallyRec ten = data.tallies().get(0);
		// channel 1 is the southbound position of the station the decoder reads from the file
		assertEquals(1, ten.channelID);
		assertEquals(5, data.header.S.getChannel(1).to1.getDir().getCode());
		// 9 is the Total column of the first row: 5 + 3 + 1.
		assertEquals(9, TrafficMonitoringTallyFieldNamespace.motorized.get(ten, null).intValue());
	}

	/**
	 * The registered decoder loads the converted file as a GC file, bound to the data source's
	 * station by channel, and takes the station ID and date from it.
	 */
	@Test
	void decoderLoadsConvertedFile() throws Exception {
		File raw = redFile("ST7_20230517_1.red");
		TrafficFileDecoder decoder = DecoderRun.decoder(DecoderRun.info("gcconvert"), "LChannelOnly", raw);
		assertEquals("ST7", decoder.getStationId(raw));
		// the GC file is named by the minute its data starts
		assertEquals(TIME_1 - 34000, decoder.getDate(raw));

		DecoderRun run = DecoderRun.run(decoder, DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());
		Vehicle veh = run.vehicles.get(0);
		assertEquals(TIME_1, veh.getTime());
		// In the station DecoderRun.station(2) builds, lane 2 of the file lands on location 11 and
		// lane 1 on location 10.
		assertEquals(11, veh.getLocId());
		assertEquals(97.5, veh.getSpeed(), 1e-9);
		assertEquals(10, run.vehicles.get(1).getLocId());
	}

	/**
	 * A file that no decoder recognizes is converted only when its format is named (switch K), and
	 * a conversion that is told to stop writes no file.
	 */
	@Test
	void unrecognizedFileNeedsItsFormatNamed() throws Exception {
		File raw = redFile("ST7_20230517_1.txt");
		File out = new File(dir, "out");
		out.mkdirs();
		// Only the name differs from the file converted in rawFileConvertedToGCFile, so detection
		// goes by the name. The constructor throws before anything is written.
		Exception ex = assertThrows(Exception.class, () -> new GCFileConverter(raw, null, out, null));
		assertTrue(ex.getMessage().startsWith("Try selecting a specific format"), ex.getMessage());

		// K in the switch string names the format, so the registered decoder still loads the .txt
		// file.
		DecoderRun run = DecoderRun.run("gcconvert", "LChannelOnly Kaadi_red", raw, DecoderRun.station(2));
		assertEquals(2, run.vehicles.size());

		GCFileConverter converter = new GCFileConverter(raw, "aadi_red", out, null);
		// The out directory stays empty, so a stopped conversion leaves no partial file.
		assertThrows(Exception.class, () -> converter.exec(o -> false));
		assertEquals(0, out.list().length);
	}

	/** The factory offers the other single-station decoders only, never the decoder built on it. */
	@Test
	void factoryOffersOtherSingleStationDecoders() throws Exception {
		TrafficServerFileConverterFactory factory = new TrafficServerFileConverterFactory();
		assertTrue(factory.getFormatKeys().contains("aadi_red"));
		assertFalse(factory.getFormatKeys().contains("gcconvert"));
		assertNull(factory.newConverter("gcconvert"));
		// a splitter and an aggregator write files of their own
		assertNull(factory.newConverter("fhwa_split"));
		assertNull(factory.newConverter("gccombine"));
	}

	/** IFD entry: tag, type, count and a value that fits in four bytes, or the offset of the value. */
	private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
		b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
	}

	/**
	 * A JPEG with an EXIF APP1 segment (big-endian TIFF) holding DateTime in IFD0 and a GPS IFD at
	 * 59 deg 54 min 36 sec N, 10 deg 45 min E.
	 */
	private File photoWithGPS(File f) throws Exception {
		ByteBuffer tiff = ByteBuffer.allocate(160);
		// Big-endian TIFF header: "MM", 42, then IFD0 at offset 8.
		tiff.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
		tiff.putShort((short) 2);                 // IFD0 at 8: 2 entries, data from 38
		entry(tiff, 0x0132, 2, 20, 38);           // DateTime, ASCII
		entry(tiff, 0x8825, 4, 1, 58);            // GPS IFD pointer
		// A next-IFD offset of 0 ends IFD0 at 8 + 2 + 2 × 12 + 4 = 38. The 20-byte DateTime starts
		// there, which puts the GPS IFD at 58.
		tiff.putInt(0);
		tiff.put("2023:05:17 08:12:34\0".getBytes(StandardCharsets.US_ASCII));
		tiff.putShort((short) 4);                 // GPS IFD at 58, data from 112
		// An ASCII value of count 2 fits in the entry, left-justified: 'N' in the high byte, then
		// a NUL.
		entry(tiff, 0x0001, 2, 2, 'N' << 24);     // GPSLatitudeRef
		entry(tiff, 0x0002, 5, 3, 112);           // GPSLatitude, 3 rationals
		entry(tiff, 0x0003, 2, 2, 'E' << 24);     // GPSLongitudeRef
		entry(tiff, 0x0004, 5, 3, 136);           // GPSLongitude
		// 58 + 2 + 4 × 12 + 4 = 112 for the latitude. Three 8-byte rationals end at 136, and the
		// longitude's end at 160, the buffer's size.
		tiff.putInt(0);
		// 59/1 deg, 54/1 min and 3600/100 = 36 sec give 59 + 54/60 + 36/3600 = 59.91.
		tiff.putInt(59).putInt(1).putInt(54).putInt(1).putInt(3600).putInt(100);
		// 10 + 45/60 + 0 = 10.75.
		tiff.putInt(10).putInt(1).putInt(45).putInt(1).putInt(0).putInt(1);

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] image = jpeg.toByteArray();
		// The APP1 segment adds a 2-byte marker, a 2-byte length, the 6-byte Exif header and the
		// 160 TIFF bytes.
		ByteBuffer file = ByteBuffer.allocate(image.length + 4 + 6 + 160);
		file.put(image, 0, 2);                    // SOI
		// The length counts itself and the payload but not the marker: 2 + 6 + 160 = 168.
		file.put((byte) 0xFF).put((byte) 0xE1).putShort((short) (2 + 6 + 160));
		file.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII)).put(tiff.array());
		// The rest of the JPEG follows the inserted segment unchanged.
		file.put(image, 2, image.length - 2);
		Files.write(f.toPath(), file.array());
		return f;
	}

	/**
	 * The converter survey photo uploads load by name gives the EXIF GPS position and time; a photo
	 * without EXIF has no time, which the upload refuses.
	 */
	@Test
	void surveyPhotoPositionAndTime() throws Exception {
		Function<File, LatLongCoordinateInTime> converter = SurveyImageUpload.SendImageFilesToRelay.createConverter();

		File photo = photoWithGPS(new File(dir, "survey.jpeg"));
		// the time on the photo's clock, kept as such when the server runs in another zone
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
		LatLongCoordinateInTime c;
		try {
			c = converter.apply(photo);
		} finally {
			// The default zone is process-wide. Restoring it in finally keeps later tests in the
			// zone they started with.
			TimeZone.setDefault(zone);
		}
		assertEquals(59.91, c.latitude, 1e-9);
		assertEquals(10.75, c.longitude, 1e-9);
		assertEquals(TIME_1, c.getTime());

		File plain = new File(dir, "plain.jpeg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", plain);
		LatLongCoordinateInTime none = converter.apply(plain);
		// Without EXIF the time is 0 and the coordinate is unset.
		assertEquals(0L, none.getTime());
		assertFalse(none.isSet());
	}
}
