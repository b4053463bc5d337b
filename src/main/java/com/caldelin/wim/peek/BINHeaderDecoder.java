/*
 * Opens the header's sourceFile read-only and hands it to the owning reader's readHeaderBin to
 * fill the header, closing the file in finally even when parsing throws.
 */
package com.caldelin.wim.peek;

import java.io.RandomAccessFile;

/**
 * Reads the header of a PEEK BIN file.
 */
class BINHeaderDecoder implements PEEKBinaryReader.PeekHeaderDecoder
{
	
	public final PEEKBinaryReader reader;
	
	public BINHeaderDecoder(PEEKBinaryReader _reader)
	{
		this.reader = _reader;
	}
	
	@Override
	public void readHeader(TDPDailyDataFileHeader result) throws Exception
	{
		RandomAccessFile raf = new RandomAccessFile(result.sourceFile, "r");
		try
		{
			reader.readHeaderBin(raf, result);
		}
		finally
		{
			raf.close();
		}
	}
}
