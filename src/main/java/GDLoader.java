/*
 * Starts the module for the application server: init stores the server in the static app field
 * that ConfigDB reads, logs the main options, opens the module's own log file and starts a
 * GDLoaderImpl; terminate interrupts it.
 */
import ch.infogrips.appserver.module.AppServer;
import ch.infogrips.appserver.module.Module;

public class GDLoader implements Module
{
    static public final String ModuleName="GDLoader";
    static public final String ModuleVersion="2025.0a";
    static public final String APPLI=ModuleName+" "+ModuleVersion;

    static public AppServer app;
    private static GDLoaderImpl t;

    public String getName()
    {
        return(ModuleName);
    }

    public String getVersion()
    {
        return(ModuleVersion);
    }

    public int getLoadOrder()
    {
        return(4);
    }

    /** Logs the main configuration options. */
    private static void testEnvironment()
    {
        Log.message("testing environment ...");
        Log.incNestLevel();
        Log.message("STATE is "+ConfigDB.getOptionNVL("STATE", "ON"));
        Log.message("URL is "+ConfigDB.getOptionNVL("URL", "unknown"));
        Log.message("DELAY is "+ConfigDB.getDelay()+" seconds");
        Log.message("INTERVAL is "+ConfigDB.getInterval()+" seconds");
        if (ConfigDB.getStartTime()!=null) Log.message("START_TIME is "+ConfigDB.getStartTime());
        if (ConfigDB.getEndTime()!=null) Log.message("END_TIME is "+ConfigDB.getEndTime());
        Log.decNestLevel();
    }


    public void init(AppServer app)
    {
        // Must come first, since every ConfigDB call, including those below, reads this field.
        this.app=app;

        ConfigDB.initialize();

        Log.setLogger(app.getLogger("GDL"));

        // A non-numeric DELAY or INTERVAL makes parseInt throw; that is logged as a syserr and
        // startup goes on.
        try { testEnvironment(); } catch (Exception e) { Log.syserr(e.toString()); }
        
        FileLogger logGD=new FileLogger(ConfigDB.getLogFile());
        // On failure the module still starts, just without the file logger.
        if (!logGD.open()) {
        	Log.syserr("unable to open logfile: "+ConfigDB.getLogFile());
        	
        } else Log.setGDLogger(logGD);
        
        
        t=new GDLoaderImpl();
        t.start();
    }

    public void terminate()
    {
        t.interrupt();
    }
}
