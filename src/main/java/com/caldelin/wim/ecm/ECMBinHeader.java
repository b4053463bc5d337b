package com.caldelin.wim.ecm;

import com.wellalin.traffic.common.LanePurpose;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class ECMBinHeader {
	private String clientId;
	private String description;
	private long acquisitionDate;
	private long firstVehicleDate;
	private long lastVehicleDate;
	private MEMCLS _MEMCLS;
	private MEMPDS _MEMPDS;
	private MEMTPS _MEMTPS;
	private MEMCPT _MEMCPT;
	private MEMCOM _MEMCOM;
	private int unitType; // 0=US/C; 1=metric
	private int emissionType;
	/**
	 * Seven values filled by decodeCATMEM, each from four hex digits; CATMEMV holds the eighth
	 * field of the same line.
	 */
	private int[] CATMEM = new int[7];
	private int CATMEMV;
	private int vehicleCount = 0;
	private ECMLaneConfiguration config;
	private boolean[] laneConfig = new boolean[16];

	public ECMBinHeader(ECMLaneConfiguration config) {
		this.config = config;
	}

	public String getStationId() {
		return clientId;
	}

	// convert to string for debugging purposes
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("clientId: '" + clientId);
		// Lane numbers are printed as zero-based indexes, e.g. "clientId: '0123'; lanes: 0, 2".
		int[] ln = this.getActiveLanes();
		result.append("'; lanes: ");
		for (int i = 0; i < ln.length; i++) {
			if (i > 0)
				result.append(", ");
			result.append(ln[i]);
		}
		return result.toString();
	}

	private void decodeDescriptionLine(String value) {
		// The "site " test ignores case, but the offsets assume the word starts the line. For
		// "SITE 0123 Main Rd" the first space at or after position 6 is at 9, giving clientId
		// "0123" and description "Main Rd". If there is no such space, neither field is set.
		if (value.toLowerCase().indexOf("site ") > -1) {
			int i = value.indexOf(' ', 6);
			if (i > -1) {
				clientId = value.substring(5, i).trim();
				description = value.substring(i).trim();
			}
		} else
			description = value;
	}

	private void decodeMEMLine1(String line) throws Exception {
		// Each flag byte is two hex digits, and the three bytes are separated by one character.
		_MEMCLS = new MEMCLS(line.substring(0, 2));
		_MEMPDS = new MEMPDS(line.substring(3, 5));
		_MEMTPS = new MEMTPS(line.substring(6, 8));
	}

	private void decodeMEMLine2(String line) throws Exception {
		_MEMCPT = new MEMCPT(line.substring(0, 2));
		_MEMCOM = new MEMCOM(line.substring(3, 5));
	}

	private void decodeVariousOtherConfig(String line) {
		// Each value is a single hex digit, taken from the second and fourth characters.
		unitType = Integer.parseInt(line.substring(1, 2), 16);
		emissionType = Integer.parseInt(line.substring(3, 4), 16);
	}

	// decodes MM DD YY HH MM SS into epoch milliseconds (0 if the date is all zeros)
	private long decodeDateLine(String line) {
		int[] date = new int[6];
		// Month, day and year sit at columns 0-7, and hour, minute and second at columns 10-17, so
		// the line needs at least 18 characters.
		date[0] = Integer.parseInt(line.substring(0, 2));
		date[1] = Integer.parseInt(line.substring(3, 5));
		date[2] = Integer.parseInt(line.substring(6, 8));
		date[3] = Integer.parseInt(line.substring(10, 12));
		date[4] = Integer.parseInt(line.substring(13, 15));
		date[5] = Integer.parseInt(line.substring(16, 18));

		// Only the date part is tested, so a zero date with a nonzero time still yields 0.
		if (date[0] + date[1] + date[2] == 0)
			return 0;
		// The month is passed minus one, so "03" becomes 2; the two-digit year goes through
		// TimeUtils.fixY2K first.
		return TimeUtils.newCalendar(TimeUtils.fixY2K(date[2]), date[0] - 1, date[1],
				date[3], date[4], date[5], 0).getTimeInMillis();
	}

	private void decodeLaneConfig(String line, boolean first8OrLast8) {
		// Two hex digits form one byte, read from the least significant bit up. "05" is binary
		// 101, which activates indexes 0 and 2, or 8 and 10 for the second half.
		int value = Integer.parseInt(line.substring(0, 2), 16);
		for (int i = 0; i < 8; i++) {
			int index = (first8OrLast8 ? 0 : 8) + i;
			laneConfig[index] = (value & 1) == 1;
			value >>= 1;
		}
	}

	private void decodeCATMEM(String line) {
		for (int i = 0; i < 7; i++) {
			// The fields sit every five characters, at columns 0-3, 5-8 and so on up to 30-33, so
			// the line needs at least 39 characters for CATMEMV.
			CATMEM[i] = Integer.parseInt(line.substring(i * 5, i * 5 + 4), 16);
		}
		CATMEMV = Integer.parseInt(line.substring(35, 39), 16);
	}

	private void decodeVehicleCount(String line) {
		// The eight hex digits are parsed as a signed int, so any value above 7FFFFFFF makes
		// parseInt throw NumberFormatException.
		vehicleCount = Integer.parseInt(line.substring(0, 8), 16);
	}

	public long getAcquisitionTime() {
		return acquisitionDate;
	}

	/**
	 * If the first vehicle was at 09:00 and acquisition at 10:00, the result is 3,600,000 ms.
	 */
	public long getTimeFromFirstVehToAcquisition() {
		if (firstVehicleDate == 0)
			return 0;
		return acquisitionDate - firstVehicleDate;
	}

	public long getFirstVehicleTime() {
		return firstVehicleDate;
	}

	public long getLastVehicleTime() {
		return lastVehicleDate;
	}

	/**
	 * Only a unit type of exactly 1 gives true; 0 and any other value give false.
	 */
	public boolean metricOrUSC() {
		return unitType == 1;
	}

	public String getDescription() {
		return description;
	}

	public int vehicleCount() {
		return vehicleCount;
	}

	public void addData(String[] lines) throws Exception {
		// A non-empty entry at index 3 means one extra line is present. Entries 2 through length-2
		// shift up by one, so index 2 appears twice and the last entry is dropped, and the fixed
		// indexes in addLine line up again. The caller's array is changed in place, and it needs
		// at least four entries.
		if (lines[3].length() != 0) { // Shift more lines to fit
			// the last.
			for (int i = lines.length - 2; i > 1; i--)
				lines[i + 1] = lines[i];
		}
		for (int i = 0; i < lines.length; i++)
			addLine(i, lines[i]);
	}

	private void addLine(int index, String line) throws Exception {
		// Indexes 1-3, 8 and anything above 14 are ignored.
		switch (index) {
		case 0:
			decodeDescriptionLine(line);
			break;
		case 4:
			acquisitionDate = decodeDateLine(line);
			break;
		case 5:
			decodeMEMLine1(line);
			break;
		case 6:
			decodeLaneConfig(line, true);
			break;
		case 7:
			decodeVariousOtherConfig(line);
			break;
		case 9:
			firstVehicleDate = decodeDateLine(line);
			break;
		case 10:
			lastVehicleDate = decodeDateLine(line);
			break;
		case 11:
			decodeMEMLine2(line);
			break;
		case 12:
			decodeLaneConfig(line, false);
			break;
		case 13:
			decodeCATMEM(line);
			break;
		case 14:
			decodeVehicleCount(line);
			break;
		default:
			break;
		}
	}

	// create a schema containing all of the fields that are enabled in
	// the header
	public DecomECMSchema buildStorageSchema() {
		// Each enabled field is added at most once, in a fixed sequence. The date and time groups
		// come first, then the counters, classification, timing and weights.
		DecomECMSchema result = new DecomECMSchema(config);
		if (_MEMTPS.Date()) {
			// Bit 4 of MEMCOM selects month-day-year order; when it is clear the order is
			// day-month-year.
			if (_MEMCOM.Date_format()) {
				result.addField(result.MO); // mm
				result.addField(result.DA); // dd
				result.addField(result.YE); // yy
			} else {
				result.addField(result.DA); // dd
				result.addField(result.MO); // mm
				result.addField(result.YE); // yy
			}
		}
		if (_MEMTPS.Time()) {
			result.addField(result.HO); // hh
			result.addField(result.MI); // mm
			result.addField(result.SE); // ss
		}
		if (_MEMCOM.Hundredth_of_second())
			result.addField(result.HU);
		if (_MEMCPT.Vehicle_number_Lane())
			result.addField(result.VHNUML);
		if (_MEMCPT.Vehicle_number_Station())
			result.addField(result.VHNUMS);
		if (_MEMCLS.CHOIXPZ())
			result.addField(result.PZ);
		if (_MEMCLS.Number_of_axles_found_on_P2())
			result.addField(result.A2);
		if (_MEMCLS.Number_of_axles_found_on_P1())
			result.addField(result.A1);
		if (_MEMCLS.Number_of_axles_found_on_P1_and_P2())
			result.addField(result.A3);
		if (_MEMCPT.Direction_of_the_vehicle())
			result.addField(result.DI);
		if (_MEMCPT.Station_number())
			result.addField(result.SN);
		if (_MEMCLS.Motorway_lane_number())
			result.addField(result.LN);
		if (_MEMCLS.VALID())
			result.addField(result.VAL);
		if (_MEMCOM.VIO1())
			result.addField(result.VIO1);
		if (_MEMCOM.VIO2())
			result.addField(result.VIO2);
		if (_MEMCPT.Type_of_the_vehicle())
			result.addField(result.TC);
		if (_MEMCLS.Category())
			result.addField(result.CA);
		if (_MEMCPT.Sub_category())
			result.addField(result.ca);
		if (_MEMCPT.Statistical_category())
			result.addField(result.SC);
		// When bits 1 and 2 of MEMCOM are both set, the single GR81 field replaces GR41 and GR85.
		if (_MEMCOM.Axle_sets_8_to_1()) {
			result.addField(result.GR81);
		} else {
			if (_MEMCOM.Axle_sets_4_to_1())
				result.addField(result.GR41);
			if (_MEMCOM.Axle_sets_8_to_5())
				result.addField(result.GR85);
		}
		if (_MEMTPS.Time_since_passage_of_preceding_veh()) {
			// Bit 6 of MEMTPS selects PRVVHMS instead of PRVVHS.
			if (_MEMTPS.Unit_of_B2())
				result.addField(result.PRVVHMS);
			else
				result.addField(result.PRVVHS);
		}
		if (_MEMTPS.Time_of_the_presence_of_a_vehicle_on_the_loop())
			result.addField(result.PRES);
		if (_MEMTPS.Speed_of_the_vehicle())
			result.addField(result.SPEE);
		if (_MEMCPT.Inter_vehicle_distance())
			result.addField(result.VHVHDT);
		if (_MEMCLS.Length_of_the_vehicle()) {
			// Bit 5 of MEMCOM selects LENG_3 over LENG_2.
			if (_MEMCOM.Format_of_the_vehicle_length())
				result.addField(result.LENG_3);
			else
				result.addField(result.LENG_2);
		}
		if (_MEMCOM.ESAL_Coefficient())
			result.addField(result.ESAL);
		if (_MEMTPS.Sum_of_the_distances_between_axles())
			result.addField(result.TODT);
		if (_MEMPDS.Total_weight_of_the_vehicle_on_P2())
			result.addField(result.TWT2);
		if (_MEMPDS.Total_weight_of_the_vehicle_on_P1())
			result.addField(result.TWT1);
		if (_MEMPDS.Total_weight_of_the_vehicle_on_P1_P2())
			result.addField(result.TWT3);
		if (_MEMTPS.Distance_between_axles())
			result.addField(result.DTB1);
		if (_MEMPDS.Axles_weight_of_the_vehicle_on_P2())
			result.addField(result.WT12);
		if (_MEMPDS.Axles_weight_of_the_vehicle_on_P1())
			result.addField(result.WT11);
		if (_MEMPDS.Axles_weight_of_the_vehicle_on_P1_P2())
			result.addField(result.WT13);

		return result;
	}

	public int countLanes() {
		int result = 0;
		for (int i = 0; i < laneConfig.length; i++)
			if (laneConfig[i])
				result++;
		return result;
	}

	public int[] getActiveLanes() {
		// The array is sized by countLanes, so every slot is filled, with indexes in ascending
		// order. Lanes 0 and 2 set give [0, 2].
		int[] result = new int[countLanes()];
		int index = 0;
		for (int i = 0; i < laneConfig.length; i++)
			if (laneConfig[i]) {
				result[index] = i;
				index++;
			}
		return result;
	}

	public TrafficMonitoringStation toStation() {
		int[] activeLanes = getActiveLanes();
		// Storage type, classifier and speed limit are fixed values that do not depend on the
		// header.
		TrafficMonitoringStation result = new TrafficMonitoringStation(0);
		result.setClientID(clientId);
		result.setDescription(description);
		result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
		result.setVolClassWIM(true, true, true, true);

		result.setVehicleClassifier("fhwaschemef");

		for (int i = 0; i < activeLanes.length; i++) {
			// Lane indexes are zero-based, but station positions start at one, so index 0 becomes
			// position 1.
			LoggingPosition lp = result.addPosition(0, activeLanes[i] + 1, activeLanes[i] + 1, "5", "1");
			lp.setMainFrontRamp(LanePurpose.mainlane);
		}
		result.setSpeedLimit(104.607360);

		return result;
	}

	// eight bit flags decoded from a hex string, least significant bit first
	class ByteEncodedVariable {
		private int originalHex;
		protected boolean[] bits;

		public ByteEncodedVariable(String _bytes) throws Exception {
			bits = new boolean[8];
			// The whole string is parsed, but only its low eight bits are kept. "1FF" therefore
			// yields the same flags as "FF".
			originalHex = Integer.parseInt(_bytes, 16);
			int remaining = originalHex;
			for (int i = 0; i < bits.length; i++) {
				bits[i] = (remaining & 1) == 1;
				remaining >>= 1;
			}
		}
	}

	/**
	 * MEMCLS variable
	 */
	class MEMCLS extends ByteEncodedVariable {
		public MEMCLS(String _byte) throws Exception {
			super(_byte);
		}

		public boolean CHOIXPZ() {
			return bits[0];
		}

		public boolean Number_of_axles_found_on_P2() {
			return bits[1];
		}

		public boolean Number_of_axles_found_on_P1() {
			return bits[2];
		}

		public boolean Number_of_axles_found_on_P1_and_P2() {
			return bits[3];
		}

		public boolean Motorway_lane_number() {
			return bits[4];
		}

		public boolean VALID() {
			return bits[5];
		}

		public boolean Category() {
			return bits[6];
		}

		public boolean Length_of_the_vehicle() {
			return bits[7];
		}
	}

	/**
	 * MEMPDS variable
	 */
	class MEMPDS extends ByteEncodedVariable {
		public MEMPDS(String _byte) throws Exception {
			super(_byte);
		}

		public boolean Total_weight_of_the_vehicle_on_P2() {
			return bits[0];
		}

		public boolean Total_weight_of_the_vehicle_on_P1() {
			return bits[1];
		}

		public boolean Total_weight_of_the_vehicle_on_P1_P2() {
			return bits[2];
		}

		public boolean Axles_weight_of_the_vehicle_on_P2() {
			return bits[3];
		}

		public boolean Axles_weight_of_the_vehicle_on_P1() {
			return bits[4];
		}

		public boolean Axles_weight_of_the_vehicle_on_P1_P2() {
			return bits[5];
		}
	}

	class MEMTPS extends ByteEncodedVariable {
		public MEMTPS(String _byte) throws Exception {
			super(_byte);
		}

		public boolean Date() {
			return bits[0];
		}

		public boolean Time() {
			return bits[1];
		}

		public boolean Time_since_passage_of_preceding_veh() {
			return bits[2];
		}

		public boolean Time_of_the_presence_of_a_vehicle_on_the_loop() {
			return bits[3];
		}

		public boolean Speed_of_the_vehicle() {
			return bits[4];
		}

		public boolean Distance_between_axles() {
			return bits[5];
		}

		public boolean Unit_of_B2() {
			return bits[6];
		}

		public boolean Sum_of_the_distances_between_axles() {
			return bits[7];
		}
	}

	/**
	 * MEMCPT
	 */
	class MEMCPT extends ByteEncodedVariable {
		public MEMCPT(String _byte) throws Exception {
			super(_byte);
		}

		public boolean Direction_of_the_vehicle() {
			return bits[0];
		}

		public boolean Sub_category() {
			return bits[1];
		}

		public boolean Vehicle_number_Station() {
			return bits[2];
		}

		public boolean Inter_vehicle_distance() {
			return bits[3];
		}

		public boolean Station_number() {
			return bits[4];
		}

		public boolean Type_of_the_vehicle() {
			return bits[5];
		}

		public boolean Statistical_category() {
			return bits[6];
		}

		public boolean Vehicle_number_Lane() {
			return bits[7];
		}
	}

	class MEMCOM extends ByteEncodedVariable {
		public MEMCOM(String _bytes) throws Exception {
			super(_bytes);
		}

		public boolean VIO1() {
			return bits[0];
		}

		public boolean Axle_sets_4_to_1() {
			return bits[1];
		}

		public boolean Axle_sets_8_to_5() {
			return bits[2];
		}

		public boolean Axle_sets_8_to_1() {
			// True only when both bits 1 and 2 are set, so it overlaps with the two accessors
			// above.
			return bits[1] && bits[2];
		}

		public boolean ESAL_Coefficient() {
			return bits[3];
		}

		public boolean Date_format() {
			return bits[4];
		}

		public boolean Format_of_the_vehicle_length() {
			return bits[5];
		}

		public boolean VIO2() {
			return bits[6];
		}

		public boolean Hundredth_of_second() {
			return bits[7];
		}
	}
}
