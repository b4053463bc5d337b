/*
 * Describes a form as an ordered list of named fields plus optional labelled field groups, and
 * builds data records bound to that layout. Fields and groups are each kept twice, in a list for
 * insertion order and in a map for lookup by name or label, and the add methods keep both in step.
 * The typed add helpers all go through addField, so a repeated name reuses the existing field and
 * only its type and, for selects, its options change. createData passes the project ID, form ID, a
 * record ID and the field list to a new DynamicFormData.
 */
package solvedex.domod;

import sytator.domod.IdDescInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DynamicForm extends GCObject implements IdDescInterface,Iterable<DynamicFormField> {

    /**
     * Both bounds are exclusive: ID 150 counts as system defined, while 100 and 200 do not.
     */
    public boolean isSystemDefined() {
        return (this.getFormID() > 100) && (this.getFormID() < 200);
    }

    @Override
    public Object getId() {
        return this.getFormID();
    }

    @Override
    public String getDescription() {
        // Falls back to the form ID in decimal, so an untitled form 42 is described as "42".
        return this.title != null ? this.title : Long.toString(this.getFormID());
    }

    /**
     * @return the formID
     */
    public long getFormID() {
        return uniqueID;
    }

    /**
     * @param formID the formID to set
     */
    public void setFormID(long formID) {
        this.uniqueID = formID;
    }
    
    /**
     * Returns null for a null or empty label and the existing group for a repeated label;
     * otherwise the new group's ID is one more than the group count, so the first is 1 and the
     * second 2.
     */
    public DynamicFormFieldGroup addFieldGroup(String label) {
        if (label == null)
            return null;
        if (label.length() == 0)
            return null;

        DynamicFormFieldGroup grp = groupingsMap.get(label);
        if (grp == null) {
            final int groupID = groupings.size() + 1;
            grp = new DynamicFormFieldGroup(groupID,label);
            groupingsMap.put(label,grp);
            groupings.add(grp);
        }
        return grp;
    }
    
    /**
     * The map and list hold the same groups; the list keeps creation order, which also sets each
     * group's ID.
     */
    private final HashMap<String,DynamicFormFieldGroup> groupingsMap = new HashMap<>();
    private final List<DynamicFormFieldGroup> groupings = new ArrayList<>();

    public Collection<DynamicFormFieldGroup> getFieldGroups() {
        return groupings;
    }    

    private final List<DynamicFormField> fields = new ArrayList<>();
    private final HashMap<String,DynamicFormField> fieldsMap = new HashMap<>();

    /**
     * A repeated name returns the earlier field untouched, so a different label passed later is
     * ignored.
     */
    public DynamicFormField addField(String name,String label) {
        DynamicFormField result = fieldsMap.get(name);
        if (result != null)
            return result; // Already exists
        result = new DynamicFormField(this,name);
        result.label = label;
        this.fields.add(result);
        this.fieldsMap.put(name,result);
        return result; }
    
    public DynamicFormField addNumericField(String name,String label) {            
        DynamicFormField result = addField(name,label);
        result.type = DynamicFormFieldType.number;
        return result;}

    public DynamicFormField addTextField(String name,String label) {
        DynamicFormField result = addField(name,label);
        result.type = DynamicFormFieldType.text;
        return result;}

    /**
     * Options are appended, so calling this again with an existing name adds to its old options
     * instead of replacing them.
     */
    public DynamicFormField addSelectField(String name,String label,Object[] options) {
        DynamicFormField result = addField(name,label);
        result.type = DynamicFormFieldType.select;
        for (Object o: options)
            result.addOption(o);
        return result; }
    
    /**
     * Clears old options first, then adds the eight points clockwise from North coded 1 to 8,
     * preceded by Undefined coded -1 when asked.
     */
    public DynamicFormField addCompass(String name,String label,boolean addUndefined) {
        DynamicFormField field = addField(name,label);
        field.type = DynamicFormFieldType.select;
        field.options.clear();
        if (addUndefined)
            field.addOption("Undefined",-1);
        field.addOption("North",1);
        field.addOption("Northeast",2);
        field.addOption("East",3);
        field.addOption("Southeast",4);
        field.addOption("South",5);
        field.addOption("Southwest",6);
        field.addOption("West",7);
        field.addOption("Northwest",8);
        return field;}

    /**
     * Scans the list in insertion order instead of using fieldsMap, and returns null when no field
     * has the name.
     */
    public DynamicFormField getField(String name) {
        for (DynamicFormField field: this) {
            if (field.name.equals(name))
                return field; }
        return null;}

    public boolean hasField(String name) {
        return getField(name) != null; }

    @Override
    public Iterator<DynamicFormField> iterator() {
        return fields.iterator(); }

    /**
     * Same as createData with record ID 0.
     */
    public DynamicFormData createData() {
        return createData(0L);}

    public DynamicFormData createData(long formRecordID) {
        return new DynamicFormData(this.projectID,this.getFormID(),formRecordID,this.fields); }

    /**
     * Passed into each DynamicFormData this form creates.
     */
    public long projectID;
    public long lastUpdate;
    public String title;

}
