/*
 * Reads a QTDF text file line by line through a receiver that tracks which block it is in, moving
 * through QTDF, HEADER, BEGIN and END as each marker line is matched. Header lines go to the
 * header tag parsers, body lines to the body tag parsers, and lines after END are kept as the
 * checksum. Parse failures in the body are passed to onError; failures in the header are dropped.
 */
package com.wellalin.traffic.codecs.qtdf;

import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.apputils.CopyUtils;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;

public class QTDFDecoder extends TrafficFileDecoder{

    @Override
    public void doProduce(String rawFile) throws Exception{
        load(new File(rawFile));
    }

    /**
    * Report error - basic implementation does nothing
    */
    protected void onError(Throwable th){};


    /**
    * Read an QTDFile from a file
    */
    public QTDFile load(File input) throws Exception{
        QTDFLineReceiver receiver =new QTDFLineReceiver(this);
        CopyUtils.parseStrings(input,receiver);
        return receiver.file;
    }

    static class QTDFLineReceiver implements CopyUtils.OnReadLine{
        final QTDFile file =new QTDFile();
        /**
         * Starts outside any block, so lines before the HEADER marker are skipped.
         */
        QTDFBlockEnum currentBlock =QTDFBlockEnum.QTDF;
        final QTDFDecoder parent;

        QTDFLineReceiver(QTDFDecoder p){
            parent =p;
        }

        public boolean receive(int lineID, String line){
            // Lines of zero or one character are skipped in every block.
            if(line.length()<=1)
                return true;
            switch(currentBlock){
                case QTDF:
                    if(QTDFBlockEnum.HEADER.match(line))
                        currentBlock =QTDFBlockEnum.HEADER;
                    break;
                case HEADER:
                    if(QTDFBlockEnum.BEGIN.match(line))
                        currentBlock =QTDFBlockEnum.BEGIN;
                    else{
                        String[] fields =RawFmtUtils.split(line,',');
                        if(fields.length >0){
                            try{
                                // An unknown tag makes valueOf throw, so such lines are skipped
                                // silently along with any malformed known tag.
                                QTDFHeaderTagEnum fieldID =QTDFHeaderTagEnum.valueOf(fields[0].trim()); // not rock solid, but ok?
                                fieldID.parse(fields,file.HEADER);
                            } catch(Throwable th){
                                //ignore
                            }
                        }
                    }
                    break;
                case BEGIN:
                    if(QTDFBlockEnum.END.match(line))
                        currentBlock =QTDFBlockEnum.END;
                    else{
                        String[] fields =RawFmtUtils.split(line,',');
                        // Body lines need at least three fields; shorter ones are skipped without
                        // reporting.
                        if(fields.length >2){
                            try{
                                QTDFBodyTagEnum fieldID =QTDFBodyTagEnum.valueOf(fields[0].trim()); // not rock solid, but ok?
                                fieldID.parse(fields,file);
                            } catch(Throwable th){
                                parent.onError(th);
                            }
                        }
                    }
                    break;
                case END:
                    // Each line after END overwrites the previous one, so the last line longer
                    // than one character wins.
                    file.checkSum =line;
                    break;
            }
            return true;
        }
    }
}
