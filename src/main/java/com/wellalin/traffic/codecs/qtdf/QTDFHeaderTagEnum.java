/*
 * Parses one HEADER block line of a QTDF file, chosen by the trimmed tag in fields[0], into the
 * file header. Each constant reads its values by position from fields[1] onward; a missing field
 * or bad number throws, and the decoder drops that line.
 */
package com.wellalin.traffic.codecs.qtdf;

import org.solrinix.wimnet.QTDF_DATA;

public enum QTDFHeaderTagEnum{
    SITE{
        public void parse(String[] fields, QTDFileHeader result) throws Exception{
            result.SITE =fields[1].trim();
        }
    },
    DESC{
        public void parse(String[] fields, QTDFileHeader result) throws Exception{
            result.DESC =fields[1].trim();
        }
    },
    DATE{
        public void parse(String[] fields, QTDFileHeader result) throws Exception{
            // Two date-times: fields[1] and fields[3] are yyyyMMdd dates, fields[2] and fields[4]
            // HHmm times.
            result.setDATE(Integer.parseInt(fields[1].substring(0,4)),Integer.parseInt(fields[1].substring(4,6)),Integer.parseInt(fields[1].substring(6,8)),Integer.parseInt(fields[2].substring(0,2)),Integer.parseInt(fields[2].substring(2,4)),Integer.parseInt(fields[3].substring(0,4)),Integer.parseInt(fields[3].substring(4,6)),Integer.parseInt(fields[3].substring(6,8)),Integer.parseInt(fields[4].substring(0,2)),Integer.parseInt(fields[4].substring(2,4)));
        }
    },
    GPSC{
        public void parse(String[] fields, QTDFileHeader result) throws Exception{
            String lat =fields[1].trim();
            String lng =fields[2].trim();
            // A blank latitude leaves the position unset; the longitude and fields[3] are only
            // read when a latitude is present.
            if(lat.length()>0)
                result.setGPSC(Double.parseDouble(lat),Double.parseDouble(lng),fields[3]);
        }
    },
    LLCT{
        public void parse(String[] fields, QTDFileHeader result) throws Exception{
            result.LLCT =Integer.parseInt(fields[1].trim());
        }
    },
    LANE{
        public void parse(String[] fields, QTDFileHeader result) throws Exception{
            // The third value is optional and defaults to 0 when the line has only two.
            result.addLane(Integer.parseInt(fields[1].trim()),Integer.parseInt(fields[2].trim()),fields.length >3?Integer.parseInt(fields[3].trim()):0);
        }
    },
    FILE{
        public void parse(String[] fields, QTDFileHeader result) throws Exception{
            result.setFILE(Integer.parseInt(fields[1].trim()),fields[2].trim());
        }
    },
    CERT{
        public void parse(String[] fields, QTDFileHeader result) throws Exception{
            result.setCERT(fields[1].trim());
        }
    },
    DATA{
        public void parse(String[] fields, QTDFileHeader result) throws Exception{
            // fields[1] is not trimmed, so the type name must match exactly; a record type without
            // a case below is accepted and does nothing.
            QTDF_DATA dataRecType =QTDF_DATA.valueOf(fields[1]);
            switch(dataRecType){
                case CV:
                    result.setCV();
                    break;
                case MD:{
                    // fields[2] is an id and fields[3] a text; every field from index 4 on is a
                    // column title, e.g. "DATA,MD,3,x,A,B" gives two titles, A at 0 and B at 1.
                    int numFields =fields.length -4;
                    QTDFileHeader.METADATA MD =result.addMD(Integer.parseInt(fields[2].trim()),fields[3].trim(),numFields);
                    for(int i =4;i<fields.length;i++){
                        MD.setTitle(i -4,fields[i].trim());
                    }
                }
                break;
                case SR:{
                    // Same layout as MD: id, text, then column titles from index 4.
                    int numFields =fields.length -4;
                    QTDFileHeader.STATUSREPORT SR =result.addSR(Integer.parseInt(fields[2].trim()),fields[3].trim(),numFields);
                    for(int i =4;i<fields.length;i++){
                        SR.setTitle(i -4,fields[i].trim());
                    }
                }
                break;
                case TM:
                    result.setTM(Integer.parseInt(fields[2].trim()),Integer.parseInt(fields[3].trim()));
                    break;
                case VC:
                    result.setVC(Integer.parseInt(fields[2].trim()),Integer.parseInt(fields[3].trim()));
                    break;
                case WM:
                    result.setWM();
                    break;
            }
        }
    },;

    public abstract void parse(String[] fields, QTDFileHeader result) throws Exception;
}
