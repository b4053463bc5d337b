package solvedex.formats.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.RawTrafficDataHeader;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;

/**
 * Reads a traffic data file into a receiver while the receiver works: a second thread reads and
 * parses the file, and the calling thread hands the records to the receiver in file order. The
 * receiver is closed after the last record.
 */
public class RawTrafficDataFileTXTAsyncDecoder {

	/**
	 * Limits how far the reader runs ahead; when the receiver falls behind, the reader thread
	 * waits, which bounds the memory used.
	 */
	private static final int QUEUE_SIZE = 4096;
	/** marks the end of the records in the queue */
	private static final Object END = new Object();

	private final RawTrafficDataFileDecoderCallback target;

	public RawTrafficDataFileTXTAsyncDecoder(RawTrafficDataFileDecoderCallback target) {
		this.target = target;
	}

	/**
	 * Reads the whole file, or until the receiver returns false.
	 *
	 * @throws Exception what reading the file or the receiver threw
	 */
	public void load(File source) throws Exception {
		final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(QUEUE_SIZE);
		final Reading reading = new Reading(queue);
		// Opened here and closed by this thread in the finally, only after the reader thread has
		// ended.
		final Reader in = new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8);
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					new RawTrafficDataFileTXTDecoder().decode(in, reading);
				} catch (Exception ex) {
					reading.error = ex;
				} finally {
					// In finally, so END also follows an error and take() cannot wait forever.
					reading.put(END);
				}
			}
		}, "RawTrafficDataFileTXTAsyncDecoder " + source.getName());
		// A daemon thread, so a reader still waiting does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
		try {
			boolean more = true;
			while (more) {
				// Blocks until the reader queues a record or END.
				Object item = queue.take();
				if (item == END) {
					break;
				}
				if (item instanceof RawTrafficDataHeader) {
					more = target.onHeader((RawTrafficDataHeader) item);
				} else if (item instanceof VehicleTallyRec) {
					more = target.addTally((VehicleTallyRec) item);
				} else if (item instanceof VehicleRec) {
					more = target.addObservation((VehicleRec) item);
				} else {
					// The queue holds only the header, the three record types and END, so anything
					// else here is a monitoring event.
					more = target.addMonitoringEvent((MonitoringEventRec) item);
				}
			}
		} finally {
			// Makes put give up within 100 ms, so the reader ends and join returns, even when the
			// receiver returned false or threw.
			reading.stopped = true;
			reader.join();
			// After join, so the stream is never closed under the reader.
			in.close();
		}
		// The reader's failure is thrown here, after join, in the calling thread.
		if (reading.error != null) {
			throw reading.error;
		}
		// Reached only when nothing threw, also after the receiver asked to stop.
		target.close();
	}

	/**
	 * Queues what the decoder reads, until the consumer stops.
	 */
	private static class Reading implements RawTrafficDataFileDecoderCallback {
		private final BlockingQueue<Object> queue;
		private RawTrafficDataHeader header;
		/**
		 * Written by one thread and read by the other, hence volatile.
		 */
		private volatile boolean stopped = false;
		private volatile Exception error;

		Reading(BlockingQueue<Object> queue) {
			this.queue = queue;
		}

		/**
		 * @return false when the consumer has stopped
		 */
		boolean put(Object item) {
			try {
				while (!stopped) {
					// A timed offer rather than put, so stopped is checked again every 100 ms.
					if (queue.offer(item, 100, TimeUnit.MILLISECONDS)) {
						return true;
					}
				}
			} catch (InterruptedException ex) {
				// Keeps the interrupt status; the item is dropped and false stops the decoder.
				Thread.currentThread().interrupt();
			}
			return false;
		}

		@Override
		public boolean onHeader(RawTrafficDataHeader value) {
			// Kept for getHeader even when the queue no longer takes it.
			header = value;
			return put(value);
		}

		@Override
		public RawTrafficDataHeader getHeader() {
			return header;
		}

		@Override
		public boolean addTally(VehicleTallyRec tly) {
			return put(tly);
		}

		@Override
		public boolean addObservation(VehicleRec obs) {
			return put(obs);
		}

		@Override
		public boolean addMonitoringEvent(MonitoringEventRec evt) {
			return put(evt);
		}

		@Override
		public void close() {
		}
	}
}
