/*
 * Builds the option model for an HTML select control: a hidden root HTMLOptGroup holds plain items
 * and option groups, which can hold further items. The addItem, addItems and addOptGroup methods
 * append entries to the root in call order. The selectValue and selectValues methods pass a value
 * down through every group so that each leaf item decides for itself whether it is selected. The
 * all method flattens the tree into its leaf items, and sort orders the root's direct entries by
 * their text.
 */
package com.wellalin.htmlutils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HTMLSelect
extends HTMLControl
{
    
    public HTMLSelect() {}

    /**
     * Creates a new HTMLSelect element with the specified name;
     * @param name      The name of the select element.
     */
    public HTMLSelect(String name) 
    {
        this.name = name;
    }

    /**
     * Selection with override: every item is recomputed, so an item stays selected only if its
     * value equals this one. Items with a non-null value are left as they were when value is null.
     */
    public void selectValue(String value)
    {
        this.root.select(value, true);
    }
    
    public void selectValue(int value)
    {
        selectValue(Integer.toString(value));
    }
    
    @Override
    public void setValue(String value)
    {
        selectValue(value);
    }
    
    /**
     * Adds selections without clearing any: each value is passed down with override off, so items
     * that are already selected stay selected. For example, with items "a" selected and "b", "c",
     * passing {"c"} leaves both "a" and "c" selected.
     */
    public void selectValues(String[] values)
    {
        this.root.select(values);
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean useMulti = false;

    public void setMultiselect(boolean value)
    {
        useMulti = value;
    }

    public boolean getMultiselect()
    {
        return useMulti;
    }
    
    /**
     * Leaf option holding value, text, selection state, style class and title; HTMLOptGroup reuses
     * these fields for its label.
     */
    private static class _SelectItem
    implements HTMLSelectItem
    {
        protected String id;
        protected String value;
        protected String text;
        protected boolean selected;
        protected String styleClass;
        protected String title;
        
        @Override
        public String getText()
        {
            return text;
        }
        
        @Override
        public String getId()
        {
            return id;
        }
        
        @Override
        public String getValue()
        {
            return value;
        }
        
        @Override
        public String getTitle()
        {
            return title;
        }

        @Override
        public void setTitle(String value)
        {
            title = value;
        }
        
        @Override
        public int numberOfItems()
        {
            return 0;
        }
        
        @Override
        public boolean selected()
        {
            return selected;
        }
        
        /**
         * With override off, selection can only be switched on. A selected item ignores a false
         * proposal, so repeated calls accumulate matches instead of replacing them.
         */
        protected void setSelected(boolean proposedValue, boolean overrideExisting)
        {
            if (overrideExisting)
                selected = proposedValue;
            else if (selected == false) // without override, an existing selection is kept
                selected = proposedValue;
        }
        
        @Override
        public String getStyleClass()
        {
            return styleClass;
        }
        
        @Override
        public void setStyleClass(String value)
        {
            styleClass = value;
        }
        
        /**
         * An item whose value is null is selected only by a null val. A null val leaves items with
         * non-null values unchanged. Otherwise the comparison is a case-sensitive equals: for
         * value "1", select("1", true) selects the item and select("2", true) deselects it.
         */
        protected void select(String val, boolean overrideExisting)
        {
            if (value == null)
                setSelected(val == null, overrideExisting);
            else if (val != null)
                setSelected(value.equals(val), overrideExisting);
        }

        /**
         * Calls the single-value select for each entry, so on an HTMLOptGroup this dispatches to
         * its override and reaches every child.
         */
        protected void select(String[] values)
        {
            for (String str : values)
            {
                select(str, false);
            }
        }
        
        /**
         * Orders by text, treating null text as the empty string. The identity check returns 0
         * when both texts are null or are the same String object.
         */
        @Override
        public int compareTo(HTMLSelectItem other) 
        {
            if (text == other.getText())
                return 0;
            else if (text == null)
                return "".compareTo(other.getText());
            else if (other.getText() == null)
                return text.compareTo("");
            else
                return text.compareTo(other.getText());
        }

        /**
         * Returns the option value, which can be null.
         */
        @Override
        public String toString()
        {
            return value;
        }
        
    }
    
    /**
     * Read and style view of an option or option group; Comparable so lists of items can be sorted
     * by text.
     */
    public interface HTMLSelectItem
    extends Comparable<HTMLSelectItem>
    {
        String getValue();
        String getTitle();
        void setTitle(String value);
        String getText();
        boolean selected();
        int numberOfItems();
        void setStyleClass(String styleClass);
        String getStyleClass();                
        String getId();
    }
            
    /**
     * A group of items labelled by its text field. It never reports itself as selected and has a
     * null value; selection requests are forwarded to its children instead.
     */
    public static class HTMLOptGroup
    extends _SelectItem
    {

        /**
         * Creates a new optgroup HTMLElement with the specified label.
         * @param label     The label for the optgroup.
         */
        public HTMLOptGroup(String label)
        {
            this.text = label;
        }

        /**
         * Adds an HTMLSelectItem object item to the optgroup.
         * @param val           The value for the item.
         * @param text          The text for the item.
         * @param isSelected    A boolean indicating whether the item is selected.
         * @return              Returns the newly created HTMLSelectItem instance.
         */
        public HTMLSelectItem addItem(int val, Object text, boolean isSelected)
        {
            return addItem(Integer.toString(val), text, isSelected);
        }

        /**
         * Unlike HTMLSelect.addItem, a null val is stored as null, not as "". A null text leaves
         * the item's text null.
         */
        public HTMLSelectItem addItem(String val, Object text, boolean isSelected)
        {
            _SelectItem item = new _SelectItem();
            item.value = val;
            if (text != null)
		        item.text = text.toString();
            item.selected = isSelected;
            items.add(item);
            return item;
        }

        private List<HTMLSelectItem> items = new ArrayList<HTMLSelectItem>();

        /**
         * Returns the live list, so changes to it alter the group directly.
         */
        public List<HTMLSelectItem> getItems()
        {
            return items;
        }

        @Override
        public int numberOfItems()
        {
            return items.size();
        }
        
        @Override
        public boolean selected()
        {
            return false;
        }

        @Override
        public String getValue()
        {
            return null;
        }
        
        /**
         * Forwards the request to every child, casting each one to _SelectItem. Nested
         * HTMLOptGroup children forward it again, so every leaf at any depth is reached.
         */
        @Override
        protected void select(String value, boolean overrideExisting)
        {
            Iterator<HTMLSelectItem> it = items.iterator();
            while (it.hasNext()) {
                _SelectItem si = (_SelectItem)it.next();
                si.select(value, overrideExisting);
            }
        }

        /**
         * Sorts only this group's direct entries, by text through compareTo; children of nested
         * groups keep their order.
         */
        public void sort() {
            Collections.sort(items);
        }
        
    }

    
    /**
     * Invisible container for every top-level entry; its null label is never used as an option.
     */
    private HTMLOptGroup root = new HTMLOptGroup(null);
    
    /**
     * Counts top-level entries, so an option group counts as one however many items it holds.
     */
    public int numberOfItems()
    {
        return root.numberOfItems();
    }
        
    /**
     * Depth-first flattening that returns only leaf items, in document order; groups themselves
     * are left out.
     */
    public List<HTMLSelectItem> all()
    {
        ArrayList<HTMLSelectItem> result = new ArrayList<HTMLSelectItem>();
        for (HTMLSelectItem item : root.items)
        {
            addToList(item, result);
        }
        return result;
    }
    
	private void addToList(HTMLSelectItem item, List<HTMLSelectItem> result)
	{
		if (item instanceof HTMLOptGroup) {
			HTMLOptGroup og = (HTMLOptGroup)item;
			for (HTMLSelectItem i : og.items)
				addToList(i, result);
		}
		else
			result.add(item);
	}
    
    private ScriptActions actions = new ScriptActions();
    
    @Override
    public ScriptActions getActions()
    {
        return actions;
    }
    
    /**
     * Stored and returned only; this class does not interpret it.
     */
    private int size;
    
    public int getSize()
    {
        return size;
    }
    
    public void setSize(int value)
    {
        size = value;
    }

    /**
     * Passes a null value, which addItem turns into "", so the resulting item has value "".
     */
    public HTMLSelectItem addNullItem(String text, boolean isSelected) {
        return addItem(null, text, isSelected);
    }

    /**
     * Adds a null item with no text to the root element.
     *
     * @param isSelected    A boolean indicating whether the item is selected.
     * @return              Returns the newly created HTMLSelectItem object.
     */
    public HTMLSelectItem addNullItem(boolean isSelected) {
        return addItem(null,null,isSelected);
    }
    
    /**
     * Adds an item to the root element.
     *
     * @param val           The Object value for the item.
     * @param text          The text of the item.
     * @param isSelected    A boolean whether the object is the selected item.
     * @return              Returns the newly created object.
     */
    public HTMLSelectItem addItem(Object val, String text, boolean isSelected)
    {
        _SelectItem item = new _SelectItem();
        // A null val becomes "". Such an item is therefore selected by selectValue("") but not by
        // a null value.
        item.value = val != null ? val.toString() : "";
        item.text = text;
        item.selected = isSelected;
        root.getItems().add(item);
        return item;
    }
    
    /**
     * The same number is used as both the value and the text, e.g. 5 gives value "5" and text "5".
     */
    public HTMLSelectItem addItem(int nameAndValue, boolean isSelected)
    {
        return addItem(Integer.toString(nameAndValue), Integer.toString(nameAndValue), isSelected);
    }
    
    public HTMLSelectItem addItem(boolean nameAndValue, boolean isSelected)
    {
        return addItem(Boolean.toString(nameAndValue), Boolean.toString(nameAndValue), isSelected);
    }
    
    /**
     * The text array must be at least as long as the values array. Matching is case-insensitive,
     * and a null selectedValue becomes "", so it selects entries whose value is null. With values
     * {null, "A"} and selectedValue null, only the first item is selected.
     */
    public void addItems(Object[] values, Object[] text, Object selectedValue) 
    {
        String selected = selectedValue != null ? selectedValue.toString() : "";
        for(int i = 0; i<values.length; i++) 
        {
            String val = values[i] != null ? values[i].toString() : "";
            addItem(val, text[i]!=null?text[i].toString() : null, val.equalsIgnoreCase(selected));
        }
    }
    
    /**
     * The entry from names becomes each option's value, and the entry from values becomes its
     * text. Positions with a null entry in values are skipped. names[i] must be non-null wherever
     * values[i] is.
     */
    public HTMLOptGroup addOptGroup(String optGroupLabel, Object[] names, 
                                    Object[] values, String selectedValue)
    {
        HTMLOptGroup optGroup = new HTMLOptGroup(optGroupLabel);
        for(int i = 0; i<values.length; i++) 
        {
            Object o = values[i];
            if (o != null) 
            {
                boolean isSelected = false;
                // Case-sensitive match of the name against selectedValue; a null selectedValue
                // leaves every item unselected.
                if (selectedValue != null)
                    isSelected = names[i].equals(selectedValue);
                optGroup.addItem(names[i].toString(), o, isSelected);
            }
        }
        // The group is appended to the root after its items are added, so it appears after the
        // entries that already exist.
        root.getItems().add(optGroup);
        return optGroup;
    }
    
    public HTMLOptGroup addOptGroup(String optGroupLabel, List<String> names, List<String> values, String selectedValue)
    {
        return addOptGroup(optGroupLabel, names, values, null, selectedValue);
    }
    
    /**
     * List form of the array overload: names supply the values and values supply the text. A null
     * values list yields an empty group. classNames, when given, is read at the same index as each
     * kept entry.
     */
    public HTMLOptGroup addOptGroup(String optGroupLabel, List<String> names, List<String> values, List<String> classNames, String selectedValue)
    {
        HTMLOptGroup optGroup = new HTMLOptGroup(optGroupLabel);
        if (values != null)
        {
            for(int i = 0; i<values.size(); i++) 
            {
                Object o = values.get(i);
                if (o != null) 
                {
                    boolean isSelected = false;
                    if (selectedValue != null)
                        isSelected = names.get(i).equals(selectedValue);
                    HTMLSelectItem item = optGroup.addItem(names.get(i), o, isSelected);
                    if (classNames != null)
                        item.setStyleClass(classNames.get(i));
                }
            }
        }
        root.getItems().add(optGroup);
        return optGroup;
    }
    
    /**
     * Adds an empty, labelled group; items are added later through the returned group.
     */
    public HTMLOptGroup addOptGroup(String optGroupLabel)
    {
        return addOptGroup(optGroupLabel,null,null,null,null);
    }
        
    public HTMLSelectItem get(int index)
    {
        return root.getItems().get(index);
    }
    
    /**
     * Throws ClassCastException if the entry at that index is a plain item rather than a group.
     */
    public HTMLOptGroup getOptGroup(int listIndex)
    {
        return (HTMLOptGroup)root.getItems().get(listIndex);
    }
    
    /**
     * Reorders only the root's direct entries; items inside groups are not sorted.
     */
    public void sort() 
    {
        root.sort();
    }
    
    /**
     * Exactly one of the two options is selected: "true" when selectedValue is true, otherwise
     * "false".
     */
    public static HTMLSelect createTrueFalse(String name, String trueText, String falseText, boolean selectedValue) 
    {
        HTMLSelect result = new HTMLSelect(name);
        result.addItem("true", trueText, selectedValue);
        result.addItem("false", falseText, !selectedValue);
        return result;
    }
}
