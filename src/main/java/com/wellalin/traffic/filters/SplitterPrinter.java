/*
 * Dumps an axle cache as text for debugging. It prints the start and end vehicle slots, then one
 * line per slot with the slot number and either the active axle's index, speed, spacing, mass and
 * time offset, or a dash when the slot is inactive.
 */
package com.wellalin.traffic.filters;

import java.io.PrintStream;
import java.io.PrintWriter;

/** 
 * Tool to print out axle cache used during Vehicle Splitting.
 * 
 * Only useful for debugging algorithms.
 */
class SplitterPrinter {

	public SplitterPrinter() {
		super();
	}

	public void print(PrintStream out, AxleCache cache){
		// Wraps the stream so both overloads share one printing path, and the flushes push output
		// through the wrapper.
		print (new PrintWriter(out), cache);
	}

	public void print(PrintWriter out, AxleCache cache){
        out.println("startslot: "+cache.startVehicleSlot+"   endslot: "+cache.endVehicleSlot);
		for (int slot=0; slot<cache.length(); slot++){
			AxleItem item = cache.getAxleFromSlot(slot);
			out.print(item.slot);
			out.print(' ');
			if (item.isActive()){
				out.print(item.getIndex());
				out.print(' ');
                out.print(item.speedMetersPerSecond);
                out.print(' ');
                out.print(item.spacing);
                out.print(' ');
				out.print(item.mass);
				out.print(' ');
                out.print(cache.getTimeOffset(slot));
			} else {
				out.print('-');
			}
			out.println();
			out.flush();
		}
		out.println("-------------------------------------------------");
		out.flush();
	}
}
