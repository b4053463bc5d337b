package solvedex.traffic.formats;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The header of traffic data: how the file was made (F), who made it (GK), the station (S), what
 * its tallies record (T) and what its vehicle, axle and axle group records hold (VV, VA, VG).
 */
public class RawTrafficDataHeader {

	/**
	 * How a file was made: the program (FV), the units it writes (FU), when it was made (FD), an
	 * error found while making it (FE) and the changes made to the data since (FX).
	 */
	public static class FormatRecords {
		public final SystemVersion FV = new SystemVersion();
		public final UnitsUsed FU = new UnitsUsed();
		/** when the file was made; 0 when not known */
		public long FD;
		/** an error found while making the file, or null */
		public String FE;
		public final ChangeLog FX = new ChangeLog();
	}

	/**
	 * The changes made to the data after it was collected (the FX records).
	 */
	public static class ChangeLog {

		/** One change: when, what, by whom, and a value such as how many records it touched. */
		public static class Change {
			public final long time;
			public final String change;
			public final String user;
			public final String value;

			public Change(long time, String change, String user, String value) {
				this.time = time;
				this.change = change;
				this.user = user;
				this.value = value;
			}
		}

		private final List<Change> changes = new ArrayList<Change>();

		public void addChange(long time, String change, String user, String value) {
			changes.add(new Change(time, change, user, value));
		}

		/** @return the changes in the order made */
		public List<Change> getChanges() {
			// This is a read-only view of the live list. Callers cannot add, but later changes
			// show through.
			return Collections.unmodifiableList(changes);
		}
	}

	/**
	 * Who generated a file (the GK record): a one-way fingerprint of a name or key, so a file
	 * shows its maker without giving the key away.
	 */
	public static class GeneratorKey {
		private String encoded;

		/** Sets the fingerprint of the text: the first 16 hex digits of its SHA-256 digest. */
		public void encodeFrom(String text) {
			try {
				// UTF-8 is fixed so the same text gives the same fingerprint whatever the
				// platform's default charset.
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
				StringBuilder result = new StringBuilder();
				// 8 bytes at two hex digits each give 16 characters, the first 64 of the 256 bits.
				for (int i = 0; i < 8; i++) {
					// %02x writes a negative byte as its unsigned value, so -1 gives "ff", never
					// "-1".
					result.append(String.format("%02x", digest[i]));
				}
				encoded = result.toString();
			} catch (NoSuchAlgorithmException ex) {
				// Every Java platform must provide SHA-256, so this is not expected to run.
				throw new IllegalStateException(ex);
			}
		}

		/** @return the fingerprint, or null */
		public String getEncoded() {
			return encoded;
		}

		/** Sets a fingerprint read from a file. */
		public void setEncoded(String value) {
			encoded = value;
		}
	}

	public final FormatRecords F = new FormatRecords();
	public final GeneratorKey GK = new GeneratorKey();
	public final RawTrafficDataStation S = new RawTrafficDataStation();
	public final TallyRecordsDef T = new TallyRecordsDef();
	public final VehicleRecordDef VV = new VehicleRecordDef();
	public final AxleRecordDef VA = new AxleRecordDef();
	public final AxleGroupRecordDef VG = new AxleGroupRecordDef();

	/** @return the channel, or null */
	public ChannelData getChannel(int channelID) {
		return S.getChannel(channelID);
	}

	/** @return the channels in ID order */
	public List<ChannelData> getAllChannels() {
		return S.getAllChannels();
	}

	public int getNumberOfChannels() {
		return S.getNumberOfChannels();
	}

	/** @return an event of the station at the time, a comment until its type is set */
	public MonitoringEventRec newMonitoringEventRec(long time) {
		return MonitoringEventRec.createNoTZ(time);
	}
}
