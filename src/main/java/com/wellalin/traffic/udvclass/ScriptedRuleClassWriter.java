package com.wellalin.traffic.udvclass;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.TrafficServerJarFiles;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.ExecUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * An object of this class can be instructed to compile a script from an UDVC
 * into a binary UDVC aka 'UDVClassRule'
 */

public class ScriptedRuleClassWriter {

  public final String packageName = "com.wellalin.traffic.udvclass.objects";

  public final String defaultExtenderClass = "com.wellalin.traffic.udvclass.UDVClassRule_ByScript";

  private File _srcPathOffset;

  private File _compileClassToPathOffset;

  private TrafficServerJarFiles _classPath;

  private File _javac;

  /**
   * Creates a compiler that uses the current web server configuration
   * 
   * @throws Exception
   */
  public ScriptedRuleClassWriter() throws Exception {
    this(WimnetWebHelper.getWimnetService().getConfiguration());
  }

  /**
   * Creates a compiler that uses a specific configuration
   * 
   * @param c
   * @throws Exception
   */
  public ScriptedRuleClassWriter(Configuration c) throws Exception {
    _srcPathOffset = new File(c.getTempDir());
    _compileClassToPathOffset = new File(c.WEB_INF(), "classes");
    _classPath = c.getApplicationJarFiles();
    _javac = new File(c.getJavac());
    if (!_javac.exists()) {
      throw new FileNotFoundException(_javac.getAbsolutePath());
    }
  }

  /**
   * Compile a scripted UDVC into a binary UDVC and write this class to disk
   * 
   * @param preferredClassName
   * @param comment
   * @param classrule
   * @param costrule
   * @return
   * @throws Exception
   */
  public UDVClassRule_ByScript compileRule(String preferredClassName, String comment, String classrule, String costrule) throws Exception {
    if (preferredClassName == null) {
      // With no name given, the class is named from the clock, e.g. "UDVC_" followed by the
      // current milliseconds. Two calls in the same millisecond get the same name and write the
      // same source file.
      preferredClassName = "UDVC_" + System.currentTimeMillis();
    }
    // this implementation deletes temp source file
    boolean deleteTempSource = true;
    return compileRule(preferredClassName, defaultExtenderClass, comment, classrule, costrule, 
        _srcPathOffset, 
        _compileClassToPathOffset, 
        _classPath.toString(), 
        _javac.getAbsolutePath(),
        deleteTempSource);
  }

  /**
   * Compile a scripted UDVC into a binary UDVC and write this class to disk
   * 
   * @param className
   * @param extendClass
   * @param comment
   * @param classRule
   * @param costRule
   * @param srcPath
   * @param compileClassToPathOffset
   * @param classPath
   * @param javac
   * @param deleteTempSource
   * @return
   * @throws Exception
   */
  public UDVClassRule_ByScript compileRule(String className, String extendClass, String comment, String classRule, String costRule, File srcPath,
      File compileClassToPathOffset, String classPath, String javac, boolean deleteTempSource) throws Exception {
    // compile script
    if (costRule == null) {
      // A missing cost rule becomes the constant 0, so the generated execCostRule returns 0.
      costRule = "0";
    }
    // Line breaks become spaces because writeClass embeds both scripts in one-line Java string
    // literals. A raw line break would end the literal and break the generated source.
    classRule = classRule.replace('\n', ' ');
    classRule = classRule.replace('\r', ' ');
    costRule = costRule.replace('\n', ' ');
    costRule = costRule.replace('\r', ' ');
    // Bracket and inequality checks run here, before any file is written, so an invalid script
    // leaves nothing on disk.
    String compiledClassRule = interpretScript(classRule);
    String compiledCostRule = interpretScript(costRule);
    // The file name must equal the class name, because javac requires a public class to live in a
    // file of the same name.
    File srcFile = new File(srcPath, className + ".java");
    FileOutputStream fos = new FileOutputStream(srcFile);
    PrintStream ps = new PrintStream(fos);
    try {
      writeClass(className, extendClass, comment, classRule, compiledClassRule, costRule, compiledCostRule, ps);
    } finally {
      ps.close();
    }
    // A null javac only writes the source file and returns null.
    if (javac == null) {
      // just writing compiled script to file
      return null;
    } else {
      // compile java source file now
      ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
      PrintStream errOut = new PrintStream(bos);
      String compilerMessages = null;
      try {
        compileClass(srcFile, classPath, compileClassToPathOffset, javac, errOut);
        compilerMessages = bos.toString();
      } finally {
        errOut.close();
        bos.close();
      }
      String classFileName = packageName+"." + className;
      try {
        // try to instantiate compiled rule object
        UDVClassRule_ByScript result = (UDVClassRule_ByScript) Class.forName(classFileName).newInstance();
        if (deleteTempSource) {
          // The source is removed only after a successful load, so a failed compile leaves it on
          // disk.
          srcFile.delete();
        }
        return result;
      } catch (ClassNotFoundException ex) {
        ThrowWimnetException.udvClassRuleCantCompile(classRule, costRule, compilerMessages);
        return null; // only here that compiler no complaint of missing return after exception :(
      }
    }
  }

