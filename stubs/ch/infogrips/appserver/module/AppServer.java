// Stand-in for the application server: a plain host that reads an options file, answers options
// and directories from it, gives console loggers, and starts the modules named to it.
package ch.infogrips.appserver.module;

import ch.infogrips.appserver.util.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class AppServer
{
    /** Each module's options; "" holds the server's own. Deeper dotted keys give nested tables. */
    private final Hashtable<String, Hashtable> options = new Hashtable<String, Hashtable>();

    /**
     * Reads the options file's MODULE.OPTION=value lines (a line without a module prefix is a
     * server option) and creates the temp folder, the data folder with its logs/serverlogs and
     * upload folders.
     */
    public AppServer(String optionsFile) throws IOException
    {
        Properties p = new Properties();
        try (Reader r = new FileReader(optionsFile)) { p.load(r); }
        for (String key : p.stringPropertyNames())
        {
            String[] path = key.split("\\.");
            int first = path.length > 1 ? 1 : 0;
            Hashtable table = options.computeIfAbsent(first == 1 ? path[0] : "", m -> new Hashtable());
            for (int i = first; i < path.length - 1; i++)
                table = (Hashtable) table.computeIfAbsent(path[i], k -> new Hashtable());
            table.put(path[path.length - 1], p.getProperty(key).trim());
        }
        new File(getTempDir()).mkdirs();
        new File(getDataDir(), "logs" + File.separator + "serverlogs").mkdirs();
        new File(getDataDir(), "upload").mkdirs();
    }

    /** The option's value, or null when it is unset or holds nested options. */
    public String getOption(String module, String option)
    {
        Hashtable table = options.get(module);
        Object value = table == null ? null : table.get(option);
        return value instanceof String ? (String) value : null;
    }

    public String getOptionNVL(String module, String option, String nvl)
    {
        String value = getOption(module, option);
        return value == null ? nvl : value;
    }

    /** The module's live option table, or null when the options file names none for it. */
    public Hashtable getOptions(String module)
    {
        return options.get(module);
    }

    public void setOption(String module, String option, String value)
    {
        options.computeIfAbsent(module, m -> new Hashtable()).put(option, value);
    }

    public String getRootDir() { return directory("ROOT_DIR", "."); }

    public String getSystemDir() { return directory("SYSTEM_DIR", getRootDir()); }

    public String getBinDir() { return directory("BIN_DIR", getSystemDir() + File.separator + "bin"); }

    public String getDataDir() { return directory("DATA_DIR", getRootDir() + File.separator + "data"); }

    public String getTempDir() { return directory("TEMP_DIR", getRootDir() + File.separator + "temp"); }

    public String getUserDir() { return directory("USER_DIR", getRootDir() + File.separator + "user"); }

    /** A server directory option as an absolute path; a relative one is taken from the start folder. */
    private String directory(String option, String nvl)
    {
        return Paths.get(getOptionNVL("", option, nvl)).toAbsolutePath().normalize().toString();
    }

    public Logger getLogger(String name)
    {
        return new ConsoleLogger(name);
    }

    /** Writes "TYPE, name, date time, indent message" lines to the console; debug lines with DEBUG=ON. */
    private class ConsoleLogger implements Logger
    {
        private final String name;
        private int nestLevel = 0;

        ConsoleLogger(String name) { this.name = name; }

        private synchronized void write(String type, String message)
        {
            String time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
            System.out.println(type + ", " + name + ", " + time + ", " + "   ".repeat(Math.max(0, nestLevel)) + message);
        }

        public void setNestLevel(int level) { nestLevel = level; }
        public int getNestLevel() { return nestLevel; }
        public void incNestLevel() { nestLevel++; }
        public void decNestLevel() { nestLevel--; }
        public void debug(String message) { if (getOptionNVL("", "DEBUG", "OFF").equals("ON")) write("DEBUG", message); }
        public void message(String message) { write("MESSAGE", message); }
        public void warning(String message) { write("WARNING", message); }
        public void error(String message) { write("ERROR", message); }
        public void error(String message, Exception e) { write("ERROR", message + ": " + e); }
        public void syserr(String message) { write("SYSERR", message); }
        public void syserr(String message, Exception e) { write("SYSERR", message + ": " + e); }
        public void syserr(String message, String email, Exception e) { write("SYSERR", message + ": " + e); }
        public void security(String message) { write("SECURITY", message); }
    }

    /**
     * Starts the host: java ch.infogrips.appserver.module.AppServer OPTIONS_FILE MODULE_CLASS...
     * The modules start in load order; each is terminated at shutdown (Ctrl-C).
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: AppServer OPTIONS_FILE MODULE_CLASS...");
            System.exit(2);
        }
        AppServer app = new AppServer(args[0]);
        Logger log = app.getLogger("AppServer");
        List<Module> modules = new ArrayList<Module>();
        for (int i = 1; i < args.length; i++)
            modules.add((Module) Class.forName(args[i]).getDeclaredConstructor().newInstance());
        modules.sort(Comparator.comparingInt(Module::getLoadOrder));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Module m : modules)
            {
                log.message("stopping " + m.getName());
                m.terminate();
            }
        }));
        for (Module m : modules)
        {
            log.message("starting " + m.getName() + " " + m.getVersion());
            m.init(app);
        }
    }
}
