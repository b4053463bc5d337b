/*
 * Describes the layout of ECM vehicle records as a catalogue of fields, each with a numeric id, a
 * size, a group and a meaning. Every field registers itself in an id-indexed table when the schema
 * is built. Callers then pick fields by id with addField, in the order they appear in the data,
 * which splits them into a vehicle list and a per-axle list. getSize uses those lists to compute a
 * record's length. Each ECM_FIELD copies a decoded value into the matching member of an ECMRecord
 * or of one of its axle records.
 */
package com.caldelin.wim.ecm;

public class DecomECMSchema {

	/**
	 * Maps a field's numeric ID to the field, so its length must exceed the largest ID (WT13 at
	 * 2130). It is declared before the field constants because those initializers write into it
	 * while they run, in declaration order.
	 */
	private final ECM_FIELD[] allFields = new ECM_FIELD[2201];

	/**
	 * Arguments are text id, numeric id, size, group, meaning and optional extra info. The numeric
	 * id is also the slot in allFields, so two fields sharing an id would leave only the later one
	 * reachable there.
	 */
	public ECM_FIELD DA = ECM_FIELD.newField(this, "DA", 100, 1, "MEMTPS",
			"Day");
	public ECM_FIELD MO = ECM_FIELD.newField(this, "MO", 110, 1, "MEMTPS",
			"Month");
	public ECM_FIELD YE = ECM_FIELD.newField(this, "YE", 120, 1, "MEMTPS",
			"Year");
	public ECM_FIELD HO = ECM_FIELD.newField(this, "HO", 130, 1, "MEMTPS",
			"Hour");
	public ECM_FIELD MI = ECM_FIELD.newField(this, "MI", 140, 1, "MEMTPS",
			"Minute");
	public ECM_FIELD SE = ECM_FIELD.newField(this, "SE", 150, 1, "MEMTPS",
			"Second");
	public ECM_FIELD HU = ECM_FIELD.newField(this, "HU", 160, 1, "MEMCOM",
			"Hundredth of second");
	public ECM_FIELD VHNUML = ECM_FIELD.newField(this, "VHNUML", 190, 4,
			"MEMCPT", "Vehicle number / Lane");
	public ECM_FIELD VHNUMS = ECM_FIELD.newField(this, "VHNUMS", 200, 4,
			"MEMCPT", "Vehicle number / Station");
	public ECM_FIELD PZ = ECM_FIELD.newField(this, "PZ", 300, 1, "MEMCLS",
			"CHOIXPZ ? Piezo(s) used for calculation of weight",
			"\"11\" --> P1 and P2. \"10\" --> P1. \"01\" --> P2. \"00\" --> None");
	public ECM_FIELD A2 = ECM_FIELD.newField(this, "A2", 400, 1, "MEMCLS",
			"Number of axles on P2", "Always stored");
	public ECM_FIELD A1 = ECM_FIELD.newField(this, "A1", 410, 1, "MEMCLS",
			"Number of axles on P1", "Always stored");
	public ECM_FIELD A3 = ECM_FIELD.newField(this, "A3", 420, 1, "MEMCLS",
			"Number of axles on P1/P2");
	public ECM_FIELD DI = ECM_FIELD.newField(this, "DI", 500, 1, "MEMCPT",
			"Direction of the vehicle",
			"\"12\" --> normal direction. \"21\" --> opposite direction");
	public ECM_FIELD SN = ECM_FIELD.newField(this, "SN", 505, 1, "MEMCPT",
			"Number of the station");
	public ECM_FIELD LN = ECM_FIELD.newField(this, "LN", 510, 1, "MEMCLS",
			"Number of the lane");
	public ECM_FIELD VAL = ECM_FIELD.newField(this, "VAL", 600, 2, "MEMCLS",
			"Validity of the measurements");
	public ECM_FIELD VIO1 = ECM_FIELD.newField(this, "VIO1", 610, 2, "MEMCOM",
			"Violation(s) 1");
	public ECM_FIELD VIO2 = ECM_FIELD.newField(this, "VIO2", 620, 2, "MEMCOM",
			"Violation(s) 2");
	public ECM_FIELD TC = ECM_FIELD.newField(this, "TC", 690, 1, "MEMCPT",
			"Type of vehicle", "X0 --> Truck. 0X --> Car.");
	public ECM_FIELD CA = ECM_FIELD.newField(this, "CA", 700, 1, "MEMCLS",
			"Category");
	public ECM_FIELD ca = ECM_FIELD.newField(this, "ca", 710, 1, "MEMCPT",
			"Sub-category");
	public ECM_FIELD SC = ECM_FIELD.newField(this, "SC", 720, 1, "MEMCPT",
			"Statistical category");
	public ECM_FIELD GR41 = ECM_FIELD.newField(this, "GR41", 750, 2, "MEMCOM",
			"Axles group 4 to 1");
	public ECM_FIELD GR85 = ECM_FIELD.newField(this, "GR85", 760, 2, "MEMCOM",
			"Axles group 8 to 5");
	public ECM_FIELD GR81 = ECM_FIELD
			.newField(
					this,
					"GR81",
					770,
					4,
					"MEMCOM",
					"Axles group 8 to 1",
					"\"-000---0--0> => GR41=\"0311\".  -00---00--0> => GR41=\"0221\"");
	public ECM_FIELD PRVVHS = ECM_FIELD
			.newField(this, "PRVVHS", 800, 4, "MEMTPS",
					"Time since the preceding vehicle in second");
	public ECM_FIELD PRVVHMS = ECM_FIELD.newField(this, "PRVVHMS", 810, 4,
			"MEMTPS", "Time since the preceding vehicle in millisecond");
	public ECM_FIELD PRES = ECM_FIELD.newField(this, "PRES", 820, 2, "MEMTPS",
			"Time of presence");
	public ECM_FIELD SPEE = ECM_FIELD.newField(this, "SPEE", 900, 2, "MEMTPS",
			"Speed");
	public ECM_FIELD VHVHDT = ECM_FIELD.newField(this, "VHVHDT", 1000, 4,
			"MEMCPT", "Inter vehicle distance");
	public ECM_FIELD LENG_2 = ECM_FIELD.newField(this, "LENG_2", 1020, 2,
			"MEMCOM", "Length on 1 word (2 bytes)");
	public ECM_FIELD LENG_3 = ECM_FIELD.newField(this, "LENG_3", 1030, 3,
			"MEMCOM", "Length on 3 bytes");
	public ECM_FIELD ESAL = ECM_FIELD.newField(this, "ESAL", 1050, 2, "MEMCOM",
			"Esal coefficient");
	public ECM_FIELD TODT = ECM_FIELD.newField(this, "TODT", 1100, 2,
			"MEMTPS", "Total distance: 1st axle - last axle");
	public ECM_FIELD TWT2 = ECM_FIELD.newField(this, "TWT2", 1120, 2, "MEMPDS",
			"Total weight on P2");
	/**
	 * Declaration order does not have to follow ID order, because registration is by ID and not by
	 * position.
	 */
	public ECM_FIELD TWT1 = ECM_FIELD.newField(this, "TWT1", 1110, 2, "MEMPDS",
			"Total weight on P1");
	public ECM_FIELD TWT3 = ECM_FIELD.newField(this, "TWT3", 1130, 2, "MEMPDS",
			"Total weight on P1/P2");
	/**
	 * IDs from 2100 (DTB1) upward are treated as per-axle fields by addField(ECM_FIELD); every
	 * lower ID is a vehicle field.
	 */
	public ECM_FIELD DTB1 = ECM_FIELD.newField(this, "DTB1", 2100, 2,
			"MEMTPS", "Distance: bumper - 1st axle");
	public ECM_FIELD WT12 = ECM_FIELD
			.newField(this, "WT12", 2120, 2, "MEMPDS",
					"First axle weight on P2");
	public ECM_FIELD WT11 = ECM_FIELD
			.newField(this, "WT11", 2110, 2, "MEMPDS",
					"First axle weight on P1");
	public ECM_FIELD WT13 = ECM_FIELD.newField(this, "WT13", 2130, 2,
			"MEMPDS", "First axle weight on P1/P2");

