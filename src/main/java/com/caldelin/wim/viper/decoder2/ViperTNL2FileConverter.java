/*
 * Writes a decoded temperature-calibration table as delimited text. The output has a header row,
 * then one row per degree with the degree value followed by factor1, factor2 and samples for each
 * piezo. The column order in the header matches the order of each row.
 */
package com.caldelin.wim.viper.decoder2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.function.BiConsumer;

public class ViperTNL2FileConverter implements BiConsumer<File,File> {
	
	/**
	 * Any failure, including from load, is wrapped in RuntimeException because BiConsumer cannot
	 * throw checked exceptions; the output stream is closed in finally.
	 */
	@Override public void accept(File input, File output) {
		try {
			ViperTNL2File tnl=ViperTNL2File.load(input) ;
			PrintStream out = new PrintStream( new FileOutputStream(output) );
			try		{ convert(tnl, ' ', out); }
			finally { out.close(); }
		}
		catch (Exception ee) { throw new RuntimeException(ee); }	
	}
	
	public void convert(ViperTNL2File tnl,char DELIM,PrintStream out) throws IOException {
		StringBuilder header= new StringBuilder();
		
		header.append('C');
		
		for (int p=0; p<tnl.numberOfPiezos(); p++) {
			
			header.append(DELIM);
			header.append("p"+p+"_f1");
			header.append(DELIM);
			header.append("p"+p+"_f2");
			header.append(DELIM);
			header.append("p"+p+"_samples");
			
		}
		out.println(header.toString());
		
		for (int c=0; c<tnl.numberOfDegrees(); c++) {
			StringBuilder sb= new StringBuilder();
			for (int p=0; p<tnl.numberOfPiezos(); p++) {
				ViperTNL2File.ViperTNL2Temperature temp = tnl.piezos[p].temperature[c];
		
				// The builder is empty only before the first piezo, so each row starts with the
				// degree value, taken from piezo 0.
				if (sb.length()==0)
					sb.append( temp.degrees );
				
				sb.append(DELIM);
				sb.append( temp.factor1 );
			
				sb.append(DELIM);
				sb.append( temp.factor2 );
				
				sb.append(DELIM);
				sb.append( temp.samples1 );
				
			}
			
			out.println(sb.toString());
		}
		
	}
}
