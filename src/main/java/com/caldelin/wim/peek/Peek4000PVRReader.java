/*
 * Reuses the 3000-series decoder unchanged and changes only the key, description and device name.
 */
package com.caldelin.wim.peek;

public class Peek4000PVRReader extends Peek3000PVRReader {

    public Peek4000PVRReader(){
        super();
		super.getInfo().key = "peek_4000_pvr";
		super.getInfo().description = "Peek ADR 4000 WIM";
		super.getInfo().device = "ADR 4000 WIM";
    }
}
