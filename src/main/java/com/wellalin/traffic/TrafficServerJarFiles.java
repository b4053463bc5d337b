/*
 * Describes the JAR files under WEB-INF/lib and checks the installed set. The constructor fixes
 * the paths of the core jars and finds the installed main version by probing "traffic<n>.jar". It
 * then registers the expected third-party jars with their sizes and scans lib, sorting each jar
 * into a feature pack, a recognized jar or an unrecognized one. toString turns the result into a
 * class path. getRecognizedJarsWithProblems and getVersionConflictWarnings report missing, wrongly
 * sized or leftover files. Every traffic file name comes from toFilename, so the naming rule lives
 * in one place.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Holds references to all the JAR files that make up the application */
public class  TrafficServerJarFiles
{

    /**
     * Keyed by bare file name; the scan at the end of the constructor looks jars up here to decide
     * whether they are known.
     */
    private HashMap<String,ExternalAPIJarFile> recognizedJars = new HashMap<>();
    /**
     * Filled with jars in lib whose names start neither with "traffic" nor match a registered
     * name.
     */
    public final ArrayList<File> unrecognizedJars = new ArrayList<>();

    private File lib;
    /**
     * Stays 0 when no main jar from version 5 to 20 exists, so mainFile then points at
     * "traffic0.jar".
     */
    private int versionNumber;
    public final File deusUtils;
    public final File bias2;
    public final File countserverFile;
    public final File classes;