	/**
	 * Only read when the LN value is stored, to offset the lane number.
	 */
	private ECMLaneConfiguration config;

	public DecomECMSchema(ECMLaneConfiguration config) {
		this.config = config;
	}

	public ECMLaneConfiguration getConfig() {
		return config;
	}

	/**
	 * Holds one field's metadata plus a back-reference to its schema, which the setters use to
	 * recognise which field they are by comparing IDs.
	 */
	public static class ECM_FIELD {
		private DecomECMSchema schema;

		public int ID;
		public String TEXTID;
		public int SIZE;
		public String GROUP;
		public String MEANING;
		public String EXTRA_INFO;

		public static ECM_FIELD newField(DecomECMSchema schema, String textId,
				int id, int size, String group, String meaning) {
			return newField(schema, textId, id, size, group, meaning, null);
		}

		/**
		 * Registers the new field in the schema's allFields at its ID, so every field built here
		 * becomes reachable through getFieldFromId and addField(int).
		 */
		public static ECM_FIELD newField(DecomECMSchema schema, String textId,
				int id, int size, String group, String meaning,
				String extraInfo) {
			ECM_FIELD result = new ECM_FIELD();
			result.schema = schema;
			result.TEXTID = textId;
			result.ID = id;
			result.SIZE = size;
			result.GROUP = group;
			result.MEANING = meaning;
			result.EXTRA_INFO = extraInfo;

			schema.allFields[id] = result;
			return result;
		}