  /**
   * 
   * @param srcFile
   * @param classPath
   * @param compileClassToPathOffset
   * @param javac
   * @param ps
   * @throws Exception
   */
  private void compileClass(File srcFile, String classPath, File compileClassToPathOffset, String javac, PrintStream ps) throws Exception {
    // -g keeps debug information. -d writes the class below the output root in directories that
    // follow packageName.
    String command = javac + " -g -classpath " + classPath + " -d " + compileClassToPathOffset.getAbsolutePath() + " " + srcFile.getAbsolutePath();
    // compile
    ExecUtils exec = new ExecUtils();
    // The compiler gets 20 seconds (20000 ms).
    long timeout = 20000L;
    exec.exec(command, null, timeout, true, compileClassToPathOffset.getAbsolutePath(), ps);
  }

  /**
   * 
   * @param className
   * @param extendClass
   * @param comment
   * @param classRule
   * @param compiledClassRule
   * @param costRule
   * @param compiledCostRule
   * @param out
   * @throws Exception
   */
  private void writeClass(String className, String extendClass, String comment, String classRule, String compiledClassRule, String costRule,
      String compiledCostRule, PrintStream out) throws Exception {
    // A null base class falls back to defaultExtenderClass.
    if (extendClass == null) {
      extendClass = defaultExtenderClass;
    }
    out.println("package " + packageName + ";");
    out.println();
    out.println("import com.wellalin.traffic.common.Vehicle;");
    out.println();
    if (comment != null) {
      out.println("/**");
      out.println(" * " + comment);
      out.println(" */");
    }
    // className is pasted in as is, so it must be a valid Java identifier.
    out.print("public class " + className);
    out.print(" extends ");
    out.print(extendClass);
    out.println(" {");
    out.println();
    out.println("  @Override");
    out.println("  public String getScript() {");
    // Double quotes are escaped so the original script text can sit inside the string literal.
    out.println("    return \"" + replace(classRule, "\"", "\\\"") + "\";");
    out.println("  }");
    out.println();
    out.println("  @Override");
    out.println("  public String getCompiledScript() {");
    out.println("    return \"" + replace(compiledClassRule, "\"", "\\\"") + "\";");
    out.println("  }");
    out.println();
    out.println("  @Override");
    out.println("  public boolean execRule(Vehicle vehicle) throws Exception {");
    out.print("    return (");
    // The translated class rule is inserted as a Java expression, so it must evaluate to boolean.
    out.print(compiledClassRule);
    out.println(");");
    out.println("  }");
    out.println();
    out.println("  @Override");
    out.println("  public String getCostScript() {");
    out.println("    return \"" + replace(costRule, "\"", "\\\"") + "\";");
    out.println("  }");
    out.println();
    out.println("  @Override");
    out.println("  public String getCompiledCostScript() {");
    out.println("    return \"" + replace(compiledCostRule, "\"", "\\\"") + "\";");
    out.println("  }");
    out.println();
    out.println("  @Override");
    out.println("  public double execCostRule(Vehicle vehicle) throws Exception {");
    out.print("    return (");
    // The translated cost rule must evaluate to a value that can be returned as double.
    out.print(compiledCostRule);
    out.println(");");
    out.println("  }");
    out.println();
    out.println("}");
    out.flush();
  }

