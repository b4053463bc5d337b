/*
 * Chat participant that streams vehicles to the chat as XML from a background thread. Commands
 * prefixed with wimnetrt_ switch between reading vehicle files from the realtime directory and
 * generating random vehicles. They also toggle showCars, report status, build a photo URL, and
 * start or stop the broker through setActive. checkActivate starts or stops the broker thread,
 * which polls for one vehicle per cycle and speaks it. The running, useLive and counter fields are
 * changed by chat commands and read by that thread.
 */
package com.wellalin.traffic.chatlet;

import bias.app.chat.ChatMember;

import com.caldelin.chat.ChatMessage;
import com.caldelin.chat.server.ChatletImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.RandomVehicleFactory;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleXMLParser;
import com.wellalin.traffic.filters.VehicleXMLWriter;
import com.wellalin.traffic.tagext.laf.ViewStationHTMLAnchor;

import java.io.File;

public class VehicleXMLFileSource extends ChatletImpl implements Runnable {

	 private String VERSION = "0.18";
	 private String REALTIME = "wimnetrt_";
	 private String IMG_TYPE = "vehimage";

	 /**
	  * This default is replaced by doInit. The value is the pause after each poll cycle.
	  */
	 private long pollInterval = 6 * 1000;
	 
	 private boolean running = false;
	 
	 private int numberOfVehicles = 0;
	 
	 private long lastVehicleServer = 0;
	 private long lastVehicleLogger = 0;
	 
	 private boolean useLive = true;
	 private boolean showCars = true;
	 
	 private VehicleXMLParser parser = new VehicleXMLParser();
	 
	 private XMLFileNameFilter filter = new XMLFileNameFilter();

	 private char DELIMITER = '|';
	 
	 public VehicleXMLFileSource(){
	   }
	 
	 public String getVersion() {
		 return VERSION;
	 }
	 
	 public boolean getVisible() {
		 return false;
	 }
	 
	 public String getStatus() {
		 StringBuffer sb = new StringBuffer();
		 sb.append("version=");
		 sb.append(VERSION);
		 sb.append(DELIMITER);
		 sb.append("poll=");
		 sb.append(pollInterval);
		 sb.append(DELIMITER);
		 sb.append("run=");
		 sb.append(running);
		 sb.append(DELIMITER);
		 sb.append("live=");
		 sb.append(useLive);
		 sb.append(DELIMITER);
		 sb.append("cars=");
		 sb.append(showCars);
		 sb.append(DELIMITER);
		 sb.append("count=");
		 sb.append(numberOfVehicles);
		 sb.append(DELIMITER);
		 sb.append("servertime=");
		 sb.append(System.currentTimeMillis());
		 sb.append(DELIMITER);
		 sb.append("lastvehserver=");
		 sb.append(lastVehicleServer);
		 sb.append(DELIMITER);
		 sb.append("lastvehlogger=");
		 sb.append(lastVehicleLogger);
		 return sb.toString();
	 }
	 
	 public void doInit() throws Exception {
		 // In random mode nextVehicleRandom also sleeps for pollInterval, so each random vehicle
		 // takes about two seconds.
		 pollInterval = 1 * 1000; 
	 }
	 
	 /**
	  * Strips the prefix, so "wimnetrt_status" becomes "status". Bodies without the prefix return
	  * null and are ignored by doReceive.
	  */
	 private String instruction(ChatMessage message) {
		 String body = message.getBody(); 
		 if (body==null) return null;
		 if (body.startsWith(REALTIME)) return body.substring(REALTIME.length());
		 return null;
	 }
	 
	protected void  checkActivate(boolean value) throws Exception {
		if (value) {
			start();
		}
		else {
			stop();
		}
	}
	 
	 // chat interface
	 public void doReceive(ChatMessage message, ChatMember sender) throws Exception {
		String instruction = instruction(message);
		
		if (instruction==null) return;
			
		if (instruction.equalsIgnoreCase("togglerandom")) { 
				useLive = !useLive;
				speak("wimshot: " + useLive);
				debug("wimshot: " + useLive);
				return;
		}
		
		if (instruction.equalsIgnoreCase("togglecars")) {
			showCars = !showCars;
			speak("show cars: " + showCars);
			debug("show cars: " + showCars);
			return;
		}
		
		if (instruction.equalsIgnoreCase("status")) {
			speak(getStatus());
			return;
		}
		
		// getImage parses the full message body, not the stripped instruction.
		if (instruction.toLowerCase().startsWith("getphoto ")) {
			speak(getImage(message));
			return;
		}
		
		if (instruction.equalsIgnoreCase("start")) {
			// This only checks that a directory is configured. run reads the setting again when
			// the thread starts.
			String sourcedirectory = WimnetWebHelper.getWimnetService().getConfiguration().getRTDataDir();
			if (sourcedirectory==null) {
				super.whisper("WIMSHOT source directory (wellalin.rt.vehicles) is not specified in the configuration file", sender.getUserName());
				return;
			}
		 

			setActive(true);
			return;
		}
		
		if (instruction.equalsIgnoreCase("stop")) {
				setActive(false);
				return;
			}
		
		debug("invalid instruction: " + instruction);
	}
	 
	 
	 // for controlling
	 private void start() throws Exception {
		 // The running flag keeps a second start from launching another thread while the flag is
		 // set.
		 if (!running) {
			  running = true;
			  Thread th = new Thread(this, "Wellalin Realtime Broker " + VERSION);
			  th.start();
		  }
	 }
	 
