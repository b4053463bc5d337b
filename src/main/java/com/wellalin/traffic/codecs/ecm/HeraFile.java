package com.wellalin.traffic.codecs.ecm;

import solvedex.traffic.formats.RawTrafficDataPlusFilename;

import java.io.File;

/**
 * Pairs a Stat file with its Mem file. A Stat name yields both, a Mem name yields only the Mem,
 * and any other name yields neither.
 */
public class HeraFile extends RawTrafficDataPlusFilename {

    public HeraFile(File rawFile){
        HeraFilename hfn = new HeraFilename(rawFile.getName());
        if ( hfn.isStat ){
            STAT = hfn;
            // The Mem name reuses the Stat date, time and extension with type 1, so
            // "s0005-20200131-134500.xml" maps to "m0001-20200131-134500.xml".
            MEM = hfn.toFilename(HeraFilename.FT.m, 1);
            STATFile = rawFile;
            MEMFile = new File(rawFile.getParentFile(), MEM.toString());
        } else if ( hfn.isMem ){
            MEM = hfn;
            STATFile = null;
            MEMFile = rawFile;
        } else {
            MEM = null;
            STATFile = null;
            MEMFile = null;
        }
    }
    public final File STATFile;
    public final File MEMFile;

    public HeraFilename STAT;
    public final HeraFilename MEM ;

    public boolean hadMEM = false;

    /**
     * The Stat time takes precedence over the Mem time, and 0 means neither name parsed as Stat or
     * Mem.
     */
    public long getTime() {
        if ( STAT != null ) return STAT.getTime();
        if ( MEM != null ) return MEM.getTime();
        return 0L;
    }

    public boolean getMEMExists(File dir){
        if ( MEM == null ) return false;
        File f = new File(dir, MEM.toString());
        return f.exists();
    }

    //------------------ Accesors specific to Hera ------------------

    /**
     * @return Returns the station ID for this file.
     *  This is usually given by a folder name inside the root folder,
     *  but for backup, returns it from the data itself.
     */
    public String getStationID() {
        // A station ID is taken from the folder above "DATA" only for Stat files. Otherwise it
        // falls back to the SN attribute stored during decoding.
        if ( STATFile != null && STATFile.getParentFile().getName().equalsIgnoreCase("DATA") )
            return STATFile.getParentFile().getParentFile().getName();
        return data.header.S.SI.getValue();
    }
}
