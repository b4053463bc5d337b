package com.wellalin.solvedex.fileconverters;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.queries.FileReadersQuery;
import com.wellalin.trafficserver.TrafficServer;

import solvedex.GCFileConverter;
import solvedex.SolveDexRawFileConverter;
import solvedex.SolveDexRawFileConverterFactory;
import solvedex.SolveDexRawFileConverterInfo;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The default converter factory of {@link GCFileConverter}: its formats are the licensed
 * single-station decoders of the program, by decoder key and in the order they are registered.
 * Inside the running service these are the service's decoders; elsewhere the built-in decoders, as
 * {@link FileReadersQuery#afterInit()} registers them.
 */
public class TrafficServerFileConverterFactory implements SolveDexRawFileConverterFactory {

	private final FileReadersQuery decoders;

	public TrafficServerFileConverterFactory() {
		WimnetServiceImpl service = WimnetWebHelper.getWimnetService();
		// Null outside the running service, e.g. when the converters are used on their own.
		if (service != null) {
			this.decoders = service.getFileReaders();
		} else {
			this.decoders = new FileReadersQuery();
			try {
				// Failures here are ignored: the decoders that loaded stay registered and usable.
				this.decoders.afterInit();
			} catch (Exception ex) {
				// only names the decoders that did not load; the others are registered
			}
		}
	}

	/**
	 * The decoder a converter can hand on to: licensed, of a single station, and not the decoder
	 * that itself loads files through these converters.
	 */
	private TrafficFileDecoderInfo getDecoder(String formatKey) throws Exception {
		// An unlicensed format is never queried and counts as unknown.
		TrafficFileDecoderInfo info = decoders.isLicensed(formatKey) ? decoders.doQuery(formatKey) : null;
		if (info == null
				|| info.getDecoderType() != TrafficFileDecoderInfo.DecoderType.SINGLE
				|| GCConverterDecoder.class.getName().equals(info.pclassname)) {
			return null;
		}
		return info;
	}

	@Override
	public Set<String> getFormatKeys() throws Exception {
		// Keeps the order the decoders are registered in and drops duplicate keys.
		Set<String> result = new LinkedHashSet<String>();
		Iterator<TrafficFileDecoderInfo> it = decoders.doQueryAll().iterator();
		while (it.hasNext()) {
			String key = it.next().key;
			if (getDecoder(key) != null) {
				result.add(key);
			}
		}
		return result;
	}

	@Override
	public SolveDexRawFileConverter newConverter(String formatKey) throws Exception {
		TrafficFileDecoderInfo info = getDecoder(formatKey);
		return info != null ? new TrafficServerFileConverter(info) : null;
	}

	@Override
	public SolveDexRawFileConverterInfo getInfo(String formatKey) throws Exception {
		// A null key asks about the factory itself: its name and the server build number, with no
		// format.
		if (formatKey == null) {
			return new SolveDexRawFileConverterInfo(null, "Traffic Server file decoders",
					Integer.toString(new TrafficServer.TrafficServerVersion().BUILD()), null);
		}
		TrafficFileDecoderInfo info = getDecoder(formatKey);
		if (info == null) {
			// Unknown, unlicensed, multi-station and the converter's own decoder all give null.
			return null;
		}
		return new SolveDexRawFileConverterInfo(info.key, info.description, info.version,
				TrafficServerFileConverter.toGenericFormat(info));
	}
}
