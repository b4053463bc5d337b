package com.wellalin.traffic.common;

import com.wellalin.traffic.ps.PsCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A code table held in memory: an id, a description and an ordered list of code values.
 * Tables made from a {@link PsCodes.SystemCode} are system defined.
 */
public class CodeTableImpl implements CodeTable {

	private final String id;
	private final String description;
	private final long gcid;
	private final CodeTableApplication application;
	private final boolean systemDefined;

	/** Headings of the id and description columns, e.g. when the table is read from a file. */
	private final String[] fieldNames = new String[] { "id", "description" };

	/**
	 * Kept in the order added. getValues returns this list itself, so changes made through it show
	 * in the table.
	 */
	private final List<NameDescriptionInterface> values = new ArrayList<NameDescriptionInterface>();

	/**
	 * A custom table.
	 *
	 * @param gcid the identifier of the table in the GC system, 0 if none
	 * @param application where the table is used; may be null
	 */
	public CodeTableImpl(String id, String description, long gcid, CodeTableApplication application) {
		this(id, description, gcid, application, false);
	}

	/**
	 * An empty system defined table.
	 */
	public CodeTableImpl(PsCodes.SystemCode code) {
		// System tables have no GC identifier, so their gcid is always 0.
		this(code.getId(), code.getDescription(), 0, code.getApp(), true);
	}

	/**
	 * A system defined table holding the given values.
	 */
	public CodeTableImpl(PsCodes.SystemCode code, NameDescriptionInterface[] values) {
		this(code);
		// The values are copied into the table's own list, so later changes to the array do not
		// show here. A null array throws NullPointerException.
		this.values.addAll(Arrays.asList(values));
	}

	/**
	 * Every public constructor ends here, and only the SystemCode ones pass true for
	 * systemDefined.
	 */
	private CodeTableImpl(String id, String description, long gcid, CodeTableApplication application, boolean systemDefined) {
		this.id = id;
		this.description = description;
		this.gcid = gcid;
		this.application = application;
		this.systemDefined = systemDefined;
	}

	public void add(NameDescriptionInterface value) {
		values.add(value);
	}

	public void add(String id, String description) {
		add(new NameDescriptionInterfaceImpl(id, description));
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isSystemDefined() {
		return systemDefined;
	}

	/**
	 * @return the two column headings, id first; the array may be changed in place
	 */
	@Override
	public String[] get2FieldNames() {
		return fieldNames;
	}

	@Override
	public long getGCID() {
		return gcid;
	}

	@Override
	public CodeTableApplication getTableApplication() {
		return application;
	}

	@Override
	public List<NameDescriptionInterface> getValues() {
		return values;
	}
}
