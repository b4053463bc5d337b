/*
 * Runs external commands as subprocesses. It either runs each command on its own or writes them
 * all into one temporary batch or shell script chosen by the host OS. The single-command exec
 * reads stdout and stderr until a given text appears, the process ends, or the timeout passes.
 * getOS maps the os.name property onto the OS constants, and the is* checks build on it.
 */
package com.wellalin.traffic.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Utility for performing programmed file operations (move, copy compress etc ... ).
 * Concept is a simple batch file generation from a String[] input.
 * 
 */

public class ExecUtils{
    
    
    /**
     * Values returned by getOS for recognised systems; any other system gets the lower-cased
     * os.name itself.
     */
    public static final String OS_WIN = "win32";
    public static final String OS_SOLARIS = "solaris_sparc";
    public static final String OS_LINUX = "linux_i386";
    
    /**
     * Set to true to enable more verbose capture on executions.
     */
    public boolean DEBUG = false;
    
    
    /**
     * Base folder for the generated script, which goes under its "bin" subfolder; it must be set
     * before commands run through an execution file.
     */
    public String temporaryDirectory;    
    
    /**
     * Milliseconds; used only by the exec(String, File) shortcut.
     */
    public long defaultTimeout = 10000;
    

    /**
     * Waits up to defaultTimeout, without printing or searching, starting in exeDir.
     */
    public void exec(String command, File exeDir) throws Exception {
        exec(command,null,this.defaultTimeout,false,exeDir.getAbsolutePath(),null);
    }


    /**
     * With an execution file, all commands run in one script that is deleted when the program
     * exits; otherwise each runs separately and the result is true only if all succeed.
     */
    protected boolean exec(String[] cmd, String lookForOutput, 
                        long waitHowLong, boolean useExecutionFile,
                        boolean printOutput, PrintStream ConsoleScreen) throws Exception{

        
        // The script path is run as a single command. Deletion is only scheduled for JVM exit, so
        // the file stays while the process is still running.
        if(useExecutionFile){
            File f = getTemporaryExecutionFile();
            createExecutionFile(cmd, f);
            try {
                return exec(f.getAbsolutePath(),lookForOutput,waitHowLong,printOutput,null,ConsoleScreen);
            } finally {
                f.deleteOnExit();
            }
        }else{
            boolean isOK = true;
                for(int i=0;i<cmd.length;i++){
                // The non-short-circuit &= runs every command even after one fails.
                isOK &= exec(cmd[i], lookForOutput, waitHowLong, printOutput, null,ConsoleScreen);
            }
            return isOK;
        }

    }




