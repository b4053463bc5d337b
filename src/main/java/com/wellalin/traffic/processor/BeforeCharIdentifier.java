package com.wellalin.traffic.processor;

/**
 * Takes the station ID as the part of the file name before the first
 * occurrence of the given character.
 */

public class BeforeCharIdentifier extends SiteFromFileIdentifier {
	
	public final char c;

	BeforeCharIdentifier(char c ) {
		this.c=c;
	}

	@Override
	protected void getFiles(SiteFromFileIdentifier.FileInfoReceiver receiver, boolean returnNotReadyToLoad ) {
		super.getFiles(super.getRootFolder(), receiver, false, returnNotReadyToLoad );
	}
	
	@Override
	protected void countFiles( long[] result ) {
		super.countFiles(super.getRootFolder(), result);
	}
	
	@Override
	public String getStationIdFromFile( FileInfo readyFile ) throws StationIdCannotBeFoundException {
		// For "A12_2020.dat" with '_' the station id is "A12". When the character is missing this
		// returns null and does not throw.
		int pos = readyFile.getName().indexOf(c);
		if( pos > -1) {
			return  readyFile.getName().substring(0, pos );
		}
		else
			return null; // We don't have any idea!
	}

	@Override
	public long getDateFromFile( FileInfo readyFile ) throws Exception {
		// Always 0, because this identifier takes no date from the file name.
		return 0;
	}

}
