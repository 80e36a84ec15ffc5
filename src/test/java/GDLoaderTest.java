/*
 * Checks the module's start-up: what init reports on the console through the server's logger, and
 * that a bad DELAY is reported without stopping init. The console helper swaps System.out for the
 * duration of the action and restores it even when the action throws, so lines from the console
 * loggers can be matched.
 */
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Module start and stop. */
class GDLoaderTest
{
    @BeforeEach
    void reset()
    {
        TestHost.reset();
    }

    interface Action
    {
        void run() throws Exception;
    }

    /** What the server's logger writes to the console while the action runs. */
    static String console(Action action) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        try { action.run(); } finally { System.setOut(out); }
        return shown.toString();
    }

    @Test
    void initLogsTheEnvironmentOpensTheLogAndStartsTheWorkerThatTerminateEnds() throws Exception
    {
        TestHost.theme();
        ConfigDB.setOption("START_TIME", "00:00");
        String[] log = new String[1];
        // The one-element array lets the lambda hand the cycle's log file text out of the console
        // capture.
        String shown = console(() -> log[0] = TestHost.cycle());
        for (String line : new String[] {"testing environment ...", "   STATE is ON", "   URL is " + TestHost.base + "/feed.xml",
                "   DELAY is 0 seconds", "   INTERVAL is 3600 seconds", "   START_TIME is 00:00"})
            assertTrue(shown.contains(", " + line + "\n"), shown);
        // END_TIME is unset here, so the environment report leaves it out.
        assertFalse(shown.contains("END_TIME"), shown);
        assertTrue(log[0].contains("getting RSSFeed data from " + TestHost.base + "/feed.xml"), log[0]);
    }

    @Test
    void aNonNumericDelayIsASyserrAndInitGoesOn() throws Exception
    {
        ConfigDB.setOption("DELAY", "soon");
        Path logFile = Path.of(ConfigDB.getLogFile());
        Files.writeString(logFile, "old\n");
        String shown = console(() -> {
            // init is called directly rather than through cycle(), so the test waits for the
            // worker itself instead of terminating it.
            new GDLoader().init(TestHost.app);
            // the worker ends on the same DELAY
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof GDLoaderImpl) t.join(10000);
        });
        assertTrue(shown.matches("(?s).*SYSERR, [^\n]*NumberFormatException[^\n]*soon.*"), shown);
        // The log file was written with old text beforehand and ends up empty, so it was opened
        // with clearing and no line reached it.
        assertEquals("", Files.readString(logFile));
    }
}
