package solvedex.traffic.formats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The values the axle records of a file hold (the VA header record), in the order they are
 * written.
 */
public class AxleRecordDef implements Iterable<AxleFieldsEnum> {

	public final List<AxleFieldsEnum> fields = new ArrayList<AxleFieldsEnum>();

	/** Adds the field unless it is there already. */
	public void addField(AxleFieldsEnum field) {
		if (!fields.contains(field)) {
			fields.add(field);
		}
	}

	public boolean contains(AxleFieldsEnum field) {
		return fields.contains(field);
	}

	/** @return true when the file records axles */
	public boolean isRecording() {
		return !fields.isEmpty();
	}

	@Override
	public Iterator<AxleFieldsEnum> iterator() {
		return fields.iterator();
	}
}
