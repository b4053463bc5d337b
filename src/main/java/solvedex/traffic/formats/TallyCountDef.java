package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The values that the tallies of a file record (the TF header record), in the order they are
 * written. Besides the fields of the {@link TrafficMonitoringTallyFieldNamespace}, a file may
 * record values under names of its own (user-defined fields).
 */
public class TallyCountDef implements Iterable<TallyCountField> {

	/**
	 * A value recorded under a name of the file's own, held in
	 * {@link VehicleTallyRec#userdefined}. It has no unit.
	 */
	public static class UserDefinedField implements TallyCountField {
		private final String name;
		private final int decimals;

		public UserDefinedField(String name, int decimals) {
			this.name = name;
			this.decimals = decimals;
		}

		@Override
		public String getId() {
			return name;
		}

		@Override
		public String getDescription() {
			return name;
		}

		@Override
		public int getDecimals() {
			return decimals;
		}

		@Override
		public Number get(VehicleTallyRec tally, UnitsUsed units) {
			return tally.userdefined.getValue(name);
		}

		@Override
		public void set(Number value, UnitsUsed units, VehicleTallyRec tally) {
			// A null value is passed on as null.
			tally.userdefined.setValue(name, (value != null) ? value.doubleValue() : null);
		}

		@Override
		public void add(Number value, VehicleTallyRec tally) {
			Double old = tally.userdefined.getValue(name);
			// An absent value counts as 0. A null value fails on doubleValue().
			tally.userdefined.setValue(name, ((old != null) ? old : 0.0) + value.doubleValue());
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final List<TallyCountField> fields = new ArrayList<TallyCountField>();

	/** Adds the field unless a field with its ID is there already. */
	public void addField(TallyCountField field) {
		// IDs are unique, so adding a second field with a known ID is ignored.
		if (getField(field.getId()) == null) {
			fields.add(field);
		}
	}

	/**
	 * @return the field with the ID: the one there already, or a new user-defined field written
	 *         without decimals
	 */
	public TallyCountField addField(String name) {
		return addField(name, 0);
	}

	/**
	 * @return the field with the ID: the one there already, or a new user-defined field written
	 *         with the decimals
	 */
	public TallyCountField addField(String name, int decimals) {
		// An existing field is returned as it is, and the decimals given here are then ignored.
		TallyCountField result = getField(name);
		if (result == null) {
			result = new UserDefinedField(name, decimals);
			fields.add(result);
		}
		return result;
	}

	/** @return true when a field was removed */
	public boolean removeField(TallyCountField field) {
		TallyCountField f = getField(field.getId());
		// This matches by ID, so another instance with the same ID removes the stored field.
		return (f != null) && fields.remove(f);
	}

	/** @return true when a field with the field's ID is recorded */
	public boolean contains(TallyCountField field) {
		return getField(field.getId()) != null;
	}

	/** @return the field with the ID, or null */
	public TallyCountField getField(String id) {
		for (TallyCountField f : fields) {
			// The ID comparison is exact and case-sensitive.
			if (f.getId().equals(id)) {
				return f;
			}
		}
		return null;
	}

	/** @return the field at the position, from 0 */
	public TallyCountField getField(int index) {
		// An index outside 0 to size()-1 throws IndexOutOfBoundsException.
		return fields.get(index);
	}

	public int size() {
		return fields.size();
	}

	@Override
	public Iterator<TallyCountField> iterator() {
		return fields.iterator();
	}
}