    public TrafficServerJarFiles(File WEB_INF)
    {
        lib = new File(WEB_INF,"lib");
        classes = new File(WEB_INF,"classes");
        // The result of mkdir is not checked; the directory is created only when WEB-INF exists
        // and classes is absent.
        classes.mkdir();
        this.deusUtils = new File(lib,VERSIONING.KEY_JAR_ENUM.UTILS.fileName);
        this.bias2 = new File(lib,VERSIONING.KEY_JAR_ENUM.BIAS.fileName);
        this.countserverFile = new File(lib,VERSIONING.KEY_JAR_ENUM.COUNTSERVER.fileName);
        // The search runs from 20 down to 5 and stops at the first hit, so with traffic7.jar and
        // traffic9.jar both present, version 9 wins.
        for(int v = 20; v > 4; --v)
        {
            File _mainFile = toFilename(v,null);
            if(_mainFile.exists())
            {
                versionNumber = v;
                break;
            }
        }
        // Each expected length is later compared exactly with the file size by
        // ExternalAPIJarFile.getStatus.
        addRecognizedJar("activation.jar","JavaBeans Activation Framework","http://www.oracle.com/technetwork/java/javase/index-jsp-136939.html",45386L,"Needed by Javamail");
        addRecognizedJar("aspectjrt-1.0.5.jar","Aspect programming for Java","http://eclipse.org/aspectj/",52379L,null);
        // Retired jars are registered with an expected length of 0 and a fixed comment, so the
        // scan treats them as known rather than unrecognized.
        addRemovedJar("cactus-1.4.1.jar","Cactus Unit testing","http://jakarta.apache.org/cactus/");
        addRecognizedJar("commons-httpclient-2.0alpha1-20020606.jar","Apache Commons - HTTP","http://hc.apache.org/",82947L,"This has ended");
        addRecognizedJar("commons-logging-1.0.jar","Apache Commons - Logging","http://commons.apache.org/proper/commons-logging/",21950L,"needed by POI?");
        addRecognizedJar("dom4j-1.6.1.jar","Working with XML, XPath and XSLT","http://dom4j.sourceforge.net/",313898L,null);
        addRecognizedJar("ftpserver.jar","FTP Server",null,214729L,null);
        addRemovedJar("httpunit-1.4.1.jar","Automated testing using browser emulation","http://httpunit.sourceforge.net/");
        addRemovedJar("iText-2.1.3.jar","Create and manipulate PDF documents","http://itextpdf.com/");
        addRecognizedJar("commons-compress-1.8.1.jar","Apache Commons compression for bz2 or gz files","https://commons.apache.org/proper/commons-compress/",365552L,null);
        addRecognizedJar("iaik_jce_full.jar","Crypto tooilkit","http://jce.iaik.tugraz.at/",539616L,null);
        addRecognizedJar("imap.jar","JavaMail API for IMAP","http://www.oracle.com/technetwork/java/javamail/index.html",102403L,null);
        addRecognizedJar("jaybird-full-2.1.1.jar","JDBC - Firebird","http://www.firebirdsql.org/en/jdbc-driver/",655992L,"Only required for Firebird Databases");
        addRecognizedJar("jcert.jar","SSL for Java","http://docs.oracle.com/javase/7/docs/technotes/guides/security/jsse/JSSERefGuide.html",7637L,"Needs jcert, jnet, jsse");
        addRemovedJar("jcommon-1.0.15.jar","Freechart Charting","http://www.jfree.org/jcommon/");
        addRecognizedJar("jnet.jar","SSL for Java","http://docs.oracle.com/javase/7/docs/technotes/guides/security/jsse/JSSERefGuide.html",3098L,"Needs jcert, jnet, jsse");
        addRecognizedJar("json-simple-1.1.1.jar","Google JSON Reader","http://code.google.com/p/json-simple/",23737L,null);
        addRecognizedJar("jsse.jar","Java Secure Socket Extension","http://docs.oracle.com/javase/7/docs/technotes/guides/security/jsse/JSSERefGuide.html",463863L,"Needs jcert, jnet, jsse");
        addRemovedJar("junit.jar","Test framework","http://junit.org/");
        addRecognizedJar("mail.jar","JavaMail API","http://www.oracle.com/technetwork/java/javamail/index.html",280984L,null);
        addRecognizedJar("metadata-extractor-2.6.4.jar","Drew Noakes - Metadata Extractor","https://drewnoakes.com/code/exif/",174637L,"EXIF extractor for geocoded JPEGs - Needs xmpcore.jar");
        addRecognizedJar("mysql-connector-java-5.1.23-bin.jar","JDBC - MySQL","http://dev.mysql.com/downloads/connector/j/",843090L,null);
        addRecognizedJar("ojdbc6_g.jar","JDBC - Oracle","http://www.oracle.com/technetwork/database/enterprise-edition/jdbc-112010-090769.html",3217836L,null);
        addRecognizedJar("pdfutils.jar","PDF Utilities",null,172538L,null);
        addRecognizedJar("poi-3.7-20101029.jar","Apache API for Microsoft Documents","http://poi.apache.org/",1675036L,null);
        addRecognizedJar("poi-ooxml-3.7-20101029.jar","Apache API for Microsoft Documents","http://poi.apache.org/",498259L,null);
        addRecognizedJar("poi-ooxml-schemas-3.7-20101029.jar","Apache API for Microsoft Documents","http://poi.apache.org/",3967696L,null);
        addRecognizedJar("pop3.jar","JavaMail API - POP3","https://java.net/projects/javamail/pages/Home",15314L,null);
        addRecognizedJar("sdoapi.jar","Service Data Objects","http://www.codefutures.com/sdo-api/",37850L,null);
        addRecognizedJar("smtp.jar","JavaMail API - SMTP","https://javamail.java.net/nonav/docs/api/",11902L,null);
        addRecognizedJar("sqljdbc4.jar","JDBC - SQL Server" ,"http://msdn.microsoft.com/en-us/library/ee460721(v=sql.10).aspx",466359L,null);
        addRecognizedJar("sunjce_provider.jar","Java Cryptography Extension","http://www.oracle.com/technetwork/java/jce-140292.html",127640L,null);
        addRecognizedJar("xmlbeans-2.3.0.jar","Accessing XML by binding to Java types","http://xmlbeans.apache.org/",2666695L,null);

//        Xuggler - video reader
//        The basis is   slf4-api-1.7.5.jar,   slf4-simple-1.7.5jar
//          which pipes messages to System.err instead of System.out
//        And   Xuggler itself   xuggle-xuggler-5.4.jar
        addRecognizedJar("slf4j-api-1.7.5.jar","Simple Logging Facade for Java","http://www.slf4j.org/",26084L,"For Xuggler","nmt");
        // The six-argument form also records a feature pack id on the entry.
        addRecognizedJar("slf4j-simple-1.7.5.jar","Simple Logging Facade for Java","http://www.slf4j.org/",10680L,"For Xuggler","nmt");
        addRecognizedJar("xmpcore.jar","Drew Noakes - XMP Core","https://github.com/drewnoakes/adobe-xmp-core",89877L,"Components for Adope XMP information");
        addRecognizedJar("xuggle-xuggler-5.4.jar","Xuggler video reader","http://www.xuggle.com/xuggler/",40321024L,null,"nmt");

        // listFiles gives null when lib is missing or unreadable; then no jar is classified.
        File[] allLibs = lib.listFiles();
        if(allLibs == null) return;

        for(File jar : allLibs)
            if(jar.isFile())
            {
                String name = jar.getName();
                if(name.endsWith(".jar"))
                {
                    // Traffic jars never enter either list; only those that yield a feature pack
                    // id are kept.
                    if(name.startsWith("traffic"))
                    {
                        int posDash = name.indexOf('-');
                        // The dash must follow "traffic" and at least one digit. For example,
                        // "traffic7-gis.jar" has its dash at index 8 and gives id "gis".
                        // "traffic-gis.jar" (dash at 7) and "traffic7.jar" (no dash) are skipped.
                        if(posDash > 7)
                            try
                            {
                                int posPoint = name.lastIndexOf('.');
                                String id = name.substring(posDash + 1,posPoint);
                                // The jsp jar is reached through jspFile instead, so it is kept
                                // out of the feature packs.
                                if(!id.equals("jsp"))
                                    featurePacks.put(id,jar);
                            }
                            catch(Exception ex)
                            {
                            }
                    }
                    else
                        if(!recognizedJars.containsKey(jar.getName()))
                            unrecognizedJars.add(jar);
                }
            }
    
    }

    public int getVersionNumber() {return versionNumber;}
    public File mainFile() {return toFilename(versionNumber,null);}
    public File jspFile() {return toFilename(versionNumber,"jsp");}
    /**
     * Field initialisers run before the constructor body whatever their place in the source, so
     * this map exists when the scan fills it.
     */
    public final HashMap<String,File> featurePacks = new HashMap<>();
    
