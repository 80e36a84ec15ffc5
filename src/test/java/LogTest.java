/*
 * Checks FileLogger's line format, its DEBUG and CLEAR_LOG handling, its in-memory tail of recent
 * lines and its error counting, and that Log forwards syserrs to the FileLogger given to
 * setGDLogger. Each test opens its own file under the test root, while the options come from the
 * shared table that reset() restores.
 */
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Logging: the module's log file and the Log front that feeds it. */
class LogTest
{
    /**
     * Matches a dd.MM.yyyy HH:mm:ss timestamp.
     */
    static final String TIME = "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d";

    @BeforeEach
    void reset()
    {
        TestHost.reset();
    }

    static FileLogger open(Path file)
    {
        FileLogger logger = new FileLogger(file.toString());
        assertTrue(logger.open());
        return logger;
    }

    @Test
    void linesCarryTypeModuleTimeAndThreeSpacesANestLevel() throws Exception
    {
        Path file = TestHost.root.resolve("format.log");
        FileLogger logger = open(file);
        // Lines end in CRLF, and the module field appears only after setModule. Level 2 puts six
        // spaces before "two"; level 0 puts none before "zero", after module M.
        logger.setNestLevel(2);
        logger.message("two");
        logger.setModule("M");
        logger.setNestLevel(0);
        logger.warning("zero");
        assertTrue(Files.readString(file).matches("MESSAGE, " + TIME + ",       two\r\nWARNING, M, " + TIME + ", zero\r\n"),
                Files.readString(file));
    }

    @Test
    void debugLinesOnlyWithDebugExactlyOn()
    {
        FileLogger logger = open(TestHost.root.resolve("debug.log"));
        // DEBUG is compared with case: only the value ON writes a line, so the unset and "on"
        // calls write nothing.
        logger.debug("unset");
        ConfigDB.setOption("DEBUG", "on");
        logger.debug("lower case");
        ConfigDB.setOption("DEBUG", "ON");
        logger.debug("upper case");
        List<?> tail = logger.getLogTail();
        assertEquals(1, tail.size(), tail.toString());
        assertTrue(tail.get(0).toString().matches("DEBUG, " + TIME + ", upper case"), tail.toString());
    }

    @Test
    void openClearsTheLogUnlessClearLogIsOff() throws Exception
    {
        Path file = TestHost.root.resolve("clear.log");
        // Existing content survives open() only with CLEAR_LOG OFF; with ON the same file keeps
        // just the new line.
        Files.writeString(file, "old\r\n");
        ConfigDB.setOption("CLEAR_LOG", "OFF");
        open(file).message("kept");
        assertTrue(Files.readString(file).startsWith("old\r\nMESSAGE, "), Files.readString(file));
        ConfigDB.setOption("CLEAR_LOG", "ON");
        open(file).message("cleared");
        assertTrue(Files.readString(file).matches("MESSAGE, " + TIME + ", cleared\r\n"), Files.readString(file));
    }

    @Test
    void theLogTailKeepsTheLast100LinesOldestFirstUntilCleared()
    {
        FileLogger logger = open(TestHost.root.resolve("tail.log"));
        for (int i = 0; i < 105; i++) logger.message("line " + i);
        List<?> tail = logger.getLogTail();
        assertEquals(100, tail.size());
        assertTrue(tail.get(0).toString().endsWith(", line 5"), tail.get(0).toString());
        assertTrue(tail.get(99).toString().endsWith(", line 104"), tail.get(99).toString());
        logger.clear();
        logger.message("after");
        assertEquals(1, logger.getLogTail().size());
    }

    @Test
    void errorsAndSyserrsAreCountedOncePerCallWhateverTheirStackFrames()
    {
        FileLogger logger = open(TestHost.root.resolve("errors.log"));
        Exception e = new Exception("x");
        // The two stack frames check that an exception is not counted once per frame: error and
        // syserr add two, and the warning adds none.
        e.setStackTrace(new StackTraceElement[] {new StackTraceElement("C", "m", "C.java", 1), new StackTraceElement("C", "n", "C.java", 2)});
        int count = logger.getErrorCount();
        logger.error("a", e);
        logger.syserr("b");
        logger.warning("c");
        assertEquals(count + 2, logger.getErrorCount());

        // Log is given both the server logger and the FileLogger. Its syserr counts one error and
        // writes the message, a colon and the exception into the FileLogger's tail.
        Log.setLogger(TestHost.app.getLogger("test"));
        Log.setGDLogger(logger);
        int logCount = Log.getErrorCount();
        Log.syserr("d", e);
        assertEquals(logCount + 1, Log.getErrorCount());
        assertTrue(logger.getLogTail().toString().contains("d: java.lang.Exception: x"));
    }
}
