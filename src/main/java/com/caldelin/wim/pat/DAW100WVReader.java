/*
 * Reuses the DAW 100 US record decoding but replaces its key, description and device, marks the
 * format as binary, sets channel 1, 10 and decodes type 2 blocks as DAWBinaryBlockType2WV.
 */
package com.caldelin.wim.pat;

public class DAW100WVReader extends DAW100ReaderUS {

    public DAW100WVReader() {
        super.getInfo().key = "daw_1uwv";
        super.getInfo().description = "PAT DAW 100 West Virginia";
        super.getInfo().device = "DAW 100";
        super.getInfo().setFormatAsBinary();
        super.getInfo().setChannel(1, 10);
    }
    
    
    @Override
    protected DAWBinaryBlockType2 convertToBlock2(DAWBinaryBlock toconvert) throws Exception {
        return new DAWBinaryBlockType2WV(toconvert);
    }


}
