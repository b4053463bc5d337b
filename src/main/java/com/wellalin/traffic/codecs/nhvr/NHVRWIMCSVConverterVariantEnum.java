/*
 * Chooses how CSV rows are turned into NHVR_ExcelRec by matching the start of a file's header
 * line; each constant holds its expected header prefix and creates its own row converter.
 */
package com.wellalin.traffic.codecs.nhvr;

import com.wellalin.traffic.codecs.nhvr.NHVRWIMDBDecoder.NHVR_ExcelRec;

import java.util.List;
import java.util.function.Function;

/**
 * Variant of AxleCSV, recognised by the header line.
 */
public enum NHVRWIMCSVConverterVariantEnum {
    a("\"WIM_ID\",\"TIME_STAMP\",\"TIME_STAMP_USECS\""){
        @Override
        public Function<List<String>,NHVR_ExcelRec> createExcelRec(){
            return new ToNHVR_ExcelRec();
        }
    },
    stuart_bryant("\"SITE_CODE\",\"SITE_NAME\",\"REGISTRATION_PLATE\",\"REGISTRATION_STATE\"") {
        @Override
        public Function<List<String>, NHVR_ExcelRec> createExcelRec() {
            return new ToNHVR_StuartBryantExcelRec();
        }
        
    };
    private final String startingLine;
    
    private NHVRWIMCSVConverterVariantEnum(String l){
        startingLine = l;
    }
    
    public abstract Function<List<String>,NHVR_ExcelRec> createExcelRec();
    
    /**
     * Returns the first constant, in declaration order, whose prefix starts the line, or null if
     * none match. The prefixes include the double quotes, so an unquoted header matches nothing.
     */
    public static NHVRWIMCSVConverterVariantEnum get(String line){
        for(NHVRWIMCSVConverterVariantEnum e : NHVRWIMCSVConverterVariantEnum.values()){
            if (line.startsWith(e.startingLine)){
                return e;
            }
        }
        return null;        
    }
}