		/**
		 * Set the record member corresponding to this field.
		 * 
		 * @param fieldValue
		 *            The field value to set
		 * @param rec
		 *            The ECMRecord to set the field value for.
		 */
		public void setVehicleFieldValue(int fieldValue, ECMRecord rec) {
			// Matches this field's ID against each vehicle field in turn. LN is the one case that
			// changes the value: it adds the configuration's getAddValueMem, so with raw 2 and an
			// add value of 1 the record gets lane 3. IDs with no branch, such as the axle fields,
			// leave the record untouched.
			if (ID == schema.DA.ID)
				rec.DA = fieldValue;
			else if (ID == schema.MO.ID)
				rec.MO = fieldValue;
			else if (ID == schema.YE.ID)
				rec.YE = fieldValue;
			else if (ID == schema.HO.ID)
				rec.HO = fieldValue;
			else if (ID == schema.MI.ID)
				rec.MI = fieldValue;
			else if (ID == schema.SE.ID)
				rec.SE = fieldValue;
			else if (ID == schema.HU.ID)
				rec.HU = fieldValue;
			else if (ID == schema.VHNUML.ID)
				rec.VHNUML = fieldValue;
			else if (ID == schema.VHNUMS.ID)
				rec.VHNUMS = fieldValue;
			else if (ID == schema.PZ.ID)
				rec.PZ = fieldValue;
			else if (ID == schema.A2.ID)
				rec.A2 = fieldValue;
			else if (ID == schema.A1.ID)
				rec.A1 = fieldValue;
			else if (ID == schema.A3.ID)
				rec.A3 = fieldValue;
			else if (ID == schema.DI.ID)
				rec.DI = fieldValue;
			else if (ID == schema.SN.ID)
				rec.SN = fieldValue;
			else if (ID == schema.LN.ID)
				rec.LN = fieldValue + schema.getConfig().getAddValueMem();
			else if (ID == schema.VAL.ID)
				rec.VAL = fieldValue;
			else if (ID == schema.VIO1.ID)
				rec.VIO1 = fieldValue;
			else if (ID == schema.VIO2.ID)
				rec.VIO2 = fieldValue;
			else if (ID == schema.TC.ID)
				rec.TC = fieldValue;
			else if (ID == schema.CA.ID)
				rec.CA = fieldValue;
			else if (ID == schema.ca.ID)
				rec.ca = fieldValue;
			else if (ID == schema.SC.ID)
				rec.SC = fieldValue;
			else if (ID == schema.GR41.ID)
				rec.GR41 = fieldValue;
			else if (ID == schema.GR85.ID)
				rec.GR85 = fieldValue;
			else if (ID == schema.GR81.ID)
				rec.GR81 = fieldValue;
			else if (ID == schema.PRVVHS.ID)
				rec.PRVVHS = fieldValue;
			else if (ID == schema.PRVVHMS.ID)
				rec.PRVVHMS = fieldValue;
			else if (ID == schema.PRES.ID)
				rec.PRES = fieldValue;
			else if (ID == schema.SPEE.ID)
				rec.SPEE = fieldValue;
			else if (ID == schema.VHVHDT.ID)
				rec.VHVHDT = fieldValue;
			else if (ID == schema.LENG_2.ID)
				rec.LENG_2 = fieldValue;
			else if (ID == schema.LENG_3.ID)
				rec.LENG_3 = fieldValue;
			else if (ID == schema.ESAL.ID)
				rec.ESAL = fieldValue;
			else if (ID == schema.TODT.ID)
				rec.TODT = fieldValue;
			else if (ID == schema.TWT2.ID)
				rec.TWT2 = fieldValue;
			else if (ID == schema.TWT1.ID)
				rec.TWT1 = fieldValue;
			else if (ID == schema.TWT3.ID)
				rec.TWT3 = fieldValue;
		}

