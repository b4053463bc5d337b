/*
 * Adapts an HttpUtils instance to the GCRelayTransport interface and wraps each call's outcome in
 * a SupplyChainResponse. init stores the HttpUtils and may pick a response parser from the
 * "responseparser" setting. It must run before any request, since every method reaches the network
 * through the stored instance. Only postFile installs a parser-made error handler and stores
 * failures in the response. post, get and download let exceptions propagate, and post and get hand
 * back the body stream in the response.
 */
package solvedex.relayapi.impl;

import com.ixnovia.io.HttpUtils;

import solvedex.relayapi.sending.GCRelayTransport;
import solvedex.relayapi.sending.SupplyChainResponse;

import java.io.File;
import java.io.InputStream;
import java.net.HttpCookie;
import java.util.Map;

public class HttpUtilsForGCRelayTransport implements GCRelayTransport
	{
		private HttpUtils httpUtils;
		/**
		 * Chooses how upload replies are checked: standard builds a RelayResponseHandler, while
		 * none supplies no handler and no text.
		 */
		enum ResponseParserEnum
		{
			none
			{
				@Override
				public RelayResponseHandler createPostResponse()
				{
					return null;
				}
				@Override
				public String toPostResponseString(InputStream in)
				{
					return null;
				}
			},
			standard
			{
				@Override
				public RelayResponseHandler createPostResponse()
				{
					return new RelayResponseHandler();
				}
				@Override
				public String toPostResponseString(InputStream in)
				{
					return RelayResponseHandler.toString(in);
				}
			};
			public abstract RelayResponseHandler createPostResponse();
			public abstract String toPostResponseString(InputStream in);
		}
		@Override
		public void init(Map<String, String> values, HttpUtils httpUtils) throws Exception
		{
			
			String responseparser = null;
			if(values!=null)
			{
				responseparser=values.get("responseparser");
			}
			if(responseparser!=null)
			{
				// The setting must name a constant exactly, such as "none" or "standard"; any
				// other value makes valueOf throw IllegalArgumentException and init fail.
				this.responseParserFactory = ResponseParserEnum.valueOf(responseparser);
			}
			this.httpUtils = httpUtils;			
		}
		
		/**
		 * Defaults to standard when init gets no map or no setting.
		 */
		private ResponseParserEnum responseParserFactory = ResponseParserEnum.standard;
		private HttpUtils getHttpUtils()
		{
			return this.httpUtils;
		}
		@Override
		public SupplyChainResponse postFile(Iterable<HttpCookie> inputCookies, String fileParamName, File file, String urlDestination, Map<String, ? extends Object> params, Map<String, String> headers) throws Exception
		{
			RelayResponseHandler errorHandler = this.responseParserFactory.createPostResponse();
			SupplyChainResponse result = new SupplyChainResponse();
			try
			{
				getHttpUtils().postFile(inputCookies, null, fileParamName, file, null, urlDestination, params, headers, null, errorHandler);
			}
			catch(Exception ex)
			{
				// Failures are stored rather than thrown, so callers of postFile check
				// result.error.
				result.error = ex;
			}
			return result;
		}
		@Override
		public SupplyChainResponse post(Iterable<HttpCookie> inputCookies, String urlAddress, Map<String, ? extends Object> params, Map<String, String> headers) throws Exception
		{
			SupplyChainResponse result = new SupplyChainResponse();
			result.in = getHttpUtils().post(urlAddress, params, headers);
			return result;
		}
		@Override
		public SupplyChainResponse download(Iterable<HttpCookie> inputCookies, String urlDestination, Map<String, Object> params, Map<String, String> headers, File saveTo) throws Exception
		{
			SupplyChainResponse result = new SupplyChainResponse();
			// The returned response gets no stream; the content goes to saveTo's absolute path.
			getHttpUtils().save(urlDestination, params, headers, true,saveTo.getAbsolutePath());
			return result;
		}
		@Override
		public SupplyChainResponse get(Iterable<HttpCookie> inputCookies, String urlDestination, Map<String, ? extends Object> params, Map<String, String> headers) throws Exception
		{
			SupplyChainResponse result = new SupplyChainResponse();
			result.in = getHttpUtils().get(urlDestination, params, headers);
			return result;
		}
}
