/*
 * Turns text file listings, one file per line as date, time, AM or PM, size and name, into
 * DOSFileRec records holding a millisecond timestamp, size and name. load and convertText read a
 * file or a string into trimmed lines longer than ten characters. convert parses each line and
 * drops any that fail, and DOSFileRec then yields a VideoCameraFile with an optional clock shift.
 */
package solvedex.othersysteminterfaces;

import sytator.domod.CountDataFile;

import solvedex.domod.VideoCameraFile;
import solvedex.traffic.formats.RawFmtUtils;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class DosToSolvedexFileConverter {

    private List<String> loadLines(BufferedReader br) throws IOException {
        ArrayList<String> result = new ArrayList<>();
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            line = line.trim();
            if (line.length() > 10) {
                result.add(line);
            }
        }
        return result;
    }

    public List<DOSFileRec> load(File dosFile, boolean aus_or_us_date) throws IOException {
        List<String> lines = null;
        // The reader is closed in the finally block even if reading throws, and parsing begins
        // only after the file is closed.
        BufferedReader br = new BufferedReader(new FileReader(dosFile));
        try {
            lines = loadLines(br);
        } finally {
            br.close();
        }
        return convert(lines, aus_or_us_date);
    }

    public List<DOSFileRec> convertText(String textBlob, boolean aus_or_us_date) throws IOException {
        List<String> lines = null;
        BufferedReader reader = new BufferedReader(new CharArrayReader(textBlob.toCharArray()));
        try {
            lines = loadLines(reader);
        } finally {
            reader.close();
        }
        return convert(lines, aus_or_us_date);
    }

    public List<DOSFileRec> convert(List<String> lines, boolean aus_or_us_date) {
        ArrayList<DOSFileRec> result = new ArrayList<>();
        // Lines are trimmed and length-checked again because convert is public and can receive
        // lines that never went through loadLines.
        for (String line : lines) {
            line = line.trim();
            if (line.length() > 10) {
                // A line that throws while parsing, for example one with too few fields, is left
                // out of the result without notice.
                try {
                    DOSFileRec rec = convertToDOS(line, aus_or_us_date);
                    result.add(rec);
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    private DOSFileRec convertToDOS(String line, boolean aus_or_us_date) throws Exception {
        // Empty fields from repeated spaces are dropped, which fixes the token positions: 0 date,
        // 1 time, 2 AM or PM, 3 size, 4 name.
        String[] rawFields = RawFmtUtils.split(line, ' ');
        List<String> fields = new ArrayList<>();
        for (String field : rawFields) {
            field = field.trim();
            if (field.length() > 0) {
                fields.add(field);
            }
        }
        int[] y_m_d_h_m = new int[5];
        String[] date = RawFmtUtils.split(fields.get(0), '/');
        // The year is always the third date part. With true the date reads day/month, with false
        // month/day, so "03/04/2019" is 3 April or 4 March.
        y_m_d_h_m[0] = Integer.parseInt(date[2]);
        if (aus_or_us_date) {
            y_m_d_h_m[1] = Integer.parseInt(date[1]);
            y_m_d_h_m[2] = Integer.parseInt(date[0]);
        } else {
            y_m_d_h_m[1] = Integer.parseInt(date[0]);
            y_m_d_h_m[2] = Integer.parseInt(date[1]);
        }

        String[] time = RawFmtUtils.split(fields.get(1), ':');
        y_m_d_h_m[3] = Integer.parseInt(time[0]);
        y_m_d_h_m[4] = Integer.parseInt(time[1]);
        // PM adds 12 except to hour 12, and 12 on a non-PM line becomes 0, so 12:05 AM is 00:05
        // and 1:30 PM is 13:30.
        if (fields.get(2).equals("PM")) {
            if (y_m_d_h_m[3] != 12) {
                y_m_d_h_m[3] += 12;
            }
        } else if (y_m_d_h_m[3] == 12) {
            y_m_d_h_m[3] = 0;
        }
        DOSFileRec result = new DOSFileRec();
        // The month is passed one lower, as GregorianCalendar months start at zero.
        GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(y_m_d_h_m[0], y_m_d_h_m[1] - 1, y_m_d_h_m[2], y_m_d_h_m[3]);
        gc.set(GregorianCalendar.MINUTE, y_m_d_h_m[4]);
        result.date = gc.getTimeInMillis();
        // Commas are removed, so "1,234" parses to 1234.
        result.size = Long.parseLong(fields.get(3).replace(",", ""));
        result.fileName = fields.get(4);
        return result;
    }

    public static class DOSFileRec extends CountDataFile {
        // Convert to VideoCameraFile, but with the possibility of having to fix up timezones by adding on hours and minutes
        
        public VideoCameraFile toVideoCameraFile(int addHours, int addMinutes){
            VideoCameraFile result = new VideoCameraFile(fileName);
            // A zero shift copies the timestamp unchanged. Otherwise the shift goes through a
            // calendar, and negative values such as -10 and -30 move the time back.
            if(addHours==0 && addMinutes==0)
                result.date = this.date;
            else{
                GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(this.date);
                gc.add(GregorianCalendar.HOUR_OF_DAY, addHours);
                gc.add(GregorianCalendar.MINUTE, addMinutes);
                result.date = gc.getTimeInMillis();
            }
            result.size = this.size;
            return result;
        }
    }
}
