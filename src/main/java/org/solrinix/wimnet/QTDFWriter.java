/*
 * Streams vehicles as QTDF text. beforeOpen prints a version 1.00 header for the logging position
 * of this consumer's location, doFilter converts each vehicle and prints one WM line, and
 * beforeClose prints [END].
 */
package org.solrinix.wimnet;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleConsumer;

import solvedex.traffic.formats.VehicleRec;

import java.util.List;


/**Writes each vehicle as a QTDF WM record, with a version 1.00 header on open and [END] on close.
 */
public class QTDFWriter extends VehicleConsumer {

	  private final QTDFEncoder format=new QTDFEncoder();
	  private QTDF_DATA dataType=QTDF_DATA.WM;
	
	
	public QTDFWriter() {
		super(1,false);
	}
	private void printHeader(LoggingPosition lp) {
		// Passing 0 for both times leaves out the DATE line, and only the WM format is declared,
		// with no exception or tally formats.
		List<String> header=format.toHeaderV100(lp.getClientID(), lp.getDescription(), 0, 0, lp.getLaneAsInt(), lp.getChannel(),
				dataType, null, null);
		for (String line : header) println(line);
	}

	@Override
	public void beforeOpen() throws Exception {
		printHeader( this.getSite().getLoggingPositions().getPositionById(getLocId()) );
	}

	@Override
	protected void beforeClose() { println("[END]");
	}


	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {

		VehicleRec veh=null;
		// A vehicle that fails to convert or render is printed as a stack trace and skipped; true
		// is returned whether or not its line was written.
		try {
			veh=WellalinPRNData.convertVehicle(vehicle,true,false, WellalinPRNData.SetQCFromEnum.vendorstatus);
			println( this.dataType.toString(veh, this.format) );

		} catch (Exception e) {
			e.printStackTrace();
		}

		
		return true;
	}

	
}
