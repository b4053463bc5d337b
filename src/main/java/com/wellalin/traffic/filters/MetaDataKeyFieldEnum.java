/*
 * Maps each standard metadata key to its column index in a MetaDataFieldList's KeyFields, where -1
 * means the key is absent. Each constant overrides has, getIndex and setIndex for its own
 * KeyFields field, and getValue combines them to read that field's value from the list.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.filters.MetaDataFieldList.KeyFields;

/**
 * What are the collected meta-fields which are useful to have as a standard?
 *
 */
public enum MetaDataKeyFieldEnum {

	/**
	 * Fixed at index 0, so has is always true and setIndex ignores the column.
	 */
	stationID {	// always field 0, cannot be moved

		@Override
		public boolean has(KeyFields f) {
			return true;
		}

		@Override
		public int getIndex(KeyFields f) {
			return f.stationID;
		}

		@Override
		public void setIndex(KeyFields f, int col) {
		}
	}, 
	collectionDate {
		@Override
		public boolean has(KeyFields f) {
			return f.collectionDate>-1;
		}

		@Override
		public int getIndex(KeyFields f) {
			return f.collectionDate;
		}

		@Override
		public void setIndex(KeyFields f, int col) {
			f.collectionDate = col;
		}
	},
	vehicleCount {
		@Override
		public boolean has(KeyFields f) {
			return f.vehicleCount>-1;
		}

		@Override
		public int getIndex(KeyFields f) {
			return f.vehicleCount;
		}

		@Override
		public void setIndex(KeyFields f, int col) {
			f.vehicleCount = col;
		}
	},
	road {
		@Override
		public boolean has(KeyFields f) {
			return f.road>-1;
		}

		@Override
		public int getIndex(KeyFields f) {
			return f.road;
		}

		@Override
		public void setIndex(KeyFields f, int col) {
			f.road = col;
		}
	},
	description {
		@Override
		public boolean has(KeyFields f) {
			return f.description>-1;
		}

		@Override
		public int getIndex(KeyFields f) {
			return f.description;
		}

		@Override
		public void setIndex(KeyFields f, int col) {
			f.description = col;
		}
	},
	firmwareVn {
		@Override
		public boolean has(KeyFields f) {
			return f.firmwareVn>-1;
		}

		@Override
		public int getIndex(KeyFields f) {
			return f.firmwareVn;
		}

		@Override
		public void setIndex(KeyFields f, int col) {
			f.firmwareVn = col;
		}
	},
	serialNo {
		@Override
		public boolean has(KeyFields f) {
			return f.serialNo>-1;
		}

		@Override
		public int getIndex(KeyFields f) {
			return f.serialNo;
		}

		@Override
		public void setIndex(KeyFields f, int col) {
			f.serialNo = col;
		}
	};

	/**
	 * True only when the key has been given a column, which for every key but stationID means an
	 * index above -1.
	 */
	public abstract boolean has(KeyFields f);

	public abstract int getIndex(KeyFields f);
	public abstract void setIndex(KeyFields f, int col);

	public Object getValue(MetaDataFieldList cpfield) {
		// no field referenced?
		if (!has(cpfield.keyFields)) return null;
		int index = getIndex(cpfield.keyFields);
		// Only indexes above 0 are read, so stationID, at 0, always yields null here and is read
		// through getStationId instead; a key at index 3 returns the value of field 3.
		if (index>0) return cpfield.getField(index).value;
		return null;
	}

}
