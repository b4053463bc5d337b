package solvedex.formats.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of the computation of one report fragment: its ID and named properties that describe
 * how it was computed.
 */
public class FragmentComputationOptions {

	/**
	 * A property name and its value as text (null for a null value).
	 */
	public static class FragmentComputationProperty {
		public final String name;
		/**
		 * The value is not final, so setFragmentProperty can replace it in place while the
		 * property keeps its position.
		 */
		public String value;

		private FragmentComputationProperty(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public final String fragmentID;
	private final List<FragmentComputationProperty> properties = new ArrayList<FragmentComputationProperty>();

	public FragmentComputationOptions(String fragmentID) {
		this.fragmentID = fragmentID;
	}

	/**
	 * Sets a property, replacing the value of one of the same name.
	 */
	public void setFragmentProperty(String name, Object value) {
		// Values are kept as their toString text, and null stays null.
		String text = value == null ? null : value.toString();
		// Names are unique in the list. Setting an existing name replaces its value without moving
		// it.
		for (FragmentComputationProperty p : properties) {
			if (p.name.equals(name)) {
				p.value = text;
				return;
			}
		}
		properties.add(new FragmentComputationProperty(name, text));
	}

	/**
	 * @return the properties in the order they were first set
	 */
	public List<FragmentComputationProperty> getAll() {
		// The list itself is returned, not a copy, so a caller's changes show up here.
		return properties;
	}
}
