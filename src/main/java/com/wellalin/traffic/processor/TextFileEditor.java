package com.wellalin.traffic.processor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor to read a text file into another, performing a specified set of edits.
 *
 */
public class TextFileEditor {

	
	public String editOneLine(File inFile,File outFile,int lineNumber,String newLine) throws Exception {
		EditReplaceLineOperation op=this.new EditReplaceLineOperation();
		op.lineNumber=lineNumber;
		op.newLine=newLine;
		
		ArrayList<EditOperation> ops=new ArrayList<EditOperation>();
		ops.add(op);
		
		this.edit(inFile, outFile, ops);
		
		// Holds the original text of the replaced line, or null if the file has fewer lines than
		// lineNumber + 1.
		return op.lastLine;
	}
	
	
	
	/**
	 * Line numbers are 0-based; newLine is not used. Returns null if the file ends first.
	 */
	public String getLine(File inFile,int lineNumber,String newLine) throws Exception {
		BufferedReader br=new BufferedReader(new FileReader(inFile));
		try {
			for (int lineCount=0;lineCount<lineNumber;lineCount++)
			{
				String line=br.readLine();
				if (line==null) return null;
			}
			
			return br.readLine();
		}
		finally
		{ br.close();
		}	
	}
	
	/** Carry out a set of edits in sequence on a text file */
	public void edit(File inFile,File outFile,List<EditOperation> ops) throws Exception
	{
		BufferedReader br=new BufferedReader(new FileReader(inFile));
		try {
			FileOutputStream out=new FileOutputStream(outFile);			
			try {
				int lineCount=0;
				// Copies until readLine returns null at the true end of file.
				String line;
				while ((line=br.readLine())!=null)
				{
					String editedLine=this.editedLine(lineCount, line,ops);
			
					// Uses the platform default charset, and every line, including the last, is
					// ended with CRLF whatever the input used.
					out.write(editedLine.getBytes());
					out.write("\r\n".getBytes());
					out.flush();
					lineCount++;
				}
			}
			finally
			{ out.close();
			}
		}
		finally
		{ br.close();
		}	
	}
	
	private String editedLine(int lineCount, String currentLine,List<EditOperation> ops)
	{
		for (EditOperation op:ops)
		{
			// The first matching operation wins; later operations do not see that line.
			if (op.matches(lineCount, currentLine)) return op.replaceLine(currentLine);
		}
		
		return currentLine;
	}
	
	/** An edit operation is successively applied to every line*/
	public interface EditOperation{
		/** set if this edit operation indicates a line to be replaced */
		boolean matches(int lineNumber,String currentLine);
		/** return the replacement line text */ 
		public String replaceLine(String currentLine);
	}
	
	public class EditReplaceLineOperation implements EditOperation
	{ 	public int lineNumber;
		public String newLine;
		private String lastLine;
		
		@Override
		public boolean matches(int lineCount, String currentLine) {
			boolean result = (lineCount==this.lineNumber);
			// matches records the line as a side effect, so it must be called exactly where the
			// line is replaced.
			if (result) this.lastLine=currentLine;
			return result;
		}
		
		@Override
		public String replaceLine(String currentLine) {
			return newLine;
		}	
	}
		

}
