/*
 * Turns the vehicle class scheme of a TIRTL .tcf file into scripted classification rules. compile
 * reads the scheme with SystemTCFReader and passes it to compileUDVC, which generates one rule per
 * vehicle pattern of every class and compiles it onto the application classpath when asked.
 * Generated sources go to the given directory or, when none is given, to the service's configured
 * temp dir.
 */
package com.caldelin.wim.tirtl;

import com.wellalin.traffic.TrafficServerJarFiles;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.udvclass.ScriptedRuleClassWriter;
import com.wellalin.traffic.udvclass.UDVClassRuleList;
import com.wellalin.traffic.udvclass.UDVClassRule_ByScript;

import java.io.File;

public class SystemTCFCompiler
{
    /**
     * 
     * @param tcfFile File containing TIRTL .tcf defining station, vehicle classes
     * @param stationXML not used
     * @param udvcJavaDir optional path to store generated TIRTL .java files
     * @param compileUDVCToWellalinClasspath boolean specifying whether to compile the .java files
     * @throws Exception 
     */
    public void compile(File tcfFile, File stationXML, File udvcJavaDir, boolean compileUDVCToWellalinClasspath) throws Exception
    {
        // stationXML is never read, and because compileUDVC gets a null rule list here, the rules
        // are generated but not collected.
        SystemTCFReader reader=new SystemTCFReader();
        VehicleClassScheme scheme=reader.readVehicleScheme(tcfFile);
        // create artifacts
        compileUDVC(scheme, udvcJavaDir, compileUDVCToWellalinClasspath, null);
    }
    
    public void compileUDVC(VehicleClassScheme scheme, File udvcJavaDir, boolean compileUDVCToWellalinClasspath, UDVClassRuleList outputRules) throws Exception
    {
        ScriptedRuleClassWriter writer=new ScriptedRuleClassWriter();
        // The classpath and javac stay null unless compiling is requested, and the writer then
        // receives nulls for both.
        TrafficServerJarFiles classPath=null;
        String javac=null;
        if (udvcJavaDir == null)
        {
            udvcJavaDir = new File(WimnetWebHelper.getWimnetService().getConfiguration().getTempDir());
        }
        if (compileUDVCToWellalinClasspath)
        {
            classPath=WimnetWebHelper.getWimnetService().getConfiguration().getApplicationJarFiles();
            javac=WimnetWebHelper.getWimnetService().getConfiguration().getJavac();
        }
        for (int i=0; i<scheme.getNumberOfClasses();i++)
        {
            VehicleClass vc = scheme.getVehicleClass(i);
            for (int j=0;j<vc.numberOfPatterns();j++)
            {
                VehiclePattern vp=vc.getPattern(j);
                String comment="Class " + vc.number + ": " + vc.name + " (" +scheme.getDescription() + ")";
                // The class number is zero-padded to three digits, so class 7 with pattern index
                // 12 gives "TCF_007_12_" plus the current milliseconds, class 42 gives
                // "TCF_042_..." and class 150 gives "TCF_150_...". The time suffix keeps names
                // from repeated runs distinct.
                StringBuilder className = new StringBuilder("TCF_");
                if (vc.number < 10)
                {
                    className.append('0');
                }
                if (vc.number < 100)
                {
                    className.append('0');
                }
                className.append(vc.number);
                className.append('_');
                className.append(vp.getIndex());
                className.append('_');
                className.append(System.currentTimeMillis());
                UDVClassRule_ByScript rule = writer.compileRule(className.toString(), null, comment , vp.toUDVCString(), null, udvcJavaDir, classPath == null ? null : classPath.classes, classPath == null ? null : classPath.toString(), javac, compileUDVCToWellalinClasspath);
                // The label uses the 1-based position of the pattern inside its class, while the
                // class name above uses the pattern's own index, which SystemTCFReader numbers
                // across the whole scheme. Every rule is given the single_unit_trucks super type.
                rule.init(vc.name + " "+(j+1), vc.number, VehicleClassificationSuperType.single_unit_trucks, scheme.getUnclassified());
                if (outputRules != null)
                {
                    outputRules.add(rule);
                }
            }
        }
    }
    

}
