/*
 * Turns a relay's HTTP status and response text into an error decision and a readable message.
 * setMoreInfo lowercases the text and keeps the first GCRelayKnownErrorEnum constant, in
 * declaration order, whose phrase it contains. getError then yields an exception for status 500 or
 * any recognised phrase, and toString renders the message through that constant. responseCode is
 * set separately, as setMoreInfo never touches it.
 */
package solvedex.relayapi.impl;

public class GCRelayPostResponse
{
	/**
	 * Carries the whole response, so a caller catching it can read the status, endpoint and text.
	 */
	public static class GCRelayPostResponseException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public final GCRelayPostResponse response;
		private GCRelayPostResponseException(GCRelayPostResponse response)
		{
			this.response = response;
		}
	}
	/**
	 * Each constant pairs a lowercase phrase test with the message shown for it; since matching
	 * stops at the first hit, reordering constants changes which one wins when the text holds
	 * several phrases.
	 */
	public enum GCRelayKnownErrorEnum
	{
		SupplyChainNotSetup
		{
			@Override
			public boolean hasMessage(String moreInfoLwrCase)
			{
				return moreInfoLwrCase.contains("country code or service id not");
			}
			@Override
			public String convertMessage(String moreInfo)
			{
				return "Supply Chain not setup correctly";
			}
		},
		SupplyChainNotFound
		{
			@Override
			public boolean hasMessage(String moreInfoLwrCase)
			{
				return moreInfoLwrCase.contains("supplychainnotfound");
			}
			@Override
			public String convertMessage(String moreInfo)
			{
				return "Supply Chain not found";
			}
		},
		FileExists
		{
			@Override
			public boolean hasMessage(String moreInfoLwrCase)
			{
				return moreInfoLwrCase.contains("file exists");
			}
			@Override
			public String convertMessage(String moreInfo)
			{
				// toString passes the lowercased text, so this check sees lowercase input.
				if(moreInfo.contains("and claimed"))
				{
					return "File exists and claimed";
					
				}
				return "File exists";
			}
		},
		NoCoordinates
		{
			@Override
			public boolean hasMessage(String moreInfoLwrCase)
			{
				return moreInfoLwrCase.contains("no sg coordinates");
			}
			@Override
			public String convertMessage(String moreInfo)
			{
				return moreInfo;
			}
		},
		NoCountData
		{
			@Override
			public boolean hasMessage(String moreInfoLwrCase)
			{
				return moreInfoLwrCase.contains("no count data");
			}
			@Override
			public String convertMessage(String moreInfoLwrCase)
			{
				// Example: text "error\r\nno count data for x\r\n" yields "no count data for x";
				// with no carriage return after the phrase, the fixed message is used.
				int pos1 = moreInfoLwrCase.indexOf("no count data");
				if(pos1>-1)
				{
					int pos2 = moreInfoLwrCase.indexOf('\r',pos1);
					if(pos2>pos1)
					{
						return moreInfoLwrCase.substring(pos1,pos2);
					}
				}
				return "No count data";
			}
		};
		public abstract boolean hasMessage(String moreInfoLwrCase);
		public abstract String convertMessage(String moreInfo);
	}
	
	
	public int responseCode;
	public String endpoint;
	private String moreInfo = null;
	private GCRelayKnownErrorEnum knownError;
	
	public void setMoreInfo(String v)
	{
		moreInfo = v;
		knownError = null;
		if(moreInfo==null)
		{
			return;
		}
		String moreInfoLwrCase = moreInfo.toLowerCase();
		for(GCRelayKnownErrorEnum ket : GCRelayKnownErrorEnum.values())
		{
			if(ket.hasMessage(moreInfoLwrCase))
			{
				knownError = ket;
				break;
			}
		}
	}
	public GCRelayPostResponseException getError()
	{
		// A 500 is an error even when no phrase matches; any other status is an error only through
		// a matched phrase, for example 200 with "File exists".
		if(responseCode==500)
		{
			return new GCRelayPostResponseException(this);
		}
		else if(knownError != null)
		{
			return new GCRelayPostResponseException(this);
		}
		return null;
	}
	@Override
	public String toString()
	{
		if(knownError!=null)
		{
			return knownError.convertMessage(moreInfo.toLowerCase());
		}
		return moreInfo;
	}
	
}
