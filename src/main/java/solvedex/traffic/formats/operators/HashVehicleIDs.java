package solvedex.traffic.formats.operators;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleRec;

/**
 * Replaces the license plate of every vehicle by a one-way hash of it, in hexadecimal, so that
 * the same plate can still be matched across records without being readable.
 */
public class HashVehicleIDs implements RawTrafficDataOperator {

	private String algorithm = "SHA-256";

	/**
	 * Hashes with SHA-256.
	 */
	public void setSHA256() throws NoSuchAlgorithmException {
		// Asked for first, so an unavailable algorithm throws before the setting changes.
		MessageDigest.getInstance("SHA-256");
		algorithm = "SHA-256";
	}

	@Override
	public void operate(RawTrafficData data) throws NoSuchAlgorithmException {
		// One digest serves all plates; digest() resets it after each plate.
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		for (VehicleRec v : data.observations()) {
			String plate = v.getLicensePlateValue();
			if (plate != null) {
				// The region is kept; only the plate value is replaced.
				v.setLicensePlate(v.getLicensePlateRegion(), hash(digest, plate));
			}
		}
	}

	private static String hash(MessageDigest digest, String plate) {
		// A fixed charset gives the same hash for the same plate on any platform.
		byte[] bytes = digest.digest(plate.getBytes(StandardCharsets.UTF_8));
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Two lowercase hex digits per byte, 64 characters for SHA-256. Masking with 0xF
			// undoes the sign extension of negative bytes.
			result.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return result.toString();
	}
}
