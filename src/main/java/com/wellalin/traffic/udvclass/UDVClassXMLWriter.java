/*
 * Writes a classification scheme and its rules as XML through an XMLWriter that wraps either a
 * named file or a caller's stream. The scheme-level write opens the scheme element with metadata
 * attributes, renumbers the rules from zero, writes each one through the single-rule write and
 * then closes the scheme element and flushes. The single-rule write picks its attributes from the
 * rule's concrete type, recording a method code and that type's count limits. Extra axle spacing
 * ranges are flattened into one comma-separated attribute string.
 */
package com.wellalin.traffic.udvclass;

import com.ixnovia.io.XMLWriter;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * writes XML (can also do XML rules at this point)
 * 
 */
public class UDVClassXMLWriter {
	private XMLWriter out;
	
	/**
	 * Element and attribute names used in the output; the values must match whatever reads these
	 * documents back.
	 */
	public static final String TAG_SCHEME="udvcscheme";
	public static final String TAG_SCHEMEITEM="udvcrule";
	public static final String TAG_VEH_LOWER="veh_lowerbound";
	public static final String TAG_VEH_UPPER="veh_upperbound";
	public static final String TAG_RULE="rule";
	public static final String TAG_SCHEME_NAME="scheme-name";
	public static final String TAG_SCHEME_DESCRIPTION="scheme-description";
	public static final String TAG_SCHEME_CREATED_BY="created-by";
	public static final String TAG_SCHEME_CREATED_ON="created-on";
	public static final String TAG_SCHEME_GROUPLENGTH="group-length";
	public static final String TAG_SCHEME_NO_CLASS="unclassified";
	
	public static final String TAG_SCHEME_NUM_CLASS="number-of-classes";
	public static final String TAG_ID="id";
	public static final String TAG_DESCRIPTION="description";
	public static final String TAG_RESULT="result";
	public static final String TAG_ISCOMMERCIAL="iscommercial";
	public static final String TAG_NUMAXLES="numaxles";
	public static final String TAG_MINAXLES="minaxles";
	public static final String TAG_NUMGROUPS="numgroups";
	public static final String TAG_MINGROUPS="mingroups";
	
	public static final String TAG_EXTRA_SPACE_INFO="extra-axlespacing-info";
	
	/**
	 * Used when rule type is BYGROUPPATTERN
	 */
	public static final String TAG_GROUP_PATTERN="group-pattern";

	/**
	 * Used when rule type is BYSCRIPT
	 */
	public static final String TAG_SCRIPT_CLASSNAME="rule_classname";
	public static final String TAG_SCRIPT_RULE="rule_script";
	public static final String TAG_SCRIPT_COSTRULE="rule_costscript";
	
	/**
	 * Values written to the rule attribute, one per handled rule type, so the type can be
	 * identified again from the XML.
	 */
	public static final String METHOD_BYAXLE="byaxle";
	public static final String METHOD_BYGROUP="bygroup";
	public static final String METHOD_BYAXLEGROUP="byaxlegroup";
	public static final String METHOD_BYAXLEGROUP_MIN="byaxlegroupmin";
	public static final String METHOD_BYGROUPPATTERN="bygrouppattern";
	public static final String METHOD_BYSCRIPT="byscript";
	
