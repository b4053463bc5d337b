/*
 * Parses and formats names of the form sequence_yyyyMMdd-HHmmss_suffix.ext. Names built from
 * scratch get the defaults sequence "1", suffix "0025h" and extension "avi". toString writes the
 * fields in the same layout that fromString reads.
 */
package solvedex.othersysteminterfaces;

import solvedex.traffic.formats.RawFmtUtils;

public class STechAVIFilename extends VideoFilename {  
    public STechAVIFilename(){
        this.ext = "avi";
        this.sequenceID = "1";
    }

    public String suffix = "0025h";

    @Override
    public void fromString(String name) throws Exception {
        String[] parts = RawFmtUtils.split(name, '_');
        this.sequenceID = parts[0];
        this.ymd[0] = Integer.parseInt(parts[1].substring(0, 4)); // 1_20180113-151323_0025h.avi : 20180113 = yyyyMMdd  and 151323 is HHmmss
        this.ymd[1] = Integer.parseInt(parts[1].substring(4, 6));
        this.ymd[2] = Integer.parseInt(parts[1].substring(6, 8));
        // Character 8 of the date-time part is the dash, and it is skipped without checking.
        this.hms[0] = Integer.parseInt(parts[1].substring(9, 11));
        this.hms[1] = Integer.parseInt(parts[1].substring(11, 13));
        this.hms[2] = Integer.parseInt(parts[1].substring(13, 15));
        int posE = parts[2].indexOf('.');
        // The suffix ends at the first dot in the third part, and all text after that dot becomes
        // the extension.
        this.suffix = parts[2].substring(0, posE);
        this.ext = parts[2].substring(posE+1);
    }

    @Override
    public String toString() { // 1_20180113-151323_0025h.avi : 20180113 = yyyyMMdd  and 151323 is HHmmss
        StringBuilder result = new StringBuilder();
        result.append(this.sequenceID);
        result.append('_');
        result.append(this.ymd[0]);
        append2Digit(result, this.ymd[1]);
        append2Digit(result, this.ymd[2]);
        result.append('-');
        append2Digit(result, this.hms[0]);
        append2Digit(result, this.hms[1]);
        append2Digit(result, this.hms[2]);
        result.append('_');
        result.append(this.suffix);
        result.append('.');
        result.append(this.ext);
        return result.toString();
    }
    
}
