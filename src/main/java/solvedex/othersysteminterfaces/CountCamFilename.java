/*
 * Reads and writes the date, time and sequence ID of a file name laid out at fixed character
 * positions. create builds an instance from a name, and toString writes the same layout back using
 * the extension from getExt.
 */
package solvedex.othersysteminterfaces;

public class CountCamFilename extends VideoFilename {

    public static CountCamFilename create(String name) throws Exception {
        CountCamFilename result = new CountCamFilename();
        result.fromString(name);
        return result;
    }

    @Override
    public void fromString(String name) throws Exception {
        // The characters at positions 4, 9 and 16 are skipped without checking. For example,
        // "2018_0621_074746_12.avi" gives 2018, 06, 21, 07:47:46 and sequence "12".
        ymd[0] = Integer.parseInt(name.substring(0, 4));
        ymd[1] = Integer.parseInt(name.substring(5, 7));
        ymd[2] = Integer.parseInt(name.substring(7, 9));
        hms[0] = Integer.parseInt(name.substring(10, 12));
        hms[1] = Integer.parseInt(name.substring(12, 14));
        hms[2] = Integer.parseInt(name.substring(14, 16));
        // The sequence runs from position 17 to the first dot, or to the end when there is no dot;
        // the extension is not read here.
        int pos = name.indexOf('.');
        if (pos > -1) {
            this.sequenceID = name.substring(17, pos);
        } else {
            this.sequenceID = name.substring(17);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(this.ymd[0]);
        result.append('_');
        append2Digit(result, this.ymd[1]);
        append2Digit(result, this.ymd[2]);
        result.append('_');
        append2Digit(result, this.hms[0]);
        append2Digit(result, this.hms[1]);
        append2Digit(result, this.hms[2]);
        result.append('_');
        result.append(this.sequenceID);
        result.append('.');
        result.append(this.getExt());
        return result.toString();
    }
}