  /**
   * Interpret script
   * 
   * @param rule
   * @return
   * @throws Exception
   */
  private String interpretScript(String rule) throws Exception {
    VB2JavaSyntax.checkAllBracketsClose('(', ')', rule);
    // TODO check brackets [ ] and { }
    VB2JavaSyntax.checkInequality(rule);
    // tests for all input lower case
    rule = rule.toLowerCase();
    // rules with legal mass (before plain mass, which is part of the name)
    rule = replace(rule, "legalmass", "getLegalMass()");
    // rules with tare mass (before plain mass, which is part of the name)
    rule = replace(rule, "taremass", "getTareMass()");
    // rules with mass
    rule = replace(rule, "mass", "getMass()");
    // rules with axles
    rule = replace(rule, "numaxl", "numberOfAxles()");
    // rules with groups
    rule = replace(rule, "numgrp", "numberOfGroups()");
    // rules with wheel base
    rule = replace(rule, "wheelbase", "wheelBase()");
    // rules with length
    rule = replace(rule, "length", "getLength()");
    // rules with speed
    rule = replace(rule, "speed", "getSpeed()");
    // rules with other class (before plain class, which is part of the name)
    rule = replace(rule, "class2", "getVehicleClass2()");
    // rules with special class
    rule = replace(rule, "class", "getVehicleClass()");
    // rules with ESAL
    rule = replace(rule, "vehicle.esal", "getESAL(vehicle)");
    // rules with hour of day
    rule = replace(rule, "vehicle.hour", "getHourOfDay(vehicle)");
    // rules with group
    rule = replace(rule, "group", "getGroup");
    // rules with axle
    rule = replace(rule, "axle", "getAxle");
    // rules with vendor status
    rule = replace(rule, "vendorcode", "getVendorstatus()");
    // rules with vendor flag
    rule = replace(rule, "vendorflag", "hasVendorstatusflag");
    // rules with wellalin tag object
    rule = replace(rule, "hastag", "hasTransmetrictagflag");
    // rules with wellalin tag string
    rule = replace(rule, ".tag", ".getTransmetrictag"); 
    // rules with spacing methods
    rule = replace(rule, "spacing", "getSpacing()");
    // rules with 'and'
    rule = replace(rule, " and", " &&");
    // rules with 'or'
    rule = replace(rule, " or", " ||");
    // rules with '['
    rule = replace(rule, '[', '(');
    // rules with ']'
    rule = replace(rule, "]", "-1)");
    // check ==
    rule = VB2JavaSyntax.checkEquality(rule);
    // remove <>
    rule = replace(rule, "<>", "!=");
    // check pattern matching
    rule = checkPattern(rule);
    return rule;
  }

  /**
   * Replace characters
   * 
   * @param rule
   * @param replace
   * @param replaceWith
   * @return
   */
  private String replace(String rule, char replace, char replaceWith) {
    return (rule.replace(replace, replaceWith));
  }

  /**
   * @param rule
   * @param replace
   * @param replaceWith
   * @return
   */
  private String replace(String rule, String replace, String replaceWith) {
    int oldpos = 0;
    int pos = rule.indexOf(replace);
    if (pos == -1) {
      return rule;
    }
    StringBuilder result = new StringBuilder();
    for (; pos != -1; pos = rule.indexOf(replace, oldpos)) {
      result.append(rule.substring(oldpos, pos));
      result.append(replaceWith);
      oldpos = pos + replace.length();
    }
    result.append(rule.substring(oldpos));
    return result.toString();
  }