		/**
		 * Counterpart for the per-axle fields. DTB1 and the WT1x fields fill the generic DTXY and
		 * WTY1 to WTY3 members, so one set of axle IDs serves every axle record. Any other ID does
		 * nothing.
		 */
		public void setAxleFieldValue(int fieldValue, ECMRecord.ECMAxleRecord axleRec) {
			if (ID == schema.DTB1.ID)
				axleRec.DTXY = fieldValue;
			else if (ID == schema.WT11.ID)
				axleRec.WTY1 = fieldValue;
			else if (ID == schema.WT12.ID)
				axleRec.WTY2 = fieldValue;
			else if (ID == schema.WT13.ID)
				axleRec.WTY3 = fieldValue;

		}
	}

	/**
	 * Selected fields in layout order, filled by addField; each counter is both the number used
	 * and the next free slot. A 61st field in either list throws ArrayIndexOutOfBoundsException.
	 */
	private ECM_FIELD[] index_vehicle = new ECM_FIELD[60];
	private int vehicleInfoFields = 0;
	private ECM_FIELD[] index_axle = new ECM_FIELD[60];
	private int axleInfoFields = 0;

	/**
	 * fieldId is a position in the selected vehicle list, not a field ID. Positions at or above
	 * numberOfVehicleInfoFields return null until filled.
	 */
	public ECM_FIELD getVehicleField(int fieldId) {
		return index_vehicle[fieldId];
	}

	/**
	 * Same as getVehicleField, but indexes the selected axle list by position.
	 */
	public ECM_FIELD getAxleField(int fieldId) {
		return index_axle[fieldId];
	}

	public int numberOfVehicleInfoFields() {
		return vehicleInfoFields;
	}

	public int numberOfAxleInfoFields() {
		return axleInfoFields;
	}

	public void addField(int fieldId) {
		// Together the two tests accept any ID up to 2130, the larger of the two bounds. Larger
		// IDs and IDs with no registered field are skipped silently, and a negative ID makes the
		// array access throw.
		if (fieldId <= DTB1.ID || fieldId <= WT13.ID) {
			if (allFields[fieldId] != null)
				addField(allFields[fieldId]);
		}
	}

	public void addField(ECM_FIELD field) {
		// No duplicate check is made, so adding the same field twice lists it twice and counts its
		// size twice in getSize.
		if (field.ID >= DTB1.ID) {
			index_axle[axleInfoFields++] = field;
		} else {
			index_vehicle[vehicleInfoFields++] = field;
		}
	}

	/**
	 * Only DTB1, the bumper to first axle distance, counts as the axle length field here.
	 */
	public boolean isAxleLengthField(int id) {
		return (id == DTB1.ID);
	}

	public ECM_FIELD getFieldFromId(int fieldId) {
		return allFields[fieldId];
	}

	/**
	 * Sums the SIZE of every selected vehicle field once, plus the sizes of the selected axle
	 * fields once per axle. For example, DA(1), MO(1) and SPEE(2) with DTB1(2) and WT11(2) and
	 * naxles = 3 give 4 + 4 * 3 = 16.
	 */
	public int getSize(int naxles) {
		int result = 0;
		for (int i = 0; i < vehicleInfoFields; i++)
			result += index_vehicle[i].SIZE;

		int sizeOfAxleRec = 0;
		for (int i = 0; i < axleInfoFields; i++)
			sizeOfAxleRec += index_axle[i].SIZE;

		// With naxles = 0 only the vehicle part is counted.
		return result + sizeOfAxleRec * naxles;
	}

	@Override
	public String toString() {
		// Lists only the selected vehicle fields' text ids, separated by single spaces and in the
		// order they were added; axle fields are left out.
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < vehicleInfoFields; i++) {
			if (i > 0)
				result.append(' ');
			result.append(index_vehicle[i].TEXTID);
		}
		return result.toString();
	}
}
