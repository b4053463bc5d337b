package solvedex.domod;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a dynamic form definition.
 *
 * @see DynamicFormData
 *
 */
public class DynamicFormField implements Comparable<DynamicFormField>
{
	public final DynamicForm parent;
	public String label;
	public DynamicFormFieldType type;
	public String units;

	public DynamicFormField(DynamicForm parent, String nm)
	{
		this.parent = parent;
		// Names are stored in lower case, so lookups in DynamicFormData must use lower-case keys.
		this.name = nm == null ? "" : nm.toLowerCase(); // IMPORTANT force lower case
	}

	public boolean notNull = false;
	public boolean permanent = false;
	public final String name;
	/** 
	 * Display order is determined by this field (smallest to biggest, or biggest to smallest, doesn't matter)
	 * and the name field.
	 */
	public int order;
	private DynamicFormFieldGroup fieldGroup = null;
	public String getFieldGroup() { return fieldGroup != null ? fieldGroup.label : null; }
	public void setFieldGroup(String value) {
		if (value != null) {
			// The parent decides whether the group already exists or must be created for this
			// label.
			fieldGroup = parent.addFieldGroup(value);
		} else {
			fieldGroup = null;
		}
	}

	public final List<DynamicFormFieldOption> options = new ArrayList<>();
	
	public void addOption(Object label_and_value)
	{
		// The option's value object doubles as its label; a null argument throws
		// NullPointerException.
		addOption(label_and_value.toString(), label_and_value);
	}

	public void addOption(String label, Object value)
	{
		DynamicFormFieldOption option = new DynamicFormFieldOption(label, value);		
		options.add(option);
	}
	
	
	public class DynamicFormFieldOption
	{
		public final String label;
		public final Object value;

		/**
		 * An entry for dynamic data fields.
		 * @param label
		 * @param value
		 */
		private DynamicFormFieldOption(String label, Object value)
		{
			this.label = label;
			this.value = value;
		}
	}
	
	@Override
	public String toString() {
		return name + " (" + label + ")";
	}

	/**
	 * Compare based on order field and then name field. 
	 * Order doesn't matter.
	 * @return same semantics as compareTo.
	 */
	@Override
	public int compareTo(DynamicFormField o)
	{
		// Subtraction can overflow when the order values lie far apart, such as near the int
		// limits.
		int result = order - o.order;
		if (result != 0) {
			return result;
		}
		return name.compareTo(o.name);
	}
}
