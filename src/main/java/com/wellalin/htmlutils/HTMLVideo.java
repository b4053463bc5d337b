/*
 * Extends the image element with video settings and a larger set of script handlers. The
 * createActions override builds a VideoActions, and getVideoActions casts the inherited actions
 * object back to that type. Its addToProperties emits the common handlers first, then the media
 * event handlers.
 */
package com.wellalin.htmlutils;

import java.util.Map;

public class HTMLVideo extends HTMLImage {

	public enum HTMLVideoPreload
	{
		none, auto, metadata;
	}

	private HTMLVideoPreload preload;

    private String poster;

	public boolean muted = false;

	public boolean loop = false;

	public boolean autoplay = false;

	/**
	 * Unlike muted, loop and autoplay, controls starts on.
	 */
	public boolean controls = true;

    /**
     * Inner class, so each instance is tied to the HTMLVideo that created it.
     */
    public class VideoActions extends ScriptActions
	{
		public String onAbort;
		public String onCanplay;
		public String onCanplaythrough;
		public String onDurationchange;
		public String onEmptied;
		public String onEnded;
		public String onError;
		public String onLoadeddata;
		public String onLoadedmetadata;
		public String onLoadstart;
		public String onPause;
		public String onPlay;
		public String onPlaying;
		public String onProgress;
		public String onRatechange;
		public String onSeeked;
		public String onSeeking;
		public String onStalled;
		public String onSuspend;
		public String onTimeupdate;
		public String onVolumechange;
		public String onWaiting;

		@Override
		public void addToProperties(Map<String, String> props)
		{
			// The base call adds the common handlers only after one of its setters was given a
			// non-null value; these public media fields bypass that flag, so each non-null one
			// below is added regardless.
			super.addToProperties(props);

			// Add properties specific to video

			addProperty("onabort", onAbort, props);
			addProperty("oncanplay", onCanplay, props);
			addProperty("oncanplaythrough", onCanplaythrough, props);
			addProperty("ondurationchange", onDurationchange, props);
			addProperty("onemptied", onEmptied, props);
			addProperty("onended", onEnded, props);
			addProperty("onerror", onError, props);
			addProperty("onloadeddata", onLoadeddata, props);
			addProperty("onloadedmetadata", onLoadedmetadata, props);
			addProperty("onloadstart", onLoadstart, props);
			addProperty("onpause", onPause, props);
			addProperty("onplay", onPlay, props);
			addProperty("onplaying", onPlaying, props);
			addProperty("onprogress", onProgress, props);
			addProperty("onratechange", onRatechange, props);
			addProperty("onseeked", onSeeked, props);
			addProperty("onseeking", onSeeking, props);
			addProperty("onstalled", onStalled, props);
			addProperty("onsuspend", onSuspend, props);
			addProperty("ontimeupdate", onTimeupdate, props);
			addProperty("onvolumechange", onVolumechange, props);
			addProperty("onwaiting", onWaiting, props);
		}
	}

	@Override
	protected ScriptActions createActions()
	{
		return new VideoActions();
	}

	public VideoActions getVideoActions()
	{
		// The cast relies on the inherited actions object being the VideoActions built by
		// createActions above.
		return (VideoActions)super.getActions();
	}

	public HTMLVideoPreload getPreload()
	{
		return preload;
	}

	public String getPoster() {
		return poster;
	}

	public void setPoster(String value) {
		this.poster = value;
	}
}
