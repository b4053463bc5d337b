package com.caldelin.wim.peek;

/**
 * This class provides binary TDP header decoder for *.PRN type files
 */
class PRNHeaderDecoder implements PEEKBinaryReader.PeekHeaderDecoder {


    private final PEEKBinaryReader reader;

    protected PRNHeaderDecoder(PEEKBinaryReader binaryReader) {
        this.reader = binaryReader;
    }

    @Override
    public void readHeader(TDPDailyDataFileHeader result) throws Exception {

        // The PRN string data is loaded from the header's own source file, so sourceFile must be
        // set on result before this call.
        PEEKBinaryReader.PRNStringData stringData = reader.loadPRNStringData(result.sourceFile);
        reader.readHeaderPRN(stringData, result);

    }



}