  /**
   * Check pattern matching
   * 
   * @param rule
   * @return
   */
  private String checkPattern(String rule) {
    int pos = rule.indexOf("vehicle.pattern");
    if (pos == -1) {
      return rule;
    }
    StringBuilder result = new StringBuilder();
    // get pattern
    int quoteStart = rule.indexOf('\"', pos);
    int quoteEnd = rule.indexOf('\"', quoteStart + 1);
    if (quoteStart == -1 || quoteEnd == -1) {
      return rule;
    }
    String pattern = rule.substring(quoteStart + 1, quoteEnd);
    // interpreting pattern string
    int grpid = 0;
    result.append(rule.substring(0, pos));
    // Dash-separated tokens give the group count and the size of each group. For example, "2-x"
    // becomes ((vehicle.numberOfGroups() == 2) && (vehicle.getGroup(0).size() == 2) &&
    // (vehicle.getGroup(1).size() > 0)). Groups are zero-based here, and StringTokenizer skips
    // empty tokens.
    StringTokenizer st = new StringTokenizer(pattern, "-");
    result.append('(');
    // check pattern string
    result.append("(vehicle.numberOfGroups() == ");
    result.append(st.countTokens());
    result.append(')');
    // loop over pattern string
    while (st.hasMoreTokens()) {
      String tk = st.nextToken();
      result.append(" && ");
      result.append("(vehicle.getGroup(");
      result.append(grpid);
      result.append(").size()");
      if (tk.equals("x")) {
        result.append(" > 0");
      } else {
        result.append(" == ");
        // Any token other than "x" is inserted verbatim as the required group size.
        result.append(tk);
      }
      result.append(')');
      ++grpid;
    }
    result.append(')');
    result.append(rule.substring(quoteEnd + 1));
    return result.toString();
  }

  /**
   * Produces a formated source block that implements extra axle info. Useful
   * for debugging.
   * 
   * @param vehicleReference
   * @param classid
   * @param info
   * @param useLength
   * @param useMass
   * @return
   */
  public String[] compileExtraAxleInfo(String vehicleReference, int classid, UDVClassRule_ExtraAxleInfo info, boolean useLength, boolean useMass) {
    int countLines = 2;
    if (useLength) {
      countLines += info.numLengths() + 1;
    }
    if (useMass) {
      countLines += info.numLengths() + 2;
    }
    String[] result = new String[countLines];
    // The first line rejects a vehicle whose axle count is not the number of spacings plus one.
    // For example, 2 lengths require 3 axles, checked through getAxle(1) and getAxle(2).
    result[0] = "if (" + vehicleReference + ".numberOfAxles() != " + (info.numLengths() + 1) + ") return 0;";
    if (useLength) {
      result[1] = "// Check lengths";
      for (int i = 0; i < info.numLengths(); i++) {
        result[i + 2] = "if ( (" + vehicleReference + ".getAxle(" + (i + 1) + ").getSpacing() < " + info.minLength[i] + ") || ("
            + vehicleReference + ".getAxle(" + (i + 1) + ").getSpacing() > " + info.maxLength[i] + ") ) return 0;";
      }
    }
    // The last entry returns classid.
    result[result.length - 1] = "return " + classid + ";";
    return result;
  }

  /**
   * Print out compiled format. Useful for debugging.
   * 
   * @param vehicle
   * @param classid
   * @param info
   * @param useLength
   * @param useMass
   * @param ps
   * @throws Exception
   */
  public void compileExtraAxleInfo(String vehicle, int classid, UDVClassRule_ExtraAxleInfo info, boolean useLength, boolean useMass, PrintStream ps)
      throws Exception {
    String[] result = compileExtraAxleInfo(vehicle, classid, info, useLength, useMass);
    for (int i = 0; i < result.length; i++) {
      // Flushes after each line so partial output is visible.
      ps.println(result[i]);
      ps.flush();
    }
  }

}
