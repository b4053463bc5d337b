/*
 * Parses and formats underscore-separated names that end in a date part and a time part with an
 * optional index and an extension. fromString takes the prefix and serial from the first two parts
 * when there are at least four, and the date from the second-to-last part. The hour, minute, index
 * and extension come from the last part, and toString rebuilds the name from these fields.
 */
package solvedex.othersysteminterfaces;

import solvedex.traffic.formats.RawFmtUtils;

public class MiovisionMP4Filename extends VideoFilename {
    public String prefix = "Standard";
    public int index; // The number in SiteName_XX0000000__2018-06-21_074746.09  [the pattern is <hh><mm><secs>.<index> ]
    public MiovisionMP4Filename(){
        this.ext = "mp4";
    }
    
    @Override
    public void fromString(String fileName) throws Exception {
        String[] parts = RawFmtUtils.split(fileName, '_'); // The 2nd to last part of a split on underscores is the date part (it contains dashes only); the last part holds the time, index and extension.
        if(parts.length>=4){
            this.prefix = parts[0];
            this.serial = parts[1];
        }
        String[] timeParts = RawFmtUtils.split(parts[parts.length-2], '-');
        this.ymd[0] = Integer.parseInt(timeParts[0]);
        this.ymd[1] = Integer.parseInt(timeParts[1]);
        this.ymd[2] = Integer.parseInt(timeParts[2]);
        String[] lastPart = RawFmtUtils.split(parts[parts.length-1], '.');
        // Only the hour and minute are read and the seconds digits are ignored, so "074746.09.mp4"
        // gives 07:47, index 9 and extension "mp4".
        this.hms[0] = Integer.parseInt(lastPart[0].substring(0, 2));
        this.hms[1] = Integer.parseInt(lastPart[0].substring(2, 4));
        // With only two dot parts, as in "074746.mp4", the index keeps its previous value and the
        // second part is taken as the extension.
        if(lastPart.length>2) this.index = Integer.parseInt(lastPart[1]);
        this.ext = lastPart[lastPart.length-1];
    }

    @Override
    public String toString() {
        // SiteName_XX0000000__2018-06-21_074746.09  [the pattern is <hh><mm><secs>.<index> ]
        StringBuilder result = new StringBuilder();
        // The prefix and serial are written only when a serial is set.
        if(this.serial!=null){
            result.append(this.prefix);
            result.append('_');
            result.append(this.serial);
            result.append('_');
        }
        result.append(this.ymd[0]);
        result.append('-');
        append2Digit(result, this.ymd[1]);
        result.append('-');
        append2Digit(result, this.ymd[2]);
        result.append('_');
        append2Digit(result, this.hms[0]);
        append2Digit(result, this.hms[1]);
        // The index defaults to 0, so it is written unless set below zero; it is padded to three
        // digits, so 9 becomes ".009".
        if(this.index>-1){
            result.append('.');
            if(this.index < 100) result.append('0');
            if(this.index < 10) result.append('0');
            result.append(this.index);
        }
        if(this.ext!=null){
            result.append('.');
            result.append(this.getExt());
        }
        return result.toString();
    }
    
}
