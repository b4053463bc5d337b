/*
 * Generates Java source for a VehicleClassifier subclass from the records of a TrafBaseTBVList.
 * The public printRules opens the output file and hands a PrintStream to the private overload.
 * That overload writes the package, imports, class header, a getVehicleClass that dispatches on
 * axle count, fixed stub methods, and then one private rule method per record through printRule.
 * Dispatch calls and rule definitions both take their names from getFunctionName, so each call
 * matches a generated method. Each rule body comes from the shared ScriptedRuleClassWriter, which
 * is given the record's class for the chosen scheme and its axle length and mass limits.
 */
package com.caldelin.wim.mikros.trafbase;

import com.wellalin.traffic.udvclass.ScriptedRuleClassWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.bralevan.wimnet.ClassificationSchemes;

/**
 * Generates a java class from TrafBASE rules
 */
class TrafBaseClassifierWriter {
    /**
     * One writer is kept for the whole object and emits the body of every generated rule method.
     */
    private ScriptedRuleClassWriter _writer = new ScriptedRuleClassWriter();

    public TrafBaseClassifierWriter() throws Exception {
    }

    public void printRules(String packageName, String classifierName, 
                                    TrafBaseTBVList file, int vehClassSchemeId, String outputDir) throws Exception {
        // For outputDir "out" and classifierName "Cls", this writes "out/Cls.java" on a system
        // whose separator is '/'; any existing file is overwritten.
        FileOutputStream fos =
                new FileOutputStream(
                        outputDir + File.separatorChar
                        + classifierName + ".java");
        try {
            PrintStream ps = new PrintStream(fos);
            try {
                printRules(packageName, classifierName, file, vehClassSchemeId, ps);
            } finally {
                ps.close();
            }
        } finally {
            fos.close();
        }
    }

    private String getFunctionName(int id, String name) {
        // The leading "_" and id make a legal identifier even when the name starts with a digit,
        // and keep duplicate names apart; for example, id 3 and name "6+ axle/trailer" give
        // "_3_6$_axle$trailer".
        return "_" + id + "_" + name.replace(' ', '_').replace('+', '$').replace('&', '$').replace('/', '$')
                .replaceAll("[^A-Za-z0-9_$]", "_");
    }

    private void printRules(String packageName, String classifierName,
                                       TrafBaseTBVList file, int vehClassSchemeId, 
                                       PrintStream ps) throws Exception {
        ps.println("package " + packageName + ";");
        ps.println();
        ps.println("import com.wellalin.traffic.common.*;");
        ps.println("import com.wellalin.traffic.filters.*;");
        ps.println();
        ClassificationSchemes cs = new ClassificationSchemes();
        ps.println("/** ");
        ps.println(" * RSA Scheme " + vehClassSchemeId + " : " + cs.getName(vehClassSchemeId));
        ps.println(" * THIS SCHEME WAS PRODUCED BY A CODE GENERATOR");
        ps.println(" */");
        ps.println("public class " + classifierName + " extends VehicleClassifier {");
        ps.println();
        ps.println("  public int getNumberOfClasses() {");
        ps.println("    return 0;");
        ps.println("  }");
        ps.println();
        ps.println("  public int getVehicleClass(Vehicle v) throws Exception {");
        ps.println("    int vehclass = 0;");
        int maxAxles = file.maxAxles();
        // Axle counts 1 to maxAxles each get one branch, and within a branch the records with that
        // count are tried in file order until one returns a nonzero class; records whose axle byte
        // is 0 or negative are never called, and an empty list yields a method that always returns
        // 0.
        for (int naxles = 1; naxles < maxAxles + 1; naxles++) {
            ps.println("    if (v.numberOfAxles() == " + naxles + ") {");
            for (int r = 0; r < file.size(); r++) {
                TVBVehicleDef v = file.get(r);
                if (v.numberOfAxles() == naxles) {
                    // r + 1 matches the id + 1 that printRule uses, so the call names the method
                    // defined below.
                    String name = getFunctionName(r + 1, v.getName());
                    ps.println("      vehclass = " + name + "(v);");
                    ps.println("      if (vehclass != 0) return vehclass;");
                }
            }
            ps.println("    }");
        }
        ps.println("    return 0;");
        ps.println("  }");
        ps.println();
        ps.println("  public boolean isCommercial(int value) {");
        ps.println("    return false;");
        ps.println("  }");
        ps.println();
        ps.println("  public double axlesPerVehicle(int value) {");
        ps.println("    return 0;");
        ps.println("  }");
        ps.println();
        ps.println("  public int getUnclassified() {");
        ps.println("    return 0;");
        ps.println("  }");
        ps.println();
        for (int i = 0; i < file.size(); i++) {
            TVBVehicleDef v = file.get(i);
            printRule(i, v, vehClassSchemeId, ps);
        }
        ps.println("}");
        ps.flush();
    }

    private void printRule(int id, TVBVehicleDef v, int vehClassSchemeId, PrintStream ps) throws Exception {
        ps.println();
        ps.println("// Rule " + (id + 1) + " : " + v.getName());
        ps.println("private int " + getFunctionName(id + 1, v.getName()) + "(Vehicle v) {");
		// The class for vehClassSchemeId is 0 when the scheme id is outside 1 to 9; lengths reach
		// the writer in metres because getExtraLengthInfo divides the centimetre spacings by 100.
		_writer.compileExtraAxleInfo("v", v.getSchemeClassification(vehClassSchemeId), v.getExtraLengthInfo(), true, false, ps);
        ps.println("}");
        ps.flush();
    }
}