    /**
     * A null command counts as success. A waitHowLong of 0 or less starts the process and returns
     * true at once without reading its output.
     */
    public boolean exec(String cmd, String lookForOutput, long waitHowLong, 
                        boolean printOutput,
                        String startInDir, PrintStream ConsoleScreen) throws Exception{
        
        
        if(cmd == null) return true;
        boolean searchOutput = lookForOutput != null;
        // Replaces a null search text so the indexOf check below always has an argument;
        // searchOutput keeps whether a search was asked for.
        if(lookForOutput == null) lookForOutput = "MXLPLX!";
        String lastOutput = null;
                     
        Process p = Runtime.getRuntime().exec(cmd, null, startInDir == null ? null : new File(startInDir));
        
        long startTime = System.currentTimeMillis();
        boolean foundOutput = false;
        
        if(waitHowLong > 0){
            
            // Capture ...
            
            BufferedReader in_normal = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader in_error = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            
                        
            // Wait for an expression ...
            
            while(!foundOutput){
                
                // A timeout returns false even if the process is still running.
                if((System.currentTimeMillis() - startTime) > waitHowLong){
                    return false;
                }
                
                // Reads stdout first whenever it is ready, then stderr, one line at a time, until
                // neither stream is ready or the text is found.
                while( in_normal.ready() || in_error.ready() ){

                    if(in_normal.ready()){
                        lastOutput = in_normal.readLine();
                    }else
                    if(in_error.ready()){
                        lastOutput = in_error.readLine();
                    }

                    if(lastOutput != null){

                        // Try detect output ...
                        
                        if(printOutput){
                            ConsoleScreen.println(lastOutput);
                        }

                        if(lastOutput.indexOf(lookForOutput) > -1){
                            foundOutput = true;
                            break ;
                        }
                                                                        
                    }

                }
                
                // If we still don't have the output, then wait and see if the subprocess has terminated ...
                
                if(!foundOutput){                    
                    // Process.exitValue throws while the process is alive. If it does, the loop
                    // sleeps 2 s and polls again. Once the process has ended without the text
                    // appearing, the result is true only when no search was asked for and the exit
                    // code is 0.
                    try {
                        // Check if done (if no exception, we're done)
                        p.exitValue();
                        // If we got here, then there are no more data to read ...
                        return !searchOutput && p.exitValue() == 0;
                    } catch (Exception ex) {
                        Thread.sleep(2000);
                    }                    
                }
                
                
            }
            

            // Get additional output, if needed ...

            
            if(printOutput){
                
                // Drains any lines already buffered after a match; lines written later are not
                // read.
                while( in_normal.ready() || in_error.ready() ){
                    if(in_normal.ready()){
                        ConsoleScreen.println(in_normal.readLine());
                    }else
                    if(in_error.ready()){
                        ConsoleScreen.println(in_error.readLine());
                    }
                }
                
                return true;
                                            
            }
            

        }// Timeout
        
        // Also reached after a match when printOutput is false.
        return true;
                
    }


    
    /**
     * The name is fixed, so every call returns the same path; the extension is "bat" on Windows
     * and "sh" elsewhere.
     */
    private synchronized File getTemporaryExecutionFile(){        
        String os = ExecUtils.getOS();
        String extension = "sh";
        if( os.equalsIgnoreCase(ExecUtils.OS_WIN)){
            extension = "bat";
        }
        return new File(temporaryDirectory+File.separatorChar+"bin"+File.separatorChar+"_wnpauexec_."+extension);
    }


    /**
     * Skips null entries, and on Windows puts an echo line first that follows DEBUG. On any
     * non-Windows OS the file is made executable with chmod, which runs asynchronously and is not
     * waited on.
     */
    private void createExecutionFile(String[] cmd, File f) throws Exception{
        PrintWriter pw = new PrintWriter(f);
        try{
            if(isWin()){
                pw.println("@echo "+(this.DEBUG ? "on" : "off"));
            }
            for(int i=0;i<cmd.length;i++){
                if(cmd[i] != null) pw.println(cmd[i]);
            }
            pw.flush();
        }finally{
            pw.close();
        }
        if(isUnix()){                    
            Runtime.getRuntime().exec("chmod 0777 "+f.getAbsolutePath()); 
        }
    }
    
    
    /**
     * Checks "win" before "sun" before "lin" in the lower-cased name; the first substring found
     * decides.
     */
    protected static String getOS(){
        String os = System.getProperty("os.name");
        os = os.toLowerCase();
        if(os.indexOf("win") > -1){
            os = ExecUtils.OS_WIN;
        }else
        if(os.indexOf("sun") > -1){
            os = ExecUtils.OS_SOLARIS;
        }else
        if(os.indexOf("lin") > -1){
            os = ExecUtils.OS_LINUX;
        }
        return os;
    }    
    
    
    /**
     * True for every OS that is not Windows, including ones getOS does not recognise.
     */
    public boolean isUnix(){
        return !isWin();
    }
    
    public boolean isSolaris(){
        return getOS().startsWith("solaris");
    }
    
    public boolean isLinux(){
        return getOS().startsWith("linux");
    }
    
    public boolean isWin(){
        return getOS().startsWith("win");
    }
    
}
