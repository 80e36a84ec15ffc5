import ch.infogrips.appserver.util.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/** Routines to write to, flush, and close the action log. */
public class FileLogger implements Logger
{
	/**
	 * Capacity of the in-memory ring of recent lines returned by getLogTail.
	 */
	final static int buffer_size=100;
	
    /**
     * These fields are static, so every FileLogger shares one file, stream, ring and counters.
     * Each constructor call redirects all instances to its file; only module is per instance.
     */
    static String logFile;
    static FileOutputStream log;
    static int nestLevel=0;
    static int errorCount=0;
    static String[] buffer=new String[buffer_size];
    static int buffer_pos=0;
    String module="";

    public FileLogger(String logfile)
    {
        logFile = logfile;
    }
    
    public void setModule(String module) {
    	this.module=module;
    }
    
    public String getModule() {
    	return(module);
    }

    /** Get the total number of errors generated within current session. Errors include syserrs. */
    public int getErrorCount()
    {
        return(errorCount);
    }

    /** Open log file as input stream. */
    public FileInputStream getLogFile()
    {
        try
        {
            return(new FileInputStream(logFile));
        }
        catch (Exception e)
        {
            return(null);
        }
    }

    /** Open the log file for appending. The log file is cleared by default. */
    public boolean open()
    {
        try
        {
            // The file is opened for appending first. With CLEAR_LOG unset or exactly "ON",
            // clear() reopens it truncated, so old content survives only for other values.
            log = new FileOutputStream(logFile, true);
            if (ConfigDB.getOptionNVL("CLEAR_LOG","ON").compareTo("ON")==0)
                clear();
            return(true);
        }
        catch (Exception e)
        {
            System.out.println("unable to open log file "+logFile);
            return(false);
        }
    }

    /** Delete the content of the log file. */
    public void clear()
    {
        try
        {
            // The current stream is closed before the file is reopened with append=false, so one
            // stream at a time holds the file.
            close();
            log = new FileOutputStream(logFile, false);
        	// Emptying the ring as well means getLogTail shows only lines written after the clear.
        	for (int i=0; i<buffer_size; i++) buffer[i]=null;
        	buffer_pos=0;
        }
        catch (Exception e)
        {
            log=null;
            System.out.println("unable to clear log file "+logFile);
        }
    }

    /** Close the log file. */
    private void close()
    {
        try { log.close(); }
        catch (Exception e) {}
    }

    /** Write a string to the log file. */
    private void write(String s)
    {
        try { log.write(s.getBytes()); }
        catch (Exception e) {}
    }

    /** Set the nesting level of log messages.
    The nesting level number is used by the log functions to indent log messages.
    */
    public void setNestLevel(int level)
    {
        nestLevel=level;
    }

    /** Get the nesting level of log messages. */
    public int getNestLevel()
    {
        return(nestLevel);
    }

    /** Increase the log nesting level. */
    public void incNestLevel()
    {
        nestLevel++;
    }

    /** Decrease the log nesting level. */
    public void decNestLevel()
    {
        nestLevel--;
    }

    /**
     * Add the single log line. It will be formatted with the date and time.
     */
    private static synchronized void writeMsg(String module, String t, String s)
    {
        // Line format is "TYPE, module, time, indent text". The module part is left out when
        // empty. With nestLevel 2 the indent is six spaces.
        String time, message;

        message = t+", ";
        if (!module.equals(""))
        	message = message + module + ", ";
        time = SysUtil.getDateAndTime();
        message = message + time +", ";
        // Three spaces per nesting level; a zero or negative level adds no indent.
        for (int i = 0; i < nestLevel; i++)
            message = message + "   ";
        message = message + s;
        try
        {
        	// buffer_pos is the next slot to fill and wraps at buffer_size. Once the ring is full,
        	// that slot holds the oldest line.
        	if (buffer_pos >= buffer_size) buffer_pos=0;
        	// The line enters the ring before the file write, so getLogTail shows it even if
        	// writing fails.
        	buffer[buffer_pos]=message;
        	buffer_pos++;
            log.write((message+"\r\n").getBytes());
            log.flush();
        }
        catch (IOException e)
        {
            // On an IOException the stream is reopened in append mode and the line is written once
            // more. A second failure drops the line silently.
            try
            {
                log.close();
                log = new FileOutputStream(logFile, true);
                log.write((message+"\r\n").getBytes());
                log.flush();
            }
            catch (Exception e1) {}
        }
        catch (Exception e) {}
    }

    public Vector getLogTail() {
    	Vector l=new Vector(buffer_size);
    	// The walk starts at the oldest slot and goes once around, so lines come out oldest first.
    	// Slots never written are null and are skipped.
    	int i=buffer_pos;
    	do {
    		if (buffer[i]!=null) l.add(buffer[i]);
    		i++;
    		if (i>=buffer_size) i=0;
    	} while (i!=buffer_pos);
    	
		return(l);
    }

    
    /** Add the log message to the current log file. The option DEBUG=ON shall be defined in the config file. */
    public void debug(String message)
    {
        if (ConfigDB.getDebug())
            writeMsg(module, "DEBUG", message);
    }

    /** Add the log message to the current log file. */
    public void message(String message)
    {
        writeMsg(module, "MESSAGE", message);
    }

    /** Add the log message to the current log file. */
    public void warning(String message)
    {
        writeMsg(module, "WARNING", message);
    }

    /** Add the error message to the current log file. */
    public void error(String message)
    {
        // The count rises before writing, so it holds even when the line cannot be written.
        errorCount++;
        writeMsg(module, "ERROR", message);
    }

    private void logStackTrace(Exception e)
    {
        StackTraceElement[] s = e.getStackTrace();
        // The frames are written as ERROR lines but not counted; the call that logs them counts once.
        for (int i=0; i<s.length; i++)
            writeMsg(module, "ERROR", "   at "+s[i].toString());
    }

    /** Add the error message and stack trace to the current log file. */
    public void error(String message, Exception e)
    {
        error(message+": "+e.toString());
        logStackTrace(e);
    }

    /** Generate a Syserr message. A Syserr message is logged; the e-mail address is not used. */
    public void syserr(String message, String email)
    {
        // The email argument is not used; the message is only logged and counted.
        errorCount++;
        writeMsg(module, "SYSERR", message);
    }

    /** Generate a Syserr message for the administrator's e-mail address.
     */
    public void syserr(String message)
    {
        syserr(message, ConfigDB.getAdminEMail());
    }

    /** Generate a Syserr message and log the stack trace.
     */
    public void syserr(String message, String email, Exception e)
    {
        syserr(message + ": " + e.toString(), email);
        logStackTrace(e);
    }

    /** Generate a Syserr message for the administrator's e-mail address and log the stack trace. */
    public void syserr(String message, Exception e)
    {
        syserr(message, ConfigDB.getAdminEMail(), e);
    }

    /** Generate a Security event. */
    public void security(String message)
    {
        writeMsg(module, "SECURITY", message);
    }

}