	 /**
	  * This only clears the flag. The thread leaves its poll loop at its next check of running and
	  * does not check the flag during its startup waits.
	  */
	 private void stop() throws Exception {
		 running = false;
		 String info = "Wellalin Realtime Broker " + VERSION + " stopped";
		 debug(info);
		 super.speak(info);
	 }
	 
	 public void run() {
		 // wait for the web helper to be initialised
		 
		 try { Thread.sleep(30*1000); } catch (InterruptedException ex) {return;};

		 // Retries every 15 seconds until the web helper reports it has initialised.
		 while (!WimnetWebHelper.hasInit()) {
			 try { Thread.sleep(15*1000); } catch (InterruptedException ex) {return;};
		 }
		 
		 File datasource = null;
	 
			 // Any failure reading the configured directory leaves datasource null, and the thread
			 // ends silently.
			 try {
				 datasource = new File(WimnetWebHelper.getWimnetService().getConfiguration().getRTDataDir());
			 } catch (Exception e) {
				 
			 }

		 if (datasource==null) return;
		 // Creates the directory if it is absent, so listFiles can return an array.
		 datasource.mkdirs();
		 
		debug(VERSION + " started: " + datasource.getAbsolutePath());
		 
		 VehicleXMLWriter xml = new VehicleXMLWriter();
		 
		 while (running) {
			 try {
				 // The loop also ends if the web helper stops reporting initialised.
				 if (!WimnetWebHelper.hasInit()) break;
				 
				 Vehicle veh = useLive ? nextVehicleLive(datasource) : nextVehicleRandom();
				 
				 if (veh!=null) {
					// lastVehicleServer is the server clock and lastVehicleLogger is the vehicle's
					// own timestamp. Both appear in getStatus next to servertime for comparison.
					lastVehicleServer = System.currentTimeMillis();
					lastVehicleLogger = veh.getTime();
					
					if (canShow(veh)) {
						 String str = xml.toString(veh);
					     numberOfVehicles++;
					     speak(str);
					 }
				 }
				 
				 Thread.sleep(pollInterval);
			 }
			 catch (InterruptedException ex) {
				 // After any other exception the message is spoken and the sleep below is skipped,
				 // so the next cycle starts at once.
				 running = false;
			 }
			 catch (Exception ex) {
				 speak(ex + " " + ex.getMessage());
				 ex.printStackTrace();
			 }
		 }
	 }

	 private Vehicle nextVehicleRandom() throws InterruptedException {
		 Thread.sleep(pollInterval);
		 return RandomVehicleFactory.anything(0);
	 }
	 
	 /**
	  * Takes only the first listed file per cycle, and File.listFiles gives no ordering guarantee.
	  * The file is deleted whether or not it parsed, so a bad file is reported once and not
	  * retried. More than ten waiting files triggers deleteBackLog.
	  */
	 private Vehicle nextVehicleLive(File datasource) throws Exception{
		 Vehicle result = null;
		 
		 File[] files = datasource.listFiles(filter);
		 if (files!=null) {
			 if (files.length >0) {
				 String filename = files[0].getAbsolutePath(); 
				 try {
					 result = parser.parseVehicle(filename);
				 }
				 catch (Exception ex) {
					 speak(filename + " : " + ex);
				 }
				 files[0].delete();
			 }
			 
			 if (files.length > 10) deleteBackLog();
			 
		 }
		 
		 return result;
	 }
	 
	  private boolean canShow(Vehicle vehicle) {
		  return true;
	  }
	  
	  /**
	   * Expects the body "wimnetrt_getphoto locid time", where the time may be followed by a space
	   * and more text. Otherwise substring or parse throws. The image id is always 0.
	   */
	  private String getImage(ChatMessage message) {
		  // For "wimnetrt_getphoto 12 5000 x", locid becomes "12" and vehTime becomes "5000". With
		  // no text after the time, vehTime runs to the end of the body.
		  int startIndex = message.getBody().indexOf(' ') + 1;
		  int endIndex = message.getBody().indexOf(' ', startIndex);
		  String locid = message.getBody().substring(startIndex, endIndex);
		  startIndex = endIndex + 1;
		  endIndex = message.getBody().indexOf(' ', startIndex);
		  String vehTime = message.getBody().substring(startIndex, endIndex < 0 ? message.getBody().length() : endIndex);
		  String imgId = "0";
		  return ViewStationHTMLAnchor.getVehiclePhotoUrl(IMG_TYPE, Integer.parseInt(locid), Long.parseLong(vehTime), Integer.parseInt(imgId));
	  }

	private void deleteBackLog() {
	} 

}
