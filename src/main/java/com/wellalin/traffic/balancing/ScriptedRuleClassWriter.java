/*
 * Turns a text balancing rule into a compiled, loaded Java class that implements
 * TrafficBalancingRuleDefinition. The rule has a left side, whose first bracketed entry names the
 * output object, and a right side, which is an expression over bracketed input IDs. compileRule
 * runs the steps in order: interpretScript validates the right side, collects its IDs and rewrites
 * each bracket into an input.getVolume or input.getAADT call; getLeftSideID picks the output
 * object; writeClass writes the source file; compileClass runs an external javac; Class.forName
 * then creates an instance. The constructors fill the directory, class path and compiler fields
 * that the single-argument compileRule reads.
 */
package com.wellalin.traffic.balancing;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.TrafficServerJarFiles;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.ExecUtils;
import com.wellalin.traffic.udvclass.VB2JavaSyntax;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class ScriptedRuleClassWriter {

	/** Package of the generated rule classes. */
	public final String packageName = "com.wellalin.traffic.balancing.objects";
	/** Default name of the class to be implemented */
	public final String defaultImplClass = "TrafficBalancingRuleDefinition";
	
	/** Offest to the source class path. */
	private File _srcPathOffset;
	/** Where the compiled class should be saved. */
	private File _compileClassToPathOffset;
	/** The JAR file class path. */
	private TrafficServerJarFiles _classPath;
	/** Full path to the javac compiler. */
	private File _javac;
	/** Set this flag to true to test compile the source in a traffic server. */
	public boolean ignoreCompilerClassNotFound = false;
	
	/**
	 * Takes its configuration from the running service.
	 */
	public ScriptedRuleClassWriter() throws Exception {
		this(WimnetWebHelper.getWimnetService().getConfiguration());
	}

	public ScriptedRuleClassWriter(Configuration c) throws Exception {
		_srcPathOffset = new File(c.getTempDir());
		_compileClassToPathOffset = new File(c.WEB_INF(), "classes");
		_classPath = c.getApplicationJarFiles();
		_javac = new File(c.getJavac());
		// Checked here so that a missing compiler fails when the writer is built, not at the first
		// compile.
		if (!_javac.exists()) throw new FileNotFoundException(_javac.getAbsolutePath());
	}
	
	/**
	 * Sets only the source directory and leaves the other paths null, so an instance built here
	 * can only use the overload that takes explicit paths and a compiler.
	 */
	private ScriptedRuleClassWriter(File path) {
		_srcPathOffset = path;
	}	

	/**
	 * Sources go to a fixed local directory, and no class output directory, class path or compiler
	 * is set.
	 */
	public static ScriptedRuleClassWriter forTesting() {
		return new ScriptedRuleClassWriter(new File("C:\\transmetric\\dev\\java\\traffic5\\src-trafficbalancing\\com\\wellalin\\traffic\\balancing\\objects"));
	}

	/**
	 * Writes a generated name back into def when className is null, so the caller keeps the name
	 * the class was compiled under; the name is "TBR_" followed by the current millisecond count.
	 */
	public TrafficBalancingRuleDefinition compileRule(TrafficBalancingRuleDefinitionStorageImpl def) throws Exception {
		if (def.className == null) {
			// generate a class name from the current time
			def.className = "TBR_" + System.currentTimeMillis();
		}
		// When true, the source file is deleted, but only after the class has loaded.
		boolean deleteTempSource = true; // change to false to save the source classes 
		return compileRule(def.hourlyOrAnnual, def.className, def.comment, def.leftSideRule, def.rightSideOriginalScript, _compileClassToPathOffset, _classPath.toString(), _javac.getAbsolutePath(), deleteTempSource);
	}
	
	/**
	 * Writes, compiles and loads a rule class for the given rule sides.
	 */
	public TrafficBalancingRuleDefinition compileRule(boolean hourlyOrAADTRule, String className, String comment, String leftSideRule, String rightSideRule, File compileClassToPathOffset, String classPath, String javac, boolean deleteTempSource) throws Exception {
		
		// The raw script is placed inside a one-line string literal in the generated getScript,
		// and a literal line break there would not compile.
		rightSideRule = rightSideRule.replace('\n', ' ');
		rightSideRule = rightSideRule.replace('\r', ' ');
		List<ObjectDir> rightSideIDs = new ArrayList<ObjectDir>();
		String compiledRightSideRule = interpretScript(hourlyOrAADTRule, rightSideRule, rightSideIDs);
		ObjectDir leftSideID = getLeftSideID(leftSideRule);
		
		// save source file
		File srcFile = new File(_srcPathOffset, className + ".java");
		// The file is named after the class because javac requires a public class to live in a
		// file of the same name; an existing file of that name is overwritten.
		FileOutputStream fos = new FileOutputStream(srcFile);
		PrintStream ps = new PrintStream(fos);
		try {
			writeClass(className, hourlyOrAADTRule, comment, leftSideID, rightSideIDs, rightSideRule, compiledRightSideRule, ps);
		} finally {
			// Closing the PrintStream also closes the FileOutputStream under it.
			ps.close();
		}

		// compile
		if (javac == null) return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream compilerOutput = new PrintStream(bos);
		String compilerMessages = null;
		try {
			// Compiler output is captured so it can be reported if the class cannot be loaded
			// afterwards.
			compileClass(srcFile, classPath, compileClassToPathOffset, javac, compilerOutput);
			compilerMessages = bos.toString();
		} finally {
			compilerOutput.close();
			bos.close();
		}
		
		// return the created class

		String classFileName = "com.wellalin.traffic.balancing.objects." + className;

		try {
			// The name must match packageName, which writeClass put in the package line.
			TrafficBalancingRuleDefinition result = (TrafficBalancingRuleDefinition) Class.forName(classFileName).newInstance(); 
			if (deleteTempSource) {
				// Deletion happens only on success, so the source of a rule that fails to load
				// stays on disk.
				srcFile.delete();
			}
			return result;
		} catch (ClassNotFoundException ex) {
			// When the flag is set, a failed load just returns null. Otherwise the rule and the
			// compiler messages go to trafficBalanceRuleCantCompile, and null is returned only if
			// that call returns.
			if (!ignoreCompilerClassNotFound) {
				ThrowWimnetException.trafficBalanceRuleCantCompile(rightSideRule, compilerMessages);
			}
			return null;
		}
	}
	
	/**
	 * Only the first bracketed entry is used. For example, "[12 N] = ..." gives object "12" and
	 * modifier "N".
	 */
	public ObjectDir getLeftSideID(String leftRule) throws Exception {
		// takes the first bracketed entry of the left side
		final char startBr = '['; 
		final char endBr = ']';
		List<String> locidStr = VB2JavaSyntax.getBracketContents(startBr, endBr, leftRule);
		String objmod = locidStr.get(0).trim(); 
		return parseObjectDir(objmod);
	}

	private ObjectDir parseObjectDir(String objmod) {
		ObjectDir result = new ObjectDir();
		// Splits at the first space. "1 Any lane 0" gives object "1" and modifier "Any lane 0";
		// text with no space leaves modifier null.
		int pos = objmod.indexOf(' ');
		if (pos > 0) {
			result.object = objmod.substring(0, pos);
			result.modifier = objmod.substring(pos + 1).trim(); 
		} else {
			result.object = objmod;
		}
		return result;
	}
	
	/**
	 * A non-static inner class, so each instance belongs to an enclosing writer.
	 */
	public class ObjectDir {
		public String object;
		public String modifier;
	}
	
	
	/**
	 * Interprets traffic balancing rule, pattern: 
	 * result = (3 * [1 Any lane 0 1001-01] + [1 All lanes 0 1001-01]) / [3 Any lane 1 1002-02]
	 * @param input_RightRule the script
	 * @param output_RightIDs output, to collect input objects/planes found in the script
	 * @return compiled script using equations and counter locations  
	 * @throws Exception 
	 */
	public String interpretScript(boolean hourlyOrAADTRule, String input_RightRule, List<ObjectDir> output_RightIDs) throws Exception {
		
		// Brackets and inequality syntax are checked before any rewriting, so a malformed script
		// fails before a source file is written.
		VB2JavaSyntax.checkAllBracketsClose('(', ')', input_RightRule);
		VB2JavaSyntax.checkAllBracketsClose('[', ']', input_RightRule);
		VB2JavaSyntax.checkInequality(input_RightRule);

		// retrieve IDs
		List<String> idStr = VB2JavaSyntax.getBracketContents('[', ']', input_RightRule);
		for(String ID: idStr) {
			// IDs are collected from the original text, before lowercasing, so they keep their
			// case.
			output_RightIDs.add( parseObjectDir(ID.trim()) );
		}
		
		// Lowercasing affects the whole expression, including the bracket contents that become
		// call arguments.
		String result = input_RightRule.toLowerCase();
		if (hourlyOrAADTRule) {
			// Hourly form: "[3]+[4]" becomes "input.getVolume(3)+input.getVolume(4)".
			result = replace(result, "[", "input.getVolume(");
			result = replace(result, "]", ")");
		} else {
			int dir = 0;  // TODO which direction to use?
			// AADT form: "[abc]" becomes input.getAADT("abc", 0). The whole bracket content,
			// modifier included, is quoted, and the direction is always 0.
			result = replace(result, "[", "input.getAADT(\"");
			result = replace(result, "]", "\", " + dir + ")");
		}
		result = VB2JavaSyntax.checkEquality(result);
		return result;
	}

	private void compileClass(File srcFile, String classPath, File compileClassToPathOffset, String javac, PrintStream ps) throws Exception {
		// -g adds debug information, and -d is the root under which javac creates the package
		// directories.
		String command = javac + " -g -classpath " + classPath + " -d " + compileClassToPathOffset.getAbsolutePath() + " " + srcFile.getAbsolutePath();
		ExecUtils exec = new ExecUtils();
		exec.exec(command, null, 1000 * 20, true, compileClassToPathOffset.getAbsolutePath(), ps);
	}

	/**
	 * For an hourly rule "[12]" = "[3]+[4]", the emitted compute is "double result =
	 * input.getVolume(3)+input.getVolume(4); output.setVolume(12, result);", and getInputIDs adds
	 * 3 and 4.
	 */
	private void writeClass(String className, boolean hourlyOrAADTRule, String comment, ObjectDir leftSideID, List<ObjectDir> rightSideIDs, String rightSideRule, String compiledRightSideRule, PrintStream out) throws Exception {
		out.println("package " + packageName + ";");
		out.println();
		out.println("import com.wellalin.traffic.balancing.*;");
		out.println();
		if (comment != null) {
			out.println("/**");
			out.println(" * " + comment);
			out.println(" */");
		}
		out.println("public class " + className + " implements " + defaultImplClass + " {");
		out.println();
		out.println("  @Override");
		out.println("  public String getScript() {");
		out.println("    return \"" + rightSideRule + "\";");
		out.println("  }");
		out.println();
		out.println("  @Override");
		out.println("  public String getCompiledScript() {");
		// Quotes are escaped because the AADT form of the compiled script contains quoted IDs.
		out.println("    return \"" + compiledRightSideRule.replace("\"", "\\\"")+ "\";");
		out.println("  }");
		out.println();
		out.println("  @Override");
		out.println("  public int getOutputLocID() {");
		// The object is written as a bare literal, so it must be an int for the class to compile,
		// in both modes.
		out.println("    return " + leftSideID.object + ";");
		out.println("  }");
		out.println();
		out.println("  @Override");
		out.println("  public void compute(BalancingInputs input, BalancingOutputs output) throws Exception {");
		out.println("    double result = " + compiledRightSideRule + ";");
		if (hourlyOrAADTRule) {
			out.println("    output.setVolume(" + leftSideID.object + ", result);");
		} else {
			int dir = 0;
			try {
				// A null or unparsable modifier throws here, and the direction then stays 0.
				dir = Compass.fromString(leftSideID.modifier).code();
			} catch (Exception e) {
				// keep 0
			}
			out.println("    output.setAADT(" + dir + ", result);");
		}
		out.println("  }");
		out.println();
		out.println("  @Override");
		out.println("  public void getInputIDs(java.util.List<Object> result) {");
		for(ObjectDir o: rightSideIDs) {
			if (hourlyOrAADTRule) {
				// Hourly IDs are added as bare literals, while AADT IDs are added as quoted
				// strings.
				out.println("    result.add(" + o.object + ");");
			} else {
				out.println("    result.add(\"" + o.object + "\");");
			}
		}
		out.println("  }");
		out.println();
		out.println("}");
		
		out.flush();
	}

	/**
	 * Replaces every literal occurrence, with no regex, and returns the same string when there is
	 * no match.
	 */
	private String replace(String rule, String replace, String replaceWith) {
		int oldpos = 0;
		int pos = rule.indexOf(replace);
		if (pos == -1) return rule;
		StringBuilder result = new StringBuilder();
		while(pos != -1) {
			result.append(rule.substring(oldpos, pos));
			result.append(replaceWith);
			// Scanning resumes after the match, so text that was just inserted is never searched
			// again.
			oldpos = pos + replace.length();
			pos = rule.indexOf(replace, oldpos);
		}
		result.append(rule.substring(oldpos));
		return result.toString();
	}
}
