/*
 * Reports facts about the running server. Host name, address and server id are captured once at
 * construction, while OS, JVM, memory, clock, process id, thread stacks and CPU load are read
 * fresh on each call. CPU load is measured only on Linux: the cpu line of /proc/stat is read
 * twice, a given wait apart, and the result is the share of elapsed jiffies spent in user, nice
 * and system time. Thread details come back as a nested HTML list.
 */
package com.wellalin.traffic;

import bias.app.BIAS;

import com.wellalin.htmlutils.HTMLList;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Set;

public class ServerEnvironment 
{
	private String hostName;
	private String ipAddress;
	private String serverID;
	private boolean usesIIS;
	
	protected ServerEnvironment(WimnetServiceImpl service) throws Exception
	{
		// Host values are resolved once, so later changes are not seen; an unresolvable local host
		// makes the constructor throw.
		ipAddress = InetAddress.getLocalHost().getHostAddress();
		hostName =InetAddress.getLocalHost().getHostName();
		serverID=service.getConfiguration().getServerId();
		// usesIIS is true only when the configured public web server value is exactly 2.
		usesIIS = service.getConfiguration().getPublicWebServer() == 2;
	}
	public String getHostName()
	{
		return hostName;
	}
	public String getIPAddress()
	{
		return ipAddress;
	}
	public String getServerID() {
		return serverID;
	}
	public String getOSUser() 
	{
		return System.getProperty("user.name");
	}
	public String getOSName()
	{
		return getOS().description;
	}
	
	public String getOSVersion() 
	{
		return System.getProperty("os.version");
	}
	
	public long getMemoryMaxMeg() 
	{
		return Runtime.getRuntime().maxMemory() / (1024 * 1024);
	}
	public long getMemoryFreeMeg() 
	{
		return Runtime.getRuntime().freeMemory() / (1024 * 1024);
	}
	/**
	 * Subtracts free from the heap currently allocated.
	 */
	public long getMemoryUsedMeg()
	{
		// Both figures are truncated to whole megabytes before subtracting: 300.9 MB allocated
		// with 100.5 MB free gives 300 - 100 = 200.
		return Runtime.getRuntime().totalMemory() / (1024 * 1024)-getMemoryFreeMeg();
	}
	
	public long getCurrentTime()
	{
		return TimeUtils.now(true);
	}
	
	public boolean usesIIS() {
		return usesIIS;
	}
	public String getJavaVersion() {
		return System.getProperty("java.version");
	}	
	public String getJavaHome() {
		return System.getProperty("java.home");
	}
	
	public long getStartTime() 
	{
		return BIAS.getClock().getInitTime().getTime()+(2*BIAS.getClock().getOffset());
	}
	
	public int getCPUUsagePct(int waitTimeMSecs)
	{
		// Every other OS, Windows and Solaris included, reports 0, the same value a failed reading
		// gives.
		if(getOS()!=OS.linux_i386)
			return 0;//only implemented on linux

		try
		{
			return getLinuxCPUUsage(waitTimeMSecs);
		}
		catch(Exception ex)//don't care why it fails
		{
			return 0;
		}
	}
	
	private int getLinuxCPUUsage(int waitTimeMSecs) throws Exception
	{
		 // The call blocks the calling thread for at least waitTimeMSecs. If work grows by 30
		 // jiffies out of 120 in total, the result is 25. A null snapshot makes getCPUFraction
		 // throw, which getCPUUsagePct turns into 0.
		 LinuxCPUTimeStats Period_1=getLinuxStats(0);
		 Thread.sleep(waitTimeMSecs);		
		 LinuxCPUTimeStats Period_2=getLinuxStats(0);
		 return (int) Math.rint(100.0 * Period_2.getCPUFraction(Period_1));
	}

	public String getJVMProcessID()
	{
		   // The runtime name is commonly pid@host, so the text before the first @ is returned, or
		   // the whole name when there is no @.
		   String id=ManagementFactory.getRuntimeMXBean().getName();
		   if(id==null)
			   return "";
		   int c=id.indexOf('@');
		   if(c>-1)
		   {
			   return id.substring(0, c);
		   }
		   else
			   return id;
		   
	}
	
