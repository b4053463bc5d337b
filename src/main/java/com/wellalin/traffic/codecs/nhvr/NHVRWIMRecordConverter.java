/*
 * Line handler that turns each data line of a delimited text file into an NHVR_ExcelRec and passes
 * it on. receive splits the line into fields, applies the injected row converter, and returns the
 * injected receiver predicate's result as the outcome for that line.
 */
package com.wellalin.traffic.codecs.nhvr;

import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.io.DelimitedQuotedFieldParser;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class NHVRWIMRecordConverter implements CopyUtils.OnReadLine
{
    protected final Function<String,List<String>>                   fieldSplitter = new DelimitedQuotedFieldParser();
    public  final Function<List<String>,NHVRWIMDBDecoder.NHVR_ExcelRec> toNHVR_ExcelRec;
    public  final Predicate<NHVRWIMDBDecoder.NHVR_ExcelRec>             receiver;

    /**
     * Protected, so only subclasses or same-package code supply the converter and receiver pair.
     */
    protected NHVRWIMRecordConverter(Predicate<NHVRWIMDBDecoder.NHVR_ExcelRec> r,
                                     Function<List<String>,NHVRWIMDBDecoder.NHVR_ExcelRec> c)
    {
        receiver = r;
        toNHVR_ExcelRec = c;
    }

    @Override
    public boolean receive(int lineNumber, String line)
    {
        // skip the header line
        if(lineNumber<=1) return true;
        List<String> fields = fieldSplitter.apply(line);
        NHVRWIMDBDecoder.NHVR_ExcelRec rec = null;
        try
        { rec = toNHVR_ExcelRec.apply(fields); }
        catch(Exception ee)
        {
            // Conversion failures, such as a NumberFormatException from a blank id column, reach
            // the caller of receive unchanged, and no record reaches the receiver.
            throw ee;
        }

        return receiver.test(rec);
    }
}
