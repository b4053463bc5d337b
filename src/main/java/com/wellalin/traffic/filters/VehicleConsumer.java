/*
 * Base class for consumers that write vehicles or tallies to one output. mode decides which of the
 * two it accepts. Call setAddress before doInit, which picks the line ending and opens a
 * PrintWriter for the address before calling beforeOpen. The print helpers then write through out
 * until doClose, which calls beforeClose and flushes. doClose closes the stream only when doInit
 * opened the file itself.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.WimnetKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Properties;

/**
 * File Consuming Class, entry point for all <b>analytical features</b>
 * It will create a (single) stream 
 */
public class VehicleConsumer
    extends VehicleFilter
{
	/**
	 * Only NOTHING, VBV_ONLY and TALLY_ONLY are tested by the may* methods; the other modes allow
	 * both vehicles and tallies.
	 */
	public static final int     MODE_NOTHING       = 0;
	public static final int     MODE_VBV_ONLY      = 1;
	public static final int     MODE_TALLY_ONLY    = 2;
	public static final int     MODE_VBV_OR_TALLY  = 3;
	public static final int     MODE_VBV_XOR_TALLY = 4;
	public static final int     MODE_VBV_AND_TALLY = 5;

	private OutputStream fos;
	private PrintWriter  out;
	/**
	 * May be a path String, File, OutputStream, PrintWriter or Writer; any other type leaves out
	 * null after doInit.
	 */
	private Object       address;
	private String       EOL;

	/**
	 * True only for String and File addresses, so a caller-supplied stream or writer is flushed
	 * but not closed.
	 */
	private boolean shouldCloseStream = false;
	private int mode;

	public VehicleConsumer( int MODE, boolean EOL_SERVER_OR_CLIENT )
	{
		mode = MODE;
		// Set here first and overridden in doInit only by an EOL process property starting with
		// "win" or "unix".
		EOL  = EOL_SERVER_OR_CLIENT ? WimnetKeys.EOL_PLATFORM : "\r\n";
	}

	protected int getNumberVehicles( )
	{
		return super.getSummary().numberVehiclesIn;
	}

	protected int getNumberTallies( )
	{
		return super.getSummary().numberTalliesIn;
	}

	private boolean append = false;

	public final boolean append( )
	{
		return append;
	}

	public final void setAppend( boolean value )
	{
		append = value;
	}

	/**
	 * Resolves the line ending and opens the output for the configured address.
	 */
	public final void doInit( ) throws Exception
	{
		try { 
			// A missing property or a failed lookup is ignored, keeping the constructor's choice.
			String eol = getProcessProperty( "EOL" );
	
			if (eol.startsWith("win") ) EOL = "\r\n";
			if (eol.startsWith("unix")) EOL = "\n";
		} catch( Exception e ) {}
			
		
		shouldCloseStream = false;

		// Initialize streams (if used)
		if( address instanceof String )
		{
			fos = new FileOutputStream( address.toString( ), append( ) );
			out = new PrintWriter( fos );
			shouldCloseStream = true;
		}
		else if( address instanceof File )
		{
			File f = ( File ) address;
			fos = new FileOutputStream( f, append( ) );
			out = new PrintWriter( fos );
			shouldCloseStream = true;
		}
		else if( address instanceof OutputStream )
		{
			// fos is set only for String, File and OutputStream addresses, and print(Properties)
			// needs it.
			fos = ( OutputStream ) address;
			out = new PrintWriter( fos );
		}
		else if( address instanceof PrintWriter )
		{
			// PrintWriter is tested before Writer because every PrintWriter is a Writer.
			out = ( PrintWriter ) address;
		}
		else if( address instanceof Writer )
		{
			out = new PrintWriter( ( Writer ) address );
		}

		beforeOpen();
	}

	public final void doClose( ) throws Exception
	{
		try
		{
			beforeClose();
		}
		finally
		{
			// The finally block flushes even when beforeClose throws.
			if( out != null )
			{
				out.flush();

				if( shouldCloseStream )
					out.close();
			}

			// After this, print calls have nothing to write to until doInit runs again.
			out = null;
			fos = null;
		}
	}

	public void setAddress( Writer value )
	{
		address = value;
	}

	public void setAddress( OutputStream value )
	{
		address = value;
	}

	public void setAddress( String value )
	{
		address = value;
	}

	public void setAddress( Object value )
	{
		address = value;
	}

	/**
	 * Throws for stream and writer addresses as well as for an unset address.
	 */
	public String getFileAddress( ) throws Exception
	{
		if( address instanceof String )
			return ( String ) address;
		else if( address instanceof File )
		{
			File f = ( File ) address;
			return f.getAbsolutePath();
		}
		else
			throw new Exception( "Address not set" );
	}

	/**
	 * Starts any output (eg: creates data buffers) or checks file ready.
	 * Called at the end of doInit.
	 */
	protected void beforeOpen( ) throws Exception
	{}

	/**
	 * Ships any output (eg: writes data buffers)
	 * Called at the start of doClose.
	 */
	protected void beforeClose( ) throws Exception
	{}

	protected final void print( long value )
	{
		out.print( value );
	}

	protected final void print( int value )
	{
		out.print( value );
	}

	protected final void print( double value )
	{
		out.print( value );
	}

	protected final void print( char value )
	{
		out.print( value );
	}

	/**
	 * This and println flush on every call; the primitive overloads do not.
	 */
	protected final void print( Object value )
	{
		out.print( value );
		out.flush();
	}

	protected final void println( Object value )
	{
		out.print( value );
		println();
	}

	protected final void println( )
	{
		out.print( EOL );
		out.flush();
	}

	protected final void print( Properties props ) throws Exception
	{
		// Properties.store writes straight to fos, so out is flushed before it to keep any buffered
		// text in order.
		out.flush();
		props.store( fos, "" );
		fos.flush();
	}

	protected OutputStream getOutputStream( )
	{
		return fos;
	}

	protected PrintWriter getPrintWriter( )
	{
		return out;
	}

	public int getMode( )
	{
		return mode;
	}

	public boolean mayConsumeTallies( )
	{
		return mode != MODE_VBV_ONLY && mode != MODE_NOTHING;
	}

	/**
	 * For example, MODE_VBV_XOR_TALLY allows both vehicles and tallies here.
	 */
	public boolean mayConsumeVehicles( )
	{
		return mode != MODE_TALLY_ONLY && mode != MODE_NOTHING;
	}
}
