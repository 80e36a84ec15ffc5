import java.io.File;
import java.util.Hashtable;

/**
 * Access to the options of the GDLoader module and of the application server.
 */
public class ConfigDB
{
    /** No initialization activity required at the moment. */
    public static void initialize() {}
    
    /**
     * Returns null when the option is unset; getTempDir and getDataDir rely on that to fall back
     * to server directories.
     */
    static public String getOption(String option)
    {
        return (GDLoader.app.getOption(GDLoader.ModuleName, option));
    }

    /** Get the value of an option. Replace null value by a default value. */
    static public String getOptionNVL(String option, String nvl)
    {
        return (GDLoader.app.getOptionNVL(GDLoader.ModuleName, option, nvl));
    }

    /** Get the value of an application server option. Replace null value by a default value. */
    static public String getAppserverOptionNVL(String option, String nvl)
    {
        return (GDLoader.app.getOptionNVL("", option, nvl));
    }

    static public Hashtable getOptions()
    {
        return (GDLoader.app.getOptions(GDLoader.ModuleName));
    }

    static public boolean getDebug()
    {
        // Only the exact, case-sensitive value "ON" enables debug output; "on" or an unset option
        // gives false.
        if (getOptionNVL("DEBUG","OFF").equals("ON"))
            return (true);
        else
            return (false);
    }

    static public String getSystemDir()
    {
        return (GDLoader.app.getSystemDir());
    }

    static public String getUserDir()
    {
        return (GDLoader.app.getUserDir());
    }

    /** Amount of time in seconds between two file collections. */
    static public int getInterval()
    {
        // The default of 3600 seconds is one hour. A non-numeric value makes parseInt throw
        // NumberFormatException instead of falling back to the default.
        String s=getOptionNVL("INTERVAL","3600");
        return (Integer.parseInt(s));
    }

    /** Amount of time in seconds waiting for a file to unlock. */
    static public int getDelay()
    {
        // The default of 600 seconds is ten minutes. A non-numeric value throws like INTERVAL.
        String s=getOptionNVL("DELAY","600");

        return(Integer.parseInt(s));
    }

    /** E-mail address of the administrator. */
    static public String getAdminEMail()
    {
        return (getOption("ADMIN_EMAIL"));
    }

    /** Set an option of the GDLoader module. */
    static public void setOption(String option, String value)
    {
        GDLoader.app.setOption(GDLoader.ModuleName, option, value);
    }

    static public String getBinDir()
    {
        return (GDLoader.app.getBinDir());
    }

    /** Option TEMP_DIR of the module config file, or the application server's temp directory. */
    static public String getTempDir()
    {
        // The TEMP_DIR option takes precedence; the server temp directory is used only when the
        // option is null.
        String temp_dir = getOption("TEMP_DIR");
        if (temp_dir == null)
            return (GDLoader.app.getTempDir());
        else
            return (temp_dir);
    }

    /** Option DATA_DIR of the module config file, or the application server's data directory. */
    static public String getDataDir()
    {
        String s=getOption("DATA_DIR");
        if (s==null)
            return (GDLoader.app.getDataDir());
        else
            return (s);
    }

    /** Returns path and name of java executable */
    static public String getJavaExecutable() {
    	String s=System.getProperty("java.home");
    	// The platform separator joins the parts, e.g. java.home "/opt/jdk" yields
    	// "/opt/jdk/bin/java", and "C:\jdk" yields "C:\jdk\bin\java" on Windows.
    	s=s+File.separator+"bin"+File.separator+"java";
    	return(s);
    }
    /**
     * Start time of first file collection.
     * @return Start time
     */
    static public String getStartTime()
    {
        return(getOption("START_TIME"));
    }
    /**
     * End time of last file collection.
     * @return End time
     */
    static public String getEndTime()
    {
        return(getOption("END_TIME"));
    }
    /**
     * The log file name and path.
     * The logfile path is "dataDir/logs/serverlogs/gdloader.log", with the platform separator
     * @return the log file name.
     */
    public static String getLogFile() {
  
    	// This goes through getDataDir, so DATA_DIR overrides it, e.g. "/data" gives
    	// "/data/logs/serverlogs/gdloader.log".
    	return getDataDir()+ File.separator+"logs"+File.separator+"serverlogs"+File.separator+"gdloader.log";
    }


}
