package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.Configuration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a user defined vehicle classification scheme and its rules from the XML that
 * {@link UDVClassXMLWriter} writes.
 */
public class UDVClassXMLReader {

  /** Used to compile the script of a scripted rule whose class cannot be found; may be null. */
  private final Configuration configuration;

  public UDVClassXMLReader() {
    // Without a configuration, a scripted rule whose class is missing makes reading fail.
    this(null);
  }

  /**
   * @param configuration of the server, so that scripted rules whose compiled class is missing
   * can be compiled again
   */
  public UDVClassXMLReader(Configuration configuration) {
    this.configuration = configuration;
  }

  /**
   * @return a classifier of the scheme and rules in the XML
   */
  public UDVClassFilter readClassifier(byte[] xml) throws Exception {
    UDVClassScheme scheme = new UDVClassScheme();
    UDVClassRuleList rules = new UDVClassRuleList();
    read(new ByteArrayInputStream(xml), scheme, rules);
    return new UDVClassFilter(scheme, rules);
  }

  /**
   * Reads the scheme properties into scheme and adds the rules to rules, in the order of the
   * XML.
   *
   * @throws UDVClassException if a rule has bad axle spacing bounds
   * @throws IllegalArgumentException if the XML is not a scheme or a rule has an unknown method
   */
  public void read(InputStream in, UDVClassScheme scheme, UDVClassRuleList rules) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // A document with a DOCTYPE declaration makes the parse fail.
    factory.setExpandEntityReferences(false);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
    // Only the root tag is checked; items elsewhere are not validated against the writer's format.
    if (!root.getTagName().equals(UDVClassXMLWriter.TAG_SCHEME)) {
      throw new IllegalArgumentException("Not a vehicle classification scheme: <" + root.getTagName() + ">");
    }
    scheme.setName(attribute(root, UDVClassXMLWriter.TAG_SCHEME_NAME));
    scheme.setDescription(attribute(root, UDVClassXMLWriter.TAG_SCHEME_DESCRIPTION));
    scheme.setOwner(attribute(root, UDVClassXMLWriter.TAG_SCHEME_CREATED_BY));
    String grouplength = attribute(root, UDVClassXMLWriter.TAG_SCHEME_GROUPLENGTH);
    // An absent group length keeps the scheme default of 2.1. A present but non-numeric one throws
    // NumberFormatException.
    if (grouplength != null) {
      scheme.setGrouplength(Double.parseDouble(grouplength));
    }
    // This is read before the rules, since each rule is built with it. An absent or blank value
    // gives 0.
    scheme.setUnclassified(toInt(attribute(root, UDVClassXMLWriter.TAG_SCHEME_NO_CLASS)));

