package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The values the axle group records of a file hold (the VG header record), in the order they are
 * written.
 */
public class AxleGroupRecordDef implements Iterable<AxleGroupFieldsEnum> {

	public final List<AxleGroupFieldsEnum> fields = new ArrayList<AxleGroupFieldsEnum>();

	/** Adds the field unless it is there already. */
	public void addField(AxleGroupFieldsEnum field) {
		if (!fields.contains(field)) {
			fields.add(field);
		}
	}

	/** @return true when the file records axle groups */
	public boolean isRecording() {
		return !fields.isEmpty();
	}

	@Override
	public Iterator<AxleGroupFieldsEnum> iterator() {
		return fields.iterator();
	}
}
