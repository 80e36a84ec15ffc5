/*
 * Checks ConfigDB's option accessors against the shared TestHost option table. reset() restores
 * that table before each test, so options set here do not reach other tests.
 */
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Options. */
class ConfigDBTest
{
    @BeforeEach
    void reset()
    {
        TestHost.reset();
    }

    @Test
    void unsetOptionsGiveTheirDefaults()
    {
        // Removing the start file's INTERVAL and DELAY exposes the built-in defaults of 3600 and
        // 600 seconds.
        TestHost.app.getOptions("GDLoader").remove("INTERVAL");
        TestHost.app.getOptions("GDLoader").remove("DELAY");
        assertEquals(3600, ConfigDB.getInterval());
        assertEquals(600, ConfigDB.getDelay());
        assertNull(ConfigDB.getOption("STATE"));
        assertEquals("ON", ConfigDB.getOptionNVL("STATE", "ON"));
        ConfigDB.setOption("INTERVAL", "5");
        assertEquals(5, ConfigDB.getInterval());
    }

    @Test
    void tempAndDataDirsFallBackToTheServersFolders()
    {
        assertEquals(TestHost.root.resolve("temp").toString(), ConfigDB.getTempDir());
        // The log file path is derived from the data folder, so setting DATA_DIR moves it to that
        // folder's logs/serverlogs as well.
        assertEquals(TestHost.root.resolve("data/logs/serverlogs/gdloader.log").toString(), ConfigDB.getLogFile());
        ConfigDB.setOption("TEMP_DIR", "/t");
        ConfigDB.setOption("DATA_DIR", "/d");
        assertEquals("/t", ConfigDB.getTempDir());
        assertEquals("/d" + File.separator + "logs" + File.separator + "serverlogs" + File.separator + "gdloader.log",
                ConfigDB.getLogFile());
    }
}
