/*
 * Reads the outcome of an HTTP upload and returns an Exception describing a relay error, or null
 * when there is none. apply reads the status and body into a GCRelayPostResponse and asks its
 * getError; any failure while reading is swallowed and also yields null.
 */
package solvedex.relayapi.impl;

import com.ixnovia.apputils.CopyUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.function.Function;

public class RelayResponseHandler  implements Function<Object, Exception>
	{
		
		@Override
		public Exception apply(Object o)
		{
			GCRelayPostResponse response = null;
			if(o instanceof HttpURLConnection)
			{
				HttpURLConnection httpConn = (HttpURLConnection)o;
				try
				{
					response = convert(httpConn);
				}
				catch(Exception ex){}				
			}
			if(response!=null)
			{
				return response.getError();
			}
			return null;
		}
		private GCRelayPostResponse convert(HttpURLConnection httpConn) throws Exception
		{
			GCRelayPostResponse result = new GCRelayPostResponse();
			result.responseCode = httpConn.getResponseCode();
			// A 500 reads the error stream, since HttpURLConnection's input stream throws for
			// error statuses.
			if(result.responseCode==500)
			{
				result.setMoreInfo(toString(httpConn.getErrorStream()));
			}
			else
			{
				result.setMoreInfo(toString(httpConn.getInputStream()));
			}
			return result;
		}
		
		protected static String toString(InputStream in)
		{
			try
			{
				return CopyUtils.copyToUTF8String(in);
			}
			catch(Exception ex)
			{
				return null;
			}
			finally
			{
				if(in!=null)
				{
					try
					{
						in.close();
					}
					catch(Exception ex){}					
				}
			}
		}
	}
