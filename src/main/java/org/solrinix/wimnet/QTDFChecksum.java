package org.solrinix.wimnet;

import com.ixnovia.io.ByteUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Perform an MD5 check sum on a QTDF file.
 * 
 */

public class QTDFChecksum {

    /** Calculate the checksum */
    public String compute(File f) throws Exception {
        return ByteUtils.MD5.getChecksum(f).toUpperCase();
    }

    /** Append the checksum to the end of the given qtdf file. */
    public void appendToFile(File f) throws Exception {

        // The checksum covers the file as it is before the append. It is written with no newline,
        // so it ends up as the file's last text.
        String checkSum = compute(f);

        PrintWriter out = new PrintWriter(  new FileWriter(f, true)  );
        try {
            out.print( checkSum );
        } finally {
            out.close();
        }
    }

}
