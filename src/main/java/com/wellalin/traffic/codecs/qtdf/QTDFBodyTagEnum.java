/*
 * Parses one body line of a QTDF file, chosen by the tag in fields[0], into the QTDFile. Every
 * vehicle tag reads the same leading fields: a yyyyMMdd date in fields[1], an HHmmss time plus
 * three more digits in fields[2], integers in fields[3], fields[4] and fields[6], and a string in
 * fields[5]. Vehicle tags differ only in what follows field 6; MD and SR lines carry an id and
 * then positional values.
 */
package com.wellalin.traffic.codecs.qtdf;

import solvedex.traffic.formats.AxleGroupRec;
import solvedex.traffic.formats.AxleRec;

import java.util.ArrayList;

public enum QTDFBodyTagEnum{
    CV{
        public void parse(String[] fields, QTDFile file) throws Exception{
            QTDFile.VehicleRecPlusMetadata veh =file.addCV(Integer.parseInt(fields[1].substring(0,4)),Integer.parseInt(fields[1].substring(4,6)),Integer.parseInt(fields[1].substring(6,8)),Integer.parseInt(fields[2].substring(0,2)),Integer.parseInt(fields[2].substring(2,4)),Integer.parseInt(fields[2].substring(4,6)),Integer.parseInt(fields[2].substring(6,9)),Integer.parseInt(fields[3].trim()),toInt(fields[4]),fields[5].trim(),Integer.parseInt(fields[6].trim()));
            ArrayList<Double> axleSpacingM =new ArrayList<Double>();
            // Spacings are read from field 7 on, in centimetres, until the first missing or
            // non-numeric value; e.g. "350","130" become 3.5 and 1.3 m.
            for(int i =7;i<fields.length;i++){
                try{
                    axleSpacingM.add(Double.parseDouble(fields[i].trim())/100);// cm to metres
                } catch(Exception ex){
                    break;
                }
            }
            if(veh.vehicle.naxles() ==0 && axleSpacingM.size()>0)
                veh.vehicle.addAxles(axleSpacingM.size() +1);
            for(int axleIndex =0;axleIndex <axleSpacingM.size();axleIndex++){
                try{
                    // Spacing i belongs to axle i+1, leaving the first axle without one; the loop
                    // stops at the first axle that does not exist.
                    veh.vehicle.axles.get(axleIndex +1).aspaceMeters =axleSpacingM.get(axleIndex);
                } catch(Exception ex){
                    break;
                }
            }

        }
    },
    CX{
        public void parse(String[] fields, QTDFile file) throws Exception{
            QTDFile.VehicleRecPlusMetadata veh =file.addCV(Integer.parseInt(fields[1].substring(0,4)),Integer.parseInt(fields[1].substring(4,6)),Integer.parseInt(fields[1].substring(6,8)),Integer.parseInt(fields[2].substring(0,2)),Integer.parseInt(fields[2].substring(2,4)),Integer.parseInt(fields[2].substring(4,6)),Integer.parseInt(fields[2].substring(6,9)),Integer.parseInt(fields[3].trim()),toInt(fields[4]),fields[5].trim(),Integer.parseInt(fields[6].trim()));
            ArrayList<Double> axleSpacingM =new ArrayList<Double>();
            for(int i =7;i<fields.length;i++){
                try{
                    axleSpacingM.add(Double.parseDouble(fields[i].trim())/100);// cm to metres
                } catch(Exception ex){
                    break;
                }
            }
            if(veh.vehicle.naxles() ==0 && axleSpacingM.size()>0)
                veh.vehicle.addAxles(axleSpacingM.size() +1);
            for(int axleIndex =0;axleIndex <axleSpacingM.size();axleIndex++){
                try{
                    veh.vehicle.axles.get(axleIndex +1).aspaceMeters =axleSpacingM.get(axleIndex);
                } catch(Exception ex){
                    break;
                }
            }
            // The last field of the line is kept as the error text.
            veh.error =fields[fields.length -1];
        }
    },
    WM{
        public void parse(String[] fields, QTDFile file) throws Exception{
            QTDFile.VehicleRecPlusMetadata veh =file.addWM(Integer.parseInt(fields[1].substring(0,4)),Integer.parseInt(fields[1].substring(4,6)),Integer.parseInt(fields[1].substring(6,8)),Integer.parseInt(fields[2].substring(0,2)),Integer.parseInt(fields[2].substring(2,4)),Integer.parseInt(fields[2].substring(4,6)),Integer.parseInt(fields[2].substring(6,9)),Integer.parseInt(fields[3].trim()),toInt(fields[4]),fields[5].trim(),Integer.parseInt(fields[6].trim()));
            for(int g =0;g<veh.vehicle.ngroups();g++){
                // Group masses start at field 7, one per axle group the vehicle already has; a
                // missing or non-numeric mass throws out of parse. Masses of zero or less leave
                // the group unset; others are scaled by 1000 for setMassKg.
                double gmass =Double.parseDouble(fields[7 +g].trim());
                if(gmass >0)
                    veh.vehicle.axleGroups.get(g).setMassKg(gmass *1000);
            }
            for(int i =1;i<veh.vehicle.naxles;i++){
                try{
                    // Spacing for axle i comes from field 16+i, so axle 1 reads field 17, and is
                    // stored as read, without the centimetre scaling used by CV.
                    veh.vehicle.axles.get(i).aspaceMeters =Double.parseDouble(fields[16 +i].trim());
                } catch(Exception ex){
                    break;
                }
            }
        }
    },
    WX{
        public void parse(String[] fields, QTDFile file) throws Exception{
            QTDFile.VehicleRecPlusMetadata veh =file.addWM(Integer.parseInt(fields[1].substring(0,4)),Integer.parseInt(fields[1].substring(4,6)),Integer.parseInt(fields[1].substring(6,8)),Integer.parseInt(fields[2].substring(0,2)),Integer.parseInt(fields[2].substring(2,4)),Integer.parseInt(fields[2].substring(4,6)),Integer.parseInt(fields[2].substring(6,9)),Integer.parseInt(fields[3].trim()),toInt(fields[4]),fields[5].trim(),Integer.parseInt(fields[6].trim()));
            // Only the common fields and the trailing error text are read.
            veh.error =fields[fields.length -1];
        }
    },
    MD{
        public void parse(String[] fields, QTDFile file) throws Exception{
            // fields[1] is the record id; each later field is stored by its position after it, so
            // fields[2] becomes value 0.
            QTDFile.METADATAValue MD =file.addMD(Integer.parseInt(fields[1].trim()));
            for(int i =2;i<fields.length;i++){
                MD.setField(i -2,fields[i]);
            }
        }
    },
    SR{
        public void parse(String[] fields, QTDFile file) throws Exception{
            STATUSREPORTValue SR =file.addSR(Integer.parseInt(fields[1].trim()));
            for(int i =2;i<fields.length;i++){
                SR.setField(i -2,fields[i]);
            }
            // Each status report is also applied to the file header as it is read.
            file.HEADER.applySRValues(SR);
        }
    },;

    /**
     * Null or blank input gives 0, so an empty fields[4] does not throw.
     */
    protected int toInt(String value){
        if(value ==null)
            return 0;
        value =value.trim();
        if(value.length() ==0)
            return 0;
        else
            return Integer.parseInt(value);
    }

    public abstract void parse(String[] fields, QTDFile file) throws Exception;
}