	private LinuxCPUTimeStats getLinuxStats(int cpu) throws Exception
	{
		// A cpu of 0 or less selects the aggregate line, whose pattern ends in a space; a cpu of n
		// selects core n-1.
		String cpuID=cpu<=0?" ":Integer.toString(cpu-1);
		String command="cat /proc/stat | grep \"cpu"+cpuID+"\"";
		Process p = Runtime.getRuntime().exec(command);
		try
		{
			BufferedReader in_normal = new BufferedReader(
					new InputStreamReader(p.getInputStream()));

			// readLine waits for output; null means the process wrote nothing.
			String valuesOutput = in_normal.readLine();
			if(valuesOutput==null)
				return null;
			return parse(valuesOutput);
		}
		finally
		{
			// The process is destroyed even after a read or parse failure, so no child process is
			// left behind.
			p.destroy();
		}
	}
	
	private LinuxCPUTimeStats parse(String valuesOutput)
	{
		int []values=StringTool.splitInt(valuesOutput.substring(5)," ");//substring 5 removes cpu
		LinuxCPUTimeStats result=new LinuxCPUTimeStats();
		int field=0;
		// Fields follow the /proc/stat column order; later columns are ignored, and fewer than
		// seven values makes these reads throw.
		result.user=values[field++];
		result.nice=values[field++];
		result.system=values[field++];
		result.idle=values[field++];
		result.iowait=values[field++];
		result.irq=values[field++];
		result.softirq=values[field++];
		
		return result;
		
	}
	
	/**
	 * Cumulative jiffy counters from one /proc/stat sample; only differences between two samples
	 * give a load.
	 */
	private class LinuxCPUTimeStats
	{
		int user;
		int nice;
		int system;
		int idle;
		int iowait;
		int irq;
		int softirq;
		
		public int totalJiffies()
		{
			//includes every field
			return user+nice+system+idle+iowait+irq+softirq;
		}
		public int workJiffies()
		{
			//user, nice and system time count as work
			return user+nice+system;
		}
		public double getCPUFraction(LinuxCPUTimeStats previousPeriod)
		{
			// Both snapshots are running totals, so the differences cover just the wait. A zero
			// total gives NaN, which rint and the int cast in the caller turn into 0.
			double work_over_period=this.workJiffies()- previousPeriod.workJiffies();
			double total_over_period=this.totalJiffies() - previousPeriod.totalJiffies();
			return work_over_period/total_over_period;

		}
	}
	protected OS getOS()
	{
		String os=System.getProperty("os.name");
		String osV =System.getProperty("os.version");
		os=os.toLowerCase();
		
		// Checks run on the lower-cased name in order, with win first; Solaris 10 is told apart by
		// an os.version ending in 10.
		if(os.indexOf("win")>-1)/* not entirely fair as there is more than one win implementation*/
			return OS.win32;
		else if(os.indexOf("sun")>-1)
		{
			if(osV.endsWith("10"))
				return OS.solaris_sparc_10;
			else
				return OS.solaris_sparc;
		}
		else if(os.indexOf("lin")>-1)
			return OS.linux_i386;
		else
			return OS.unknown;
	}
	public enum OS
	{
		win32("Windows"),
		solaris_sparc("Solaris"),
		linux_i386("Linux"),
		solaris_sparc_10("Solaris 10"),
		unknown("UNKNOWN");

		public final String description;

		private OS(String d)
		{
			description=d;
		}

		public boolean isSolaris()
		{
			return this==OS.solaris_sparc || this==OS.solaris_sparc_10;
		}

		/**
		 * Anything that is not Windows counts as Unix, including unknown.
		 */
		public boolean isUnix()
		{
			return !isWin();
		}

		public boolean isWin()
		{
			return this==OS.win32;
		}

		public boolean isLinux()
		{
			return this==OS.linux_i386;
		}
	}
	/**
	 * One unordered entry per thread alive at snapshot time, each holding a nested list of frames
	 * in the form class.method line n. Frames are read again for each thread, so a thread that
	 * ended meanwhile gets an empty list.
	 */
	public HTMLObject printThreadInformation()
	{
		HTMLList result=new HTMLList();
		result.setOrdered(false);
		Set<Thread> threadSet=Thread.getAllStackTraces().keySet();
		
		for(Thread t:threadSet)
		{
			HTMLList methods=new HTMLList();
			for(StackTraceElement ste:t.getStackTrace())
			{
				methods.addItemText(ste.getClassName()+"."+ste.getMethodName()+" line "+ste.getLineNumber());
			}
			result.addItemList(t.getName()+(t.isAlive()?" is ":" is not ")+"alive", "",methods);
		}
		return result;
	}
}