    public File getFeaturePackJar(ApplicationFeature fp)
    {
        // A jar found in lib wins. Otherwise the name is derived from the current version, e.g.
        // "traffic9-gis.jar", whether or not that file exists.
        File result = featurePacks.get(fp.getInfo().getId());
        if(result != null)
            return result;
        else
            return toFilename(versionNumber,fp.getInfo().getId());
    }
    public List<File> getVersionConflictWarnings()
    {
        ArrayList<File> result = new ArrayList<>();
        // Versions 1 to 19 other than the current one are probed for the main jar, the jsp jar and
        // each found feature pack, so files left from other versions are reported.
        for(int vn = 1; vn < 20; ++vn)
            if(vn != versionNumber)
            {
                File f = toFilename(vn,null);
                if (f.exists()) result.add(f);

                f = toFilename(vn,"jsp");
                if (f.exists()) result.add(f);

                for(String fpID : featurePacks.keySet())
                {
                    f = toFilename(vn, fpID);
                    if(f.exists()) result.add(f);
                }
            }
        return result;
    }
    private File toFilename(int vn,String id)
    {
        // Builds "traffic", then the version, then an optional "-" and id, then ".jar", inside
        // lib; (9,"jsp") gives "traffic9-jsp.jar".
        StringBuilder name = new StringBuilder("traffic");
        name.append(vn);
        if(id != null)
        {
            name.append("-");
            name.append(id);
        }
        name.append(".jar");

        return new File(lib,name.toString());
    }

    @Override
    public String toString()
    {
        // Entries are joined with the platform path separator. The core jars and classes come in a
        // fixed order; feature packs follow in HashMap iteration order, which is not defined.
        StringBuilder ajf = new StringBuilder();
        ajf.append(deusUtils.getAbsolutePath());
        ajf.append(File.pathSeparatorChar);
        ajf.append(bias2.getAbsolutePath());
        ajf.append(File.pathSeparatorChar);
        ajf.append(countserverFile.getAbsolutePath());
        ajf.append(File.pathSeparatorChar);
        ajf.append(mainFile().getAbsolutePath());
        ajf.append(File.pathSeparatorChar);
        ajf.append(jspFile().getAbsolutePath());
        ajf.append(File.pathSeparatorChar);
        ajf.append(classes.getAbsolutePath());
        for(File fp : featurePacks.values())
        {
            ajf.append(File.pathSeparatorChar);
            ajf.append(fp.getAbsolutePath());
        }
        return ajf.toString();
    }


    private ExternalAPIJarFile addRecognizedJar(String fileName,String apiName,String website,long expectedLen,String fullDesc,String featurePackID)
    {
        ExternalAPIJarFile result = addRecognizedJar(fileName,apiName,website,expectedLen,fullDesc);
        // Set after the entry is stored; it is the same object held in the map, so the map sees
        // the id.
        result.featurePackID = featurePackID;
        return result;
    }
    
    private ExternalAPIJarFile addRecognizedJar(String fileName,String apiName,String website,long expectedLen,String fullDesc)
    {
        ExternalAPIJarFile result = new ExternalAPIJarFile(new File(lib,fileName),apiName,fullDesc,expectedLen);
        result.website = website;
        // A later registration with the same file name replaces the earlier one.
        recognizedJars.put(fileName,result);
        return result;
    }

    private ExternalAPIJarFile addRemovedJar(String fileName,String apiName,String website)
    {
        ExternalAPIJarFile result = new ExternalAPIJarFile(new File(lib,fileName),apiName,"RETIRED - PLEASE REMOVE",0);
        result.website = website;
        recognizedJars.put(fileName,result);
        return result;
    }
    
    public List<ExternalAPIJarFile> getRecognizedJarsWithProblems()
    {
        ArrayList<ExternalAPIJarFile> result = new ArrayList<ExternalAPIJarFile>();
        for(ExternalAPIJarFile e:this.recognizedJars.values())
            if(e.getStatus() != 0)
                result.add(e);
        return result;
    }

    /**
     * An inner class, so each entry belongs to one enclosing instance; its file always sits in
     * that instance's lib directory.
     */
    public class ExternalAPIJarFile implements NameDescriptionInterface
    {

        public final long expectedLength;
        public final File file;
        public final String comment;
        public final String apiName;
        public String website;
        public String featurePackID;
        public ExternalAPIJarFile(File file,String apiName,String comment,long expectedLen)
        {
            this.file = file;
            this.apiName = apiName;
            this.comment = comment;
            this.expectedLength = expectedLen;
        }
        
        @Override
        public String getId() {
            return this.file.getName();
        }
    
        @Override
        public String getDescription() {
            return this.apiName;
        }
        
        /**
         * Returns 1 when the file is absent, 2 when it exists but its length differs from the
         * expected one, and 0 otherwise.
         */
        public int getStatus()
        {
            if(!file.exists()) return 1;
            if(file.length() != expectedLength) return 2;
            return 0;
        }
    }
}