    // This finds scheme items at any depth under the root, in document order, which becomes the
    // rule order.
    NodeList items = root.getElementsByTagName(UDVClassXMLWriter.TAG_SCHEMEITEM);
    for (int i = 0; i < items.getLength(); i++) {
      rules.add(toRule((Element) items.item(i), scheme.getUnclassified()));
    }
  }

  private UDVClassRule toRule(Element e, int unclassified) throws Exception {
    String method = attribute(e, UDVClassXMLWriter.TAG_RULE);
    String description = attribute(e, UDVClassXMLWriter.TAG_DESCRIPTION);
    int classification = toInt(attribute(e, UDVClassXMLWriter.TAG_RESULT));
    String commercial = attribute(e, UDVClassXMLWriter.TAG_ISCOMMERCIAL);
    // A rule without the commercial attribute counts as a car.
    UDVClassRuleSuperType superType = commercial != null ? UDVClassRuleSuperType.fromXMLCode(commercial) : UDVClassRuleSuperType.Car;

    UDVClassRule result;
    if (UDVClassXMLWriter.METHOD_BYAXLE.equals(method)) {
      result = new UDVClassRule_ByAxle(description, unclassified, classification, superType.toST(),
          toInt(attribute(e, UDVClassXMLWriter.TAG_NUMAXLES)), toInt(attribute(e, UDVClassXMLWriter.TAG_MINGROUPS)));
    } else if (UDVClassXMLWriter.METHOD_BYGROUP.equals(method)) {
      // Each branch passes its two counts in the order its constructor takes them. For example,
      // UDVClassRule_ByGroup takes groups before axles.
      result = new UDVClassRule_ByGroup(description, unclassified, classification, superType.toST(),
          toInt(attribute(e, UDVClassXMLWriter.TAG_NUMGROUPS)), toInt(attribute(e, UDVClassXMLWriter.TAG_MINAXLES)));
    } else if (UDVClassXMLWriter.METHOD_BYAXLEGROUP.equals(method)) {
      result = new UDVClassRule_ByAxleAndGroup(description, unclassified, classification, superType.toST(),
          toInt(attribute(e, UDVClassXMLWriter.TAG_NUMAXLES)), toInt(attribute(e, UDVClassXMLWriter.TAG_NUMGROUPS)));
    } else if (UDVClassXMLWriter.METHOD_BYAXLEGROUP_MIN.equals(method)) {
      result = new UDVClassRule_ByAxleAndGroupMin(description, unclassified, classification, superType.toST(),
          toInt(attribute(e, UDVClassXMLWriter.TAG_MINAXLES)), toInt(attribute(e, UDVClassXMLWriter.TAG_MINGROUPS)));
    } else if (UDVClassXMLWriter.METHOD_BYGROUPPATTERN.equals(method)) {
      result = new UDVClassRule_ByGroupPattern(description, unclassified, classification, superType.toST(),
          attribute(e, UDVClassXMLWriter.TAG_GROUP_PATTERN));
    } else if (UDVClassXMLWriter.METHOD_BYSCRIPT.equals(method)) {
      result = toScriptedRule(e);
      // A scripted rule is created without arguments, so its description, class and super type are
      // set here.
      result.init(description, classification, superType.toST(), unclassified);
    } else {
      throw new IllegalArgumentException("Unknown vehicle classification rule method: " + method);
    }
    String id = attribute(e, UDVClassXMLWriter.TAG_ID);
    // The id is trimmed first; a non-numeric id throws NumberFormatException.
    if (id != null) {
      result.setIdAsInt(Integer.parseInt(id.trim()));
    }
    String extra = attribute(e, UDVClassXMLWriter.TAG_EXTRA_SPACE_INFO);
    // An empty attribute means no bounds, the same as a missing one.
    if (extra != null && extra.length() > 0) {
      addExtraAxleInfo(result, extra);
    }
    return result;
  }

  /**
   * A scripted rule is the compiled class named in the XML; if that class cannot be found, the
   * script is compiled again (when the reader has a configuration).
   */
  private UDVClassRule_ByScript toScriptedRule(Element e) throws Exception {
    String className = attribute(e, UDVClassXMLWriter.TAG_SCRIPT_CLASSNAME);
    try {
      // The class is loaded through this class's loader. Its static initialisers run only at
      // newInstance.
      return Class.forName(className, false, UDVClassXMLReader.class.getClassLoader())
          .asSubclass(UDVClassRule_ByScript.class).getDeclaredConstructor().newInstance();
    } catch (ClassNotFoundException ex) {
      // Only a missing class leads to compiling again. Other failures, such as a class that is not
      // a scripted rule, propagate.
      if (configuration == null) {
        throw ex;
      }
      ScriptedRuleClassWriter writer = new ScriptedRuleClassWriter(configuration);
      // The rule is compiled from the rule and cost scripts stored in the XML.
      return writer.compileRule(null, null, attribute(e, UDVClassXMLWriter.TAG_SCRIPT_RULE), attribute(e, UDVClassXMLWriter.TAG_SCRIPT_COSTRULE));
    }
  }

  /**
   * Reads the bounds as written by the writer, "min-max" pairs separated by commas, e.g.
   * "1.2-2.5,3.0-4.0".
   */
  private void addExtraAxleInfo(UDVClassRule rule, String extra) throws Exception {
    StringTokenizer st = new StringTokenizer(extra, ",");
    // StringTokenizer skips empty items, so "1-2,,3-4" gives two pairs.
    double[] min = new double[st.countTokens()];
    double[] max = new double[min.length];
    for (int i = 0; i < min.length; i++) {
      String pair = st.nextToken().trim();
      // The search starts at index 1 so that a minus sign on the lower bound is not taken as the
      // separator. For example, "-0.5-2.0" splits at index 4 into -0.5 and 2.0.
      int dash = pair.indexOf('-', 1);
      // A pair without a separator, e.g. "2.5", is refused like mismatched bounds.
      if (dash < 0) {
        throw new UDVClassException(UDVClassException.ID_ITEM_BOUNDS_DONT_MATCH);
      }
      min[i] = Double.parseDouble(pair.substring(0, dash));
      max[i] = Double.parseDouble(pair.substring(dash + 1));
    }
    rule.addExtraAxleInfo(min, max);
  }

  private static String attribute(Element e, String name) {
    // A missing attribute gives null, where getAttribute alone would give an empty string.
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  private static int toInt(String value) {
    // Missing or blank counts read as 0; any other non-number throws NumberFormatException.
    return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
  }
}
