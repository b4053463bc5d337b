package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The values one kind of record of a file holds (a VV, VA or VG header record), in the order they
 * are written.
 */
public class FieldsRecordDef<F> implements Iterable<F> {

	/**
	 * The list is public, and adding to it directly skips the duplicate check in addField.
	 */
	public final List<F> fields = new ArrayList<F>();

	/** Adds the field unless it is there already. */
	public void addField(F field) {
		// equals decides what counts as a duplicate, and a field keeps its first position.
		if (!fields.contains(field)) {
			fields.add(field);
		}
	}

	public boolean contains(F field) {
		return fields.contains(field);
	}

	/** @return true when the file has records of this kind */
	public boolean isRecording() {
		return !fields.isEmpty();
	}

	@Override
	public Iterator<F> iterator() {
		return fields.iterator();
	}
}
