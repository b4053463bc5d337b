/*
 * Describes how a station ID is split into typed fields, and turns those fields back into a
 * station ID string. Concrete subclasses supply the field values and definitions, the text form
 * and the parsing through the abstract methods; this base class builds region lookup,
 * field-by-field matching and padding helpers on top of them. Field indexes are shared between
 * getFields, getFieldDefinitions and getPrimaryRegionFieldId, so all three must agree on order.
 * Parsing always goes through decode, which calls reset before set. The nested classes carry
 * per-field definitions, values and user-facing constraint hints.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.wellalin.traffic.ExtensionFrameworkComponent;

import java.util.ArrayList;

public abstract class StationIdentification implements ExtensionFrameworkComponent {
    
    /**
     * Reflectively builds a fresh object of the concrete subclass, so that subclass needs an
     * accessible no-argument constructor or this throws.
     */
    public final StationIdentification newInstance() throws Exception {
        return this.getClass().newInstance();
    }

    public StationIdentificationComparator getCustomPermStationIdSorting() {
        return new StationIdentificationComparator();
    }

    public abstract String getSystemName();

    @Override
    public boolean isExtended() {
        return true;
    }

    @Override
    public final String getExtensionName() {
        return "Station Identification";
    }

    @Override
    public final String getExtensionDescription() {
        return getSystemName();
    }

    /**
     * A primary region field index of -1 or lower means the subclass has no region field.
     */
    public final boolean supportsRegions() {
        return getPrimaryRegionFieldId() > -1;
    }

    /**
     * Reads the region from the field at the primary region index, with no user passed to
     * getFields; that field's raw value must be a RegionDefinition or the cast throws, and null is
     * returned when regions are unsupported.
     */
    public final RegionalHierarchy.RegionDefinition getPrimaryRegion() {
        int prid = getPrimaryRegionFieldId();
        if ( prid > -1 ) {
            StationIdentificationField sif = getFields(null)[prid];
            return (RegionalHierarchy.RegionDefinition) sif.getRawValue();
        }
        return null;
    }

    /**
     * Compares position by position against this object's getFields(null), so both arrays must use
     * the same field order. A length mismatch fails at once. A null incoming entry counts as a
     * match only when the flag is set, while a null local entry with a non-null incoming entry
     * always fails. Example: with the flag true, [null, 7] against [3, 7] matches.
     */
    public boolean fieldsMatch(StationIdentificationField[] compare, boolean treatIncomingNullsAsMatch ) {
        StationIdentificationField[] myFields = this.getFields(null);
        if ( compare.length != myFields.length ) return false;

        for( int i = 0; i < compare.length; i++ ) {
            if ( compare[i] == null ) {
                if ( treatIncomingNullsAsMatch ) continue;
                else return false;
            } else if ( myFields[i] == null ) {
                return false;
            } else if ( compare[i].matches(myFields[i]) )
                continue;
            else return false;
        }

        return true;
    }

    public abstract int getPrimaryRegionFieldId();
    public abstract String toStationId(int interpretedOrRaw);
    public abstract StationIdentificationUserInformation getFieldConstraintInformation();
    public NameDescriptionInterface[] getDisplayFormats() { return new NameDescriptionInterface[]{}; }
    public abstract int getMinimumNumberOfStartingCharsForSearch();

    /**
     * Final, so every subclass prints itself as toStationId with argument 0.
     */
    @Override
	public final String toString() {
        return toStationId(0);
    }

    public abstract StationIdentificationField[] getFields(User usr);
    public abstract StationIdentificationFieldDefinition[] getFieldDefinitions(User usr);
    public abstract void reset();

    /**
     * reset runs before set so that set always starts from the subclass's reset state rather than
     * from whatever an earlier decode left behind.
     */
    public final void decode(String stationId, RegionalHierarchy hierarchy) throws Exception {
        reset();
        set(stationId, hierarchy);
    }

    protected abstract void set(String stationId, RegionalHierarchy hierarchy) throws Exception;
    
    /**
     * Left-pads with zeros and never truncates: padZeros(42, 5) gives "00042", while
     * padZeros(123456, 3) gives "123456" unchanged.
     */
    protected static final String padZeros(int value, int length) {
        StringBuilder result = new StringBuilder();
        pad(value, length, '0', result);
        return result.toString();
    }
    
    /**
     * Appends padding characters until the decimal text reaches length, then appends the text
     * itself to the caller's builder.
     */
    protected static final void pad(int value, int length, char padding, StringBuilder result) {
        String v = Integer.toString(value);
        for( int i = v.length(); i < length; i++ )
            result.append(padding);
        result.append(v);
    }
    
    protected static final void pad(String value, int length, char padding, StringBuilder result) {
        // A null string pads as empty, so the result is length padding characters.
        if ( value == null) value = "";
        for( int i = value.length(); i < length; i++ )
            result.append(padding);
        result.append(value);        
    }

    public enum StationIdentificationFieldEnum {
        Primary_Region, Generic_Integer, Generic_Boolean, Generic_String
    }
    
    public static class StationIdentificationFieldDefinition {
        private StationIdentificationFieldEnum ft;
        private String title;
        private boolean fundamentalOrDerived;

        private String[] enumValues;
        private String[] enumLabels;
        private boolean fieldIsVisibleInList = true;
        /**
         * Splits each option into its id, used as the stored value, and its description, used as
         * the label, keeping the two arrays in the same order.
         */
        public StationIdentificationFieldDefinition(StationIdentificationFieldEnum ft, String title, boolean fundamentalOrDerived, NameDescriptionInterface[] options, boolean fieldIsVisibleInList) {
            String[] values = new String[options.length];
            String[] labels = new String[options.length];
            for( int i = 0; i < options.length; i++ ) {
                values[i] = options[i].getId();
                labels[i] = options[i].getDescription();
            }
            init(ft, title, fundamentalOrDerived, values, labels, fieldIsVisibleInList);
        }
        public StationIdentificationFieldDefinition(StationIdentificationFieldEnum ft, String title, boolean fundamentalOrDerived, String[] enumValues, String[] enumLabels, boolean fieldIsVisibleInList) {
            init(ft, title, fundamentalOrDerived, enumValues, enumLabels, fieldIsVisibleInList);
        }

        private void init(StationIdentificationFieldEnum _ft, String _title, boolean _fundamentalOrDerived, String[] _enumValues, String[] _enumLabels, boolean fieldIsVisibleInList) {
            this.ft = _ft;
            this.title = _title;
            this.fundamentalOrDerived = _fundamentalOrDerived;
            this.enumValues = _enumValues;
            this.enumLabels = _enumLabels;

            // Boolean fields always get the values "true","false" whatever was passed, so index 0
            // is true and index 1 is false; getInterpretedValue relies on this order. Labels
            // passed in are kept, and default to the same two words only when none are given.
            if ( ft == StationIdentificationFieldEnum.Generic_Boolean ) {
                this.enumValues = new String[]{"true", "false"};
                if ( enumLabels == null )
                    this.enumLabels = new String[]{"true", "false"};
            }

            this.fieldIsVisibleInList = fieldIsVisibleInList;
        }

        public StationIdentificationFieldEnum getFieldType(){ return ft; }
        public String getTitle() { return title; }
        public boolean fundamentalOrDerived() { return fundamentalOrDerived; }
        public boolean isVisibleInList() { return fieldIsVisibleInList; }
        public void setIsVisibleInList(boolean value) { this.fieldIsVisibleInList = value; }

        /**
         * Boolean fields always report enumerated values because init fills them in.
         */
        public boolean hasEnumeratedValues() { return enumValues != null; }
        public String[] getEnumeratedValues() { return enumValues; }
        public String[] getEnumeratedLabels() { return enumLabels; }
    }

    /**
     * Inner class, so each field is created from an enclosing StationIdentification instance.
     */
    public class StationIdentificationField {
        private StationIdentificationFieldDefinition def;

        private Object rawValue;
        private String interpretedValue;

        private String href;
        private String hrefLabel = null;

        public StationIdentificationField(StationIdentificationFieldDefinition _def, Object _rawValue, String _interpretedValue) {
            this.def = _def;
            setValue(_rawValue, _interpretedValue);
        }

        public StationIdentificationFieldDefinition getDefinition() { return def; }

        /**
         * For a region raw value, the region's name replaces the interpreted text passed in.
         */
        public void setValue(Object _rawValue, String _interpretedValue) {
            rawValue = _rawValue;
            if ( _rawValue instanceof RegionalHierarchy.RegionDefinition ) {
                RegionalHierarchy.RegionDefinition rd = (RegionalHierarchy.RegionDefinition) _rawValue;
                interpretedValue = rd.getName();
            } else {
                interpretedValue = _interpretedValue;
            }
        }

        /** sets the value using the appropriate type (Integer, Boolean, String) */
        public void setValueFromString(String iv) throws Exception {
            // Only rawValue changes here; a Primary_Region field matches no case and is left as it
            // was. A bad integer string makes parseInt throw, whereas parseBoolean maps anything
            // other than "true" in any case to false.
            switch ( def.getFieldType() ) {
                case Generic_Integer:
                    rawValue = Integer.parseInt(iv);    break;
                case Generic_Boolean:
                    rawValue = Boolean.parseBoolean(iv); break;
                case Generic_String:
                    rawValue = iv;  break;
            }
        }
        public Object getRawValue() { return rawValue; }
        public String getInterpretedValue() {
            // An explicit interpreted value wins. Otherwise a Boolean picks label 0 for true or
            // label 1 for false, and any other type falls back to toString.
            if ( interpretedValue != null ) return interpretedValue;
            else if ( rawValue == null ) return null;
            else if ( def.getFieldType() == StationIdentificationFieldEnum.Generic_Boolean ) {
                Boolean rv = (Boolean) rawValue;
                return def.getEnumeratedLabels()[rv ? 0 : 1];
            } else {
                return toString();
            }
        }

        public boolean hasInterpretedValue() { return interpretedValue != null; }

        public String getHRef() { return href; }

        public String getHRefLabel() { return hrefLabel; }
        public void setHRef(String href, String label) {
            this.href = href;
            this.hrefLabel = label;
        }

        @Override
        public final String toString() {
            if ( rawValue == null ) return null;

            if( rawValue instanceof RegionalHierarchy.RegionDefinition ) {
                RegionalHierarchy.RegionDefinition rd = (RegionalHierarchy.RegionDefinition) rawValue;
                return rd.getName();
            } else {
                return rawValue.toString();
            }
        }
        
        /**
         * Identical references, including both being null, match at once. Integer and Boolean
         * fields compare parsed values, so "007" matches 7. String fields ignore case, and any
         * other type, such as a region, uses equals.
         */
        public boolean matches( StationIdentificationField obj ) {

            if ( obj.rawValue == this.rawValue ) return true;

            switch ( this.def.getFieldType() ) {

                case Generic_Integer:
                    Integer value1 = (obj.rawValue instanceof Integer) ? (Integer) obj.rawValue : Integer.parseInt(obj.rawValue.toString());
                    Integer value2 = (this.rawValue instanceof Integer) ? (Integer) this.rawValue : Integer.parseInt(this.rawValue.toString());
                    return value1.intValue() == value2.intValue();

                case Generic_Boolean:
                    Boolean flag1 = (obj.rawValue instanceof Boolean) ? (Boolean) obj.rawValue : Boolean.parseBoolean(obj.rawValue.toString());
                    Boolean flag2 = (this.rawValue instanceof Boolean) ? (Boolean) this.rawValue : Boolean.parseBoolean(this.rawValue.toString());
                    return flag1.booleanValue() == flag2.booleanValue();

                case Generic_String:
                    return(obj.rawValue.toString().equalsIgnoreCase(this.rawValue.toString()));

                default:
                    return obj.rawValue.equals(this.rawValue );
            }

        }
    }

    /**
     * A null examples array is stored as an empty one so that callers can iterate without a null
     * check.
     */
    public class StationIdentificationUserInformation {
        private String[] examples;
        public StationIdentificationUserInformation(String[] _examples) {
            if ( _examples == null )
                _examples = new String[]{};
            examples = _examples;
        }

        public String[] getExamples() { return examples; }

        public final ArrayList<FieldConstraintInformation> fields = new ArrayList();

        /**
         * Structure codes 0 to 2 map to a description, and other codes leave alphaStructure null.
         * The case wording is skipped for numbers-only fields (structure 1), where letter case has
         * no meaning, and unknown case codes also leave it null.
         */
        public void addField(String name, String length, String padding, int structure, int caseFormat, String otherInfo) {
            FieldConstraintInformation result = new FieldConstraintInformation();
            result.name = name;
            result.length = length;
            result.paddedWith = padding;
            result.alphaStructureID = structure;
            switch(structure) {
                case 0:     result.alphaStructure = "alpha characters only";    break;
                case 1:     result.alphaStructure = "numbers only";             break;
                case 2:     result.alphaStructure = "numbers and characters";   break;
            }
            if ( structure != 1 ) {
                switch( caseFormat ) {
                    case 0:     result.caseFormat = "mixed case";       break;
                    case 1:     result.caseFormat = "all uppercase";    break;
                    case 2:     result.caseFormat = "all lowercase";    break;
                }
            }
            result.otherInfo = otherInfo;

            fields.add(result);
        }
    }

    public class FieldConstraintInformation {
        public String name;
        public String length;
        public String alphaStructure;
        public int alphaStructureID;
        public String caseFormat;
        public String paddedWith;
        public String otherInfo;
    }



}