	public UDVClassXMLWriter(String filename) throws Exception {
		out=new XMLWriter(new FileOutputStream(filename));
	}
	public UDVClassXMLWriter(OutputStream os) throws Exception {
		out=new XMLWriter(os);
	}
	
	
	/**
	 * write out a bunch of rules into an XML document
	 * @param scheme (passed so that the scheme name and description can be written)
	 * @param items
	 * @throws Exception
	 */
	public void write(UDVClassScheme scheme, UDVClassRuleList items) throws Exception {
		// Properties.setProperty rejects a null value with a NullPointerException, so a null name,
		// owner or count string here aborts before anything is written.
		Properties props=new Properties();
		props.setProperty(TAG_SCHEME_NAME,scheme.getName());
		// The description is optional: any failure, such as a null description, just leaves the
		// attribute out.
		try { props.setProperty(TAG_SCHEME_DESCRIPTION,scheme.getDescription()); } catch (Exception e) {}
		// The class count is the largest classification in the list, not the number of rules.
		props.setProperty(TAG_SCHEME_NUM_CLASS,Integer.toString(items.maximumClass()));
		props.setProperty(TAG_SCHEME_CREATED_BY,scheme.getOwner());
		props.setProperty(TAG_SCHEME_GROUPLENGTH,Double.toString(scheme.getGrouplength()));
		props.setProperty(TAG_SCHEME_NO_CLASS,Integer.toString(scheme.getUnclassified()));
		// The scheme tag is opened with false and closed explicitly below, while rule tags are
		// opened with true and never closed in this class.
		out.writeOpenTag(TAG_SCHEME,props,false);
		Iterator<UDVClassRule> it=items.iterator();
		// Ids are reassigned on the rule objects themselves, overwriting earlier ids: three rules
		// become 0, 1 and 2 in iteration order.
		int id=0;
		while (it.hasNext()) {
			UDVClassRule item=it.next();
			item.setIdAsInt(id++);
			// The single-rule write flushes after each rule, so partial output reaches the stream
			// as it goes.
			write(item);
		}
		out.writeCloseTag(TAG_SCHEME);
		out.flush();
	}
	/**
	 * write out a single rule
	 * @param item
	 * @throws Exception
	 */
	public void write(UDVClassRule item) throws Exception {
		Properties props=new Properties();
		// Attributes common to every rule type: classification result, id, commercial flag and
		// optional description.
		props.setProperty(TAG_RESULT,Integer.toString(item.getClassification()));
		props.setProperty(TAG_ID,Integer.toString(item.getIdAsInt()));
		props.setProperty(TAG_ISCOMMERCIAL,item.getUDVCSuperType().toXMLCode());
		try { props.setProperty(TAG_DESCRIPTION,item.getDescription()); } catch (Exception e) {}
		// now add in the rule-specific attributes
		
		if (item instanceof UDVClassRule_ByAxle) {
			// An item that matches none of the listed types gets no element at all, although the
			// stream is still flushed.
			UDVClassRule_ByAxle rule=(UDVClassRule_ByAxle) item;
			props.setProperty(TAG_RULE, METHOD_BYAXLE);
			props.setProperty(TAG_NUMAXLES, Integer.toString(rule.getNumAxles()));
			props.setProperty(TAG_MINGROUPS,Integer.toString(rule.getMinGroups()));
			// The spacing attribute is present only when the rule reports extra axle info;
			// otherwise it is omitted.
			if (rule.hasExtraAxleInfo()) props.setProperty(TAG_EXTRA_SPACE_INFO, this.getExtraAxleInfo(rule.getExtraAxleInfo()));
			out.writeOpenTag(TAG_SCHEMEITEM,props,true);
		} else if (item instanceof UDVClassRule_ByGroup) {
			UDVClassRule_ByGroup rule=(UDVClassRule_ByGroup) item;
			props.setProperty(TAG_RULE, METHOD_BYGROUP);
			props.setProperty(TAG_NUMGROUPS, Integer.toString(rule.getNumGroups()));
			props.setProperty(TAG_MINAXLES,Integer.toString(rule.getMinAxles()));
			if (rule.hasExtraAxleInfo()) props.setProperty(TAG_EXTRA_SPACE_INFO, this.getExtraAxleInfo(rule.getExtraAxleInfo()));
			out.writeOpenTag(TAG_SCHEMEITEM,props,true);
		} else if (item instanceof UDVClassRule_ByAxleAndGroup) {
			UDVClassRule_ByAxleAndGroup rule = (UDVClassRule_ByAxleAndGroup) item;
			props.setProperty(TAG_RULE,METHOD_BYAXLEGROUP);
			props.setProperty(TAG_NUMAXLES,Integer.toString(rule.getNumAxles()));
			props.setProperty(TAG_NUMGROUPS,Integer.toString(rule.getNumGroups()));
			if (rule.hasExtraAxleInfo()) props.setProperty(TAG_EXTRA_SPACE_INFO, this.getExtraAxleInfo(rule.getExtraAxleInfo()));
			out.writeOpenTag(TAG_SCHEMEITEM,props,true);
		} else if (item instanceof UDVClassRule_ByAxleAndGroupMin) {
			UDVClassRule_ByAxleAndGroupMin rule = (UDVClassRule_ByAxleAndGroupMin) item;
			props.setProperty(TAG_RULE,METHOD_BYAXLEGROUP_MIN);
			props.setProperty(TAG_MINAXLES,Integer.toString(rule.getMinAxles()));
			props.setProperty(TAG_MINGROUPS,Integer.toString(rule.getMinGroups()));
			if (rule.hasExtraAxleInfo()) props.setProperty(TAG_EXTRA_SPACE_INFO, this.getExtraAxleInfo(rule.getExtraAxleInfo()));
			out.writeOpenTag(TAG_SCHEMEITEM,props,true);
		} else if (item instanceof UDVClassRule_ByGroupPattern) {
			UDVClassRule_ByGroupPattern rule = (UDVClassRule_ByGroupPattern) item;
			props.setProperty(TAG_RULE,METHOD_BYGROUPPATTERN);
			// The group pattern is stored as the rule's own toString text, so any change to that
			// format changes the file.
			props.setProperty(TAG_GROUP_PATTERN,rule.toString());
			if (rule.hasExtraAxleInfo()) props.setProperty(TAG_EXTRA_SPACE_INFO, this.getExtraAxleInfo(rule.getExtraAxleInfo()));
			out.writeOpenTag(TAG_SCHEMEITEM,props,true);
		} else if (item instanceof UDVClassRule_ByScript) {
			UDVClassRule_ByScript rule = (UDVClassRule_ByScript) item;
			props.setProperty(TAG_RULE,METHOD_BYSCRIPT);
			// Records the runtime class name, which may be a subclass of the script rule type.
			props.setProperty(TAG_SCRIPT_CLASSNAME,rule.getClass().getName());
			props.setProperty(TAG_SCRIPT_RULE,rule.getScript());
			// Neither script is wrapped in a try, so a null script or cost script throws out of
			// this method.
			props.setProperty(TAG_SCRIPT_COSTRULE,rule.getCostScript());
			if (rule.hasExtraAxleInfo()) props.setProperty(TAG_EXTRA_SPACE_INFO, this.getExtraAxleInfo(rule.getExtraAxleInfo()));
			out.writeOpenTag(TAG_SCHEMEITEM,props,true);
		}
		out.flush();
	}
	/**
	 * Encodes each spacing range as min-max and joins them with commas, for example pairs (2,3)
	 * and (5,8) become 2-3,5-8 in each number's append form. Index 0 is read before the loop, so
	 * both arrays need at least one entry; the loop then adds entries 1 up to numLengths minus
	 * one.
	 */
	private String getExtraAxleInfo(UDVClassRule_ExtraAxleInfo exainf) {
		StringBuffer result=new StringBuffer();
		result.append(exainf.minLength[0]);
		result.append('-');
		result.append(exainf.maxLength[0]);
		for (int i=1; i < exainf.numLengths(); i++) {
			result.append(',');
			result.append(exainf.minLength[i]);
			result.append('-');
			result.append(exainf.maxLength[i]);
		}
		return result.toString();
	}
}
