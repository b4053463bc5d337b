/*
 * Turns a text file of image file names into a RawTrafficData, where each name encodes one vehicle
 * as underscore-separated fields. load declares two channels, the vehicle and axle fields, the
 * channel labels and the classification system on the header, then hands every line to
 * splitFilename. splitFilename parses the timestamp, id, per-axle wheel digits, dimensions and a
 * signed speed, derives direction, axle spacing and a class, and adds the vehicle to the shared
 * result. A line that throws while parsing is dropped and the remaining lines still load.
 */
package com.wellalin.traffic.codecs.fangrui;

import com.ixnovia.apputils.CopyUtils;

import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.WKClassificationSystemName;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;


public class ImageFilenameCSVDecoder {


    public RawTrafficData load(File file) throws Exception {
        RawTrafficData result = new RawTrafficData();

        result.header.S.addChannel(1);
        result.header.S.addChannel(2);
        result.header.VV.addField(VehicleFieldsEnum.vehicleid);
        result.header.VV.addField(VehicleFieldsEnum.vclass);
        result.header.VV.addField(VehicleFieldsEnum.naxles);
        result.header.VV.addField(VehicleFieldsEnum.speed);
        result.header.VV.addField(VehicleFieldsEnum.length);
        result.header.VV.addField(VehicleFieldsEnum.height);
        result.header.VV.addField(VehicleFieldsEnum.width);
        result.header.VV.addField(VehicleFieldsEnum.imgfile);
        result.header.VA.addField(AxleFieldsEnum.wheels);
        result.header.VA.addField(AxleFieldsEnum.aspace);
        result.header.S.SL.addChannelLabel(1, StationLabelElementField.description, "Forwards");
        result.header.S.SL.addChannelLabel(2, StationLabelElementField.description, "Reverse");
        // The class numbers 0 to 3 that splitFilename sets through setTCValue are read against
        // this system.
        WKClassificationSystemName._motorcyclecartruck.set(result.header.T);
        List<String> s = CopyUtils.loadStrings(file, false);
        // Each line is an image file name; names that cannot be decoded are skipped
        for ( String file_name: s) {
            // Any parse failure, such as a name with too few fields or a non-numeric field, drops
            // only that line.
            try {splitFilename(file_name, result);} catch (Exception ex) {}
        }
        return result;
    }

    // The vehicle record is encoded in the underscore-separated fields of the image file name
    private void splitFilename(String file_name, RawTrafficData result) {
        // Indices used: 0 to 6 the date and time down to milliseconds, 8 the id, 10 the axle wheel
        // digits, 13 to 15 the dimensions, 16 and 17 the speed.
        String[] fields = RawFmtUtils.split(file_name,'_');
        GregorianCalendar time = RawFmtUtils.newGregorianCalendar();
        time.set(GregorianCalendar.YEAR, Integer.parseInt(fields[0]));
        // Calendar months are zero-based, so a field of 1 becomes 0.
        time.set(GregorianCalendar.MONTH, Integer.parseInt(fields[1])-1);
        time.set(GregorianCalendar.DAY_OF_MONTH, Integer.parseInt(fields[2]));
        time.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(fields[3]));
        time.set(GregorianCalendar.MINUTE, Integer.parseInt(fields[4]));
        time.set(GregorianCalendar.SECOND, Integer.parseInt(fields[5]));
        time.set(GregorianCalendar.MILLISECOND, Integer.parseInt(fields[6]));
        String seq = fields[10];
        double speed = 0;
        // The first five characters of field 16 are dropped; the rest is the signed whole part of
        // the speed, and field 17 holds its tenths.
        int speed1 = Integer.parseInt(fields[16].substring(5));
        int speed2 = Integer.parseInt(fields[17]);
        int channel = 0;

        // A negative speed means the vehicle travels in the reverse direction
        if (speed1 >= 0) {
            // For example, a whole part of 12 and tenths of 5 give 12.5 on channel 1, while -12
            // and 5 give 12.5 on channel 2. Later the factor 3.6 turns 12.5 into 45 km/h.
            speed = speed1 + speed2 / 10.0;
            channel = 1;
        } else {
            speed = -speed1 + speed2 / 10.0;
            channel = 2;
        }

        VehicleRec v = result.header.VV.create(channel, time.getTimeInMillis());
        v.id = Integer.parseInt(fields[8]);
        // Each character of field 10 is one axle and its digit is the wheel count; "24" gives two
        // axles with 2 and 4 wheels. A non-digit throws and the line is skipped.
        int naxles = seq.length();
        v.addAxles(naxles);
        for (int i = 0; i < seq.length(); i++)
           v.axles.get(i).wheels = Integer.parseInt(seq.substring(i, i + 1));
       
        // Each dimension field loses its first character and the remaining millimetres are divided
        // by 1000, so 4500 becomes 4.5 m.
        v.lengthMeters = Integer.parseInt(fields[13].substring(1)) / 1000d;
        v.widthMeters = Integer.parseInt(fields[14].substring(1)) / 1000d;
        v.heightMeters = Integer.parseInt(fields[15].substring(1)) / 1000d;
        v.speedKph = speed * 3.6;
        v.imgfile = file_name;
        // Only two-axle vehicles get a spacing, taken from the length: 4.5 m gives 3.5 m, while
        // 2.5 m stays 2.5 m.
        if (naxles == 2)
            if (v.lengthMeters > 3) 
                v.axles.get(1).aspaceMeters = v.lengthMeters - 1;
            else
                v.axles.get(1).aspaceMeters = v.lengthMeters;
        // Class rule: more than two axles gives 3, fewer than two gives 0, and two axles give 1
        // when the spacing is under 2 m, otherwise 2. Because of the spacing rule above, class 1
        // is reached only when the length is under 2 m; for example, 1.8 m gives class 1.
        if (naxles > 2)
            v.setTCValue(3);
        else {
            if (naxles < 2)
                v.setTCValue(0);
            else {
                if (v.axles.get(1).aspaceMeters < 2)
                    v.setTCValue(1);
                else
                    v.setTCValue(2);
            }
        }
        result.addObservation(v);
    }


    /**
     * Reads a comma-separated line whose first field is "yyyy/MM/dd hh:mm:ss" and records a
     * channel 1 vehicle that carries only its time.
     */
    private void splitLine(String line, RawTrafficData result) {
        String[] fields = RawFmtUtils.split(line, ',');

        String[] dateTime = RawFmtUtils.split(fields[0], ' ');
        int[] yyyyMMdd = RawFmtUtils.splitInt(dateTime[0], '/');
        int[] hhMMss = RawFmtUtils.splitInt(dateTime[1], ':');

        // The month is made zero-based before the calendar is built; minutes and seconds are set
        // afterwards.
        GregorianCalendar time = RawFmtUtils.newGregorianCalendar(yyyyMMdd[0], yyyyMMdd[1] - 1, yyyyMMdd[2], hhMMss[0]);
        time.set(GregorianCalendar.MINUTE, hhMMss[1]);
        time.set(GregorianCalendar.SECOND, hhMMss[2]);

        VehicleRec v = result.header.VV.create(1, time.getTimeInMillis());
        result.addObservation(v);
    }


}
