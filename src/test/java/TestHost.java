/*
 * Once per JVM, the static initializer starts an HTTP server on a free loopback port that answers
 * from the served map. It then writes an options file under a new temp root, pointing the module
 * at that server with DELAY 0 and INTERVAL 3600, and builds the host from that file. Tests call
 * reset(), set a theme and call cycle(), which runs the module once and returns its log for
 * assertions. requests and truncated let a test check and shape what the server did.
 */
import ch.infogrips.appserver.module.AppServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One stand-in host and one feed server for every test: GDLoaderImpl reads the module's option
 * table once per JVM, so all tests share this host's table, and reset() brings it back.
 */
class TestHost
{
    /**
     * Response bodies by request path; a path that is missing from the map gets a 404 with no
     * body.
     */
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /** "path authorization" of each request the feed server answered. */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Paths whose response announces the whole body but ends after half of it. */
    static final Set<String> truncated = ConcurrentHashMap.newKeySet();
    static final HttpServer server;
    static final String base;
    static final Path root;
    static final AppServer app;
    private static final Hashtable<Object, Object> startOptions;

    static
    {
        try
        {
            // Port 0 lets the system pick a free port, which is read back into base.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
                byte[] body = served.get(path);
                // The announced length is always the full body, so for a truncated path the client
                // receives less than its Content-Length.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body, 0, truncated.contains(path) ? body.length / 2 : body.length); }
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
            root = Files.createTempDirectory("gdloader-test");
            // The working directory is taken as the project folder, which supplies the host's bin
            // and system folders.
            String project = new File("").getAbsolutePath();
            Path opt = root.resolve("appserver.opt");
            Files.writeString(opt, "ROOT_DIR=" + root + "\nBIN_DIR=" + project + "/stubs/bin\n"
                    + "SYSTEM_DIR=" + project + "/target/appserver\nGDLoader.URL=" + base + "/feed.xml\n"
                    + "GDLoader.DELAY=0\nGDLoader.INTERVAL=3600\n");
            app = new AppServer(opt.toString());
            GDLoader.app = app;
            startOptions = new Hashtable<>(app.getOptions("GDLoader"));
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Brings back the start options, empties the output and temp folders and forgets requests. */
    static void reset()
    {
        // The table is restored in place rather than replaced, because the module keeps the table
        // it read once per JVM.
        app.getOptions("GDLoader").clear();
        app.getOptions("GDLoader").putAll(startOptions);
        FileUtil.deleteDirectory(app.getTempDir() + "/gdloader");
        FileUtil.deleteDirectory(output().toString());
        // The output folder is made again after deletion, so every test starts with it present and
        // empty.
        output().toFile().mkdir();
        requests.clear();
        truncated.clear();
    }

    static Path output()
    {
        return Path.of(app.getDataDir(), "upload");
    }

    /** Sets FETCH_DATA to one theme "t" with the given key, value pairs. */
    static void theme(Object... keyValues)
    {
        Hashtable<String, Object> theme = new Hashtable<>();
        // Arguments alternate key and value; values can be strings or nested tables such as
        // CHECKSERVICE_FORWARD. An odd count throws ArrayIndexOutOfBoundsException on the last
        // key.
        for (int i = 0; i < keyValues.length; i += 2) theme.put((String) keyValues[i], keyValues[i + 1]);
        Hashtable<String, Object> fetchData = new Hashtable<>();
        fetchData.put("t", theme);
        app.getOptions("GDLoader").put("FETCH_DATA", fetchData);
    }

    /** The module's worker thread that init started. */
    static Thread worker()
    {
        // Takes any live worker; orElseThrow fails the caller when init started none.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof GDLoaderImpl && t.isAlive()).findFirst().orElseThrow();
    }

    /**
     * Starts the module as the host does, waits until its worker has ended the first cycle and
     * sleeps for INTERVAL, stops it with terminate() and returns the module's log file.
     */
    static String cycle() throws Exception
    {
        GDLoader module = new GDLoader();
        module.init(app);
        Thread worker = worker();
        // the first sleep, of DELAY=0, passes at once; the INTERVAL sleep stays
        long end = System.currentTimeMillis() + 30000;
        for (int sleeping = 0; sleeping < 3 && worker.isAlive() && System.currentTimeMillis() < end; Thread.sleep(20))
            sleeping = worker.getState() == Thread.State.TIMED_WAITING ? sleeping + 1 : 0;
        module.terminate();
        worker.join(10000);
        // A worker still alive here could be picked up by worker() in the next cycle, so this
        // fails at once.
        if (worker.isAlive()) throw new AssertionError("terminate() did not end the worker");
        // The log is read after the join, so all of the cycle's lines are already in it.
        return Files.readString(Path.of(ConfigDB.getLogFile()));
    }
}
