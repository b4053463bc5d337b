/*
 * Maps each recognised naming scheme of video files to the code that reads it. parse returns a
 * VideoFilename or null, and getStartTime gives the recording start in epoch milliseconds.
 * getSerial picks the device serial, and guessDurationSeconds estimates the length from the file
 * size. getFirstThatParses tries the schemes in a fixed order and returns the first whose parse
 * succeeds, so a caller can detect the scheme once and then call its other methods for the same
 * file.
 */
package solvedex.othersysteminterfaces;

import java.io.File;

public enum VideoFilenameEnum
{
	unknown
	{
		// There is no name to read, so the filesystem date passed in is returned unchanged.
		@Override
		public long getStartTime(String fileName, long filesystemDate, int declaredDurationSecs)
		{
			return filesystemDate;
		}

		@Override
		public VideoFilename parse(File fileName)
		{
			return null;
		}
		@Override
		public String getSerial(File parentDir, VideoFilename fileName)
		{
			return parentDir.getName();
		}
	},
	yyyyMMdd_HHmmss
	{
		@Override
		public long getStartTime(String fileName, long filesystemDate, int declaredDurationSecs)
		throws Exception
		{
			GenericDeviceFilename fn = newGenericDeviceFilename(fileName);
			return fn.getStartTime();
		}

		@Override
		public VideoFilename parse(File fileName)
		{
			// Any parse failure, including a file with no parent directory, becomes null so that
			// getFirstThatParses can move on to the next scheme.
			try
			{
				GenericDeviceFilename fn = newGenericDeviceFilename(fileName.getName());
				fn.serial = fileName.getParentFile().getName();
				return fn;
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		private GenericDeviceFilename newGenericDeviceFilename(String fileName) throws Exception
		{
			GenericDeviceFilename fn = new GenericDeviceFilename();
			// Date and time start at position zero, with an underscore between them.
			fn.set_yyyyMMdd_HHmmss(0, '_');
			fn.fromString(fileName);
			return fn;
		}
		@Override
		public String getSerial(File parentDir, VideoFilename fileName)
		{
			return parentDir.getName();
		}
	},
	yyyyMMddHHmmss
	{
		@Override
		public long getStartTime(String fileName, long filesystemDate, int declaredDurationSecs)
		throws Exception
		{
			GenericDeviceFilename fn = newGenericDeviceFilename(fileName);
			return fn.getStartTime();
		}

		@Override
		public VideoFilename parse(File fileName)
		{
			try
			{
				GenericDeviceFilename fn = newGenericDeviceFilename(fileName.getName());
				fn.serial = fileName.getParentFile().getName();
				return fn;
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		private GenericDeviceFilename newGenericDeviceFilename(String fileName) throws Exception
		{
			GenericDeviceFilename fn = new GenericDeviceFilename();
			fn.fromString(fileName);
			return fn;
		}
		@Override
		public String getSerial(File parentDir, VideoFilename fileName)
		{
			return parentDir.getName();
		}
	},
	countcam
	{
		@Override
		public long getStartTime(String fileName, long filesystemDate, int declaredDurationSecs)
		throws Exception
		{
			CountCamFilename fn = new CountCamFilename();
			fn.fromString(fileName);
			return fn.getStartTime();
		}

		@Override
		public VideoFilename parse(File file)
		{
			try
			{
				CountCamFilename fn = new CountCamFilename();
				fn.fromString(file.getName());
				fn.serial = file.getParentFile().getName();
				return fn;
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		
		@Override
		public String getSerial(File parentDir, VideoFilename fileName)
		{
			return parentDir.getName();
		}
		
		@Override
		public long guessDurationSeconds(long length, String fileName)
		{
			// Scales size linearly, with 206887935 bytes counting as 30 minutes, then rounds to
			// whole ten-minute periods: a file of exactly that size gives 30 minutes, 3 periods,
			// 1800 seconds.
			final double minutes = ((double)(length) / (double)206887935) * 30;
			final long tenMinutePeriods = Math.round(minutes / 10);
			return tenMinutePeriods * 10 * 60;
		}
	},
	mioscout
	{
		@Override
		public long getStartTime(String fileName, long filesystemDate, int declaredDurationSecs)
		throws Exception
		{
			MiovisionMP4Filename fn = new MiovisionMP4Filename();
			fn.fromString(fileName);
			// Later files of a split recording start after the earlier ones. With index 3 and a
			// declared duration of 600 seconds, the start moves 2 × 600 × 1000 = 1,200,000 ms past
			// the time in the name. Index 0 or 1 keeps the named time.
			if (fn.index > 0)
			{
				return fn.getStartTime() + declaredDurationSecs * 1000 * (fn.index - 1);
			}
			return fn.getStartTime();
		}

		@Override
		public VideoFilename parse(File file)
		{
			try
			{
				MiovisionMP4Filename fn = new MiovisionMP4Filename();
				fn.fromString(file.getName());
				return fn;
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		@Override
		public String getSerial(File parentDir, VideoFilename fileName)
		{
			// The cast needs a name produced by this scheme's parse, and the serial comes from the
			// parsed name rather than the directory.
			MiovisionMP4Filename fn = (MiovisionMP4Filename)fileName;
			return fn.serial;
		}
	},
	stechavi
	{
		@Override
		public long getStartTime(String fileName, long filesystemDate, int declaredDurationSecs)
		throws Exception
		{
			STechAVIFilename fn = new STechAVIFilename();
			fn.fromString(fileName);
			return fn.getStartTime();
		}

		@Override
		public VideoFilename parse(File file)
		{
			try
			{
				STechAVIFilename fn = new STechAVIFilename();
				fn.fromString(file.getName());
				return fn;
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		@Override
		public String getSerial(File parentDir, VideoFilename fileName)
		{
			// This scheme has no serial source, so callers get null.
			return null;
		}
	},
	X_yyyyMMdd_HHmmss
	{
		@Override
		public long getStartTime(String fileName, long filesystemDate, int declaredDurationSecs)
		throws Exception
		{
			GenericDeviceFilename fn = newGenericDeviceFilename(fileName);
			return fn.getStartTime();
		}

		@Override
		public VideoFilename parse(File fileName)
		{
			try
			{
				GenericDeviceFilename fn = newGenericDeviceFilename(fileName.getName());
				fn.serial = fileName.getParentFile().getName();
				return fn;
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		private GenericDeviceFilename newGenericDeviceFilename(String fileName) throws Exception
		{
			GenericDeviceFilename fn = new GenericDeviceFilename();
			// Skips any prefix up to the first underscore. With no underscore, indexOf gives -1
			// and parsing starts at position 0.
			final int startPos = fileName.indexOf('_');
			fn.set_yyyyMMdd_HHmmss(startPos + 1, '_');
			fn.fromString(fileName);
			return fn;
		}


		@Override
		public String getSerial(File parentDir, VideoFilename fileName)
		{
			return parentDir.getName();
		}
		
		@Override
		public long guessDurationSeconds(long length, String fileName)
		{
			// Every full 900,000 bytes adds one minute: 2,700,000 bytes gives 3 × 60 = 180
			// seconds, and anything under 900,000 gives 0.
			final long maxLen = (60 * 15 * 1000); 
			return (length / maxLen) * 60;
		}
	},
	garmin
	{
		@Override
		public long getStartTime(String fileName, long filesystemDate, int declaredDurationSecs) throws Exception
		{
			// These names carry no time, so 0 is returned.
			return 0;
		}

		@Override
		public VideoFilename parse(File fileName)
		{
			if (!fileName.getName().startsWith("GRMN"))
			{
				return null;
			}
			// Requires a GRMN prefix and a .mp4 extension in any letter case. The text between
			// them becomes the sequence ID, so GRMN0042.MP4 gives 0042.
			int posM = fileName.getName().toLowerCase().indexOf(".mp4");
			if (posM == -1)
			{
				return null;
			}
			GenericDeviceFilename result = new GenericDeviceFilename();
			result.sequenceID = fileName.getName().substring(4, posM);
			return result;
		}

		@Override
		public String getSerial(File parentDir, VideoFilename fileName)
		{
			return null;
		}
		@Override
		public long guessDurationSeconds(long length, String fileName)
		{
			return 60;
		}
	},
	gator
	{
		@Override
		public long getStartTime(String fileName, long filesystemDate, int declaredDurationSecs)
		throws Exception
		{
			// A name that cannot be split gives start time 0 instead of an exception.
			GenericDeviceFilename fn = parseGenericDeviceFilename(fileName);
			if (fn == null)
			{
				return 0;
			}
			return fn.getStartTime();
		}

		private GenericDeviceFilename parseGenericDeviceFilename(String fileName)
		{
			final int pos = fileName.indexOf('.');
			if (pos < 0)
			{
				return null;
			}
			// Takes the text between the first four characters and the marker character just
			// before the first dot. Below, "20" is put before its first two digits to make the
			// year, then come month and day, position 6 is skipped, and positions 7 to 12 give
			// hours, minutes and seconds.
			final String dateTime = (fileName.substring(4, pos - 1));
			// At least 13 characters are needed for the fixed positions read below, so shorter
			// names give null.
			if (dateTime.length() < 13)
			{
				return null;
			}
			final char dir = fileName.charAt(pos - 1);
			GenericDeviceFilename result = new GenericDeviceFilename();
			result.ymd[0] = Integer.parseInt("20" + dateTime.substring(0, 2));
			result.ymd[1] = Integer.parseInt(dateTime.substring(2, 4));
			result.ymd[2] = Integer.parseInt(dateTime.substring(4, 6));
			result.hms[0] = Integer.parseInt(dateTime.substring(7, 9));
			result.hms[1] = Integer.parseInt(dateTime.substring(9, 11));
			result.hms[2] = Integer.parseInt(dateTime.substring(11, 13));
			result.ext = fileName.substring(pos + 1);
			// Only an F or R marker becomes the sequence ID; any other marker leaves it unset.
			if (dir == 'F')
			{
				result.sequenceID = Character.toString(dir);
			}
			else if (dir == 'R')
			{
				result.sequenceID = Character.toString(dir);
			}
			return result;
		}

		@Override
		public VideoFilename parse(File file)
		{
			// Catches number-format and index errors from the fixed-position reads, so a name that
			// doesn't fit gives null.
			try
			{
				return parseGenericDeviceFilename(file.getName());
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		@Override
		public String getSerial(File parentDir, VideoFilename fileName)
		{
			return null;
		}
		@Override
		public long guessDurationSeconds(long length, String fileName)
		{
			return 60;
		}
	};

	public abstract long getStartTime(String fileName, long filesystemDate, int durationSecs)
	throws Exception;

	public abstract VideoFilename parse(File file);

	public abstract String getSerial(File parentDir, VideoFilename fileName);
	
	/**
	 * Default guess for schemes that don't override it: over 100,000,000 bytes counts as an hour,
	 * otherwise half an hour.
	 */
	public long guessDurationSeconds(long length, String fileName)
	{
		if (length > 100000000)
		{
			return 3600;
		}
		return 1800;
	}
	
	public final long guessDurationSeconds(File file)
	{
		return guessDurationSeconds(file.length(), file.getName());
	}
	
	public static VideoFilenameEnum getFirstThatParses(File mp4)
	{
		// Order decides the result when a name fits several schemes, since the first non-null
		// parse wins. unknown is never tried, and null means no scheme matched.
		final VideoFilenameEnum checkThese[] = { mioscout, countcam, stechavi, yyyyMMddHHmmss, yyyyMMdd_HHmmss, X_yyyyMMdd_HHmmss, garmin, gator };
		for (VideoFilenameEnum fileType : checkThese)
		{
			VideoFilename parsed = fileType.parse(mp4);
			if (parsed != null)
			{
				return fileType;
			}
		}
		return null;
	}

}
