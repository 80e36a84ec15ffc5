/*
 * Checks FileUtil's path, folder, line-reading and archive helpers, and ZIP with both tools the
 * ZIP option can select. Each test starts from a freshly reset TestHost, so temp folders and
 * options start clean.
 */
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** File helpers and archives. */
class FileUtilTest
{
    @BeforeEach
    void reset()
    {
        TestHost.reset();
    }

    @Test
    void theNameEndsAtTheFirstDotAndTheExtensionStartsAfterTheLast()
    {
        // Report.Tar.GZ gives report and gz: the name is cut at the first dot and lower-cased, and
        // the extension is taken after the last dot. README has no dot, keeps its case and has an
        // empty extension.
        assertEquals("report", FileUtil.getFileName("/x/Report.Tar.GZ"));
        assertEquals("gz", FileUtil.getExtension("/x/Report.Tar.GZ"));
        assertEquals("README", FileUtil.getFileName("/x/README"));
        assertEquals("", FileUtil.getExtension("/x/README"));
    }

    @Test
    void aTempFolderIsMadeInTheTempDirAndDeletedWithItsSubfolders()
    {
        String dir = FileUtil.createTempDir();
        assertEquals(ConfigDB.getTempDir(), new File(dir).getParent());
        assertTrue(FileUtil.createDirectory(dir + File.separator + "sub"));
        assertTrue(FileUtil.appendLine(dir + File.separator + "sub" + File.separator + "f.txt", "x"));
        assertTrue(FileUtil.deleteDirectory(dir));
        assertFalse(new File(dir).exists());
    }

    @Test
    void noTempFolderIsMadeInAMissingTempDir()
    {
        ConfigDB.setOption("TEMP_DIR", TestHost.root.resolve("missing").toString());
        // A TEMP_DIR that does not exist must give null, and the five-second limit fails the test
        // if createTempDir does not return.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), FileUtil::createTempDir));
    }

    @Test
    void readlnKeepsTheCarriageReturnReadsLongLinesReturnsTheLastPartialLineThenNull() throws Exception
    {
        Path file = TestHost.root.resolve("lines.txt");
        // The content covers a carriage return that stays in its line, a 300-character line read
        // whole, and a last line with no newline after it.
        Files.writeString(file, "a\r\n" + "x".repeat(300) + "\nb");
        try (FileInputStream in = new FileInputStream(file.toFile()))
        {
            assertEquals("a\r", FileUtil.readln(in));
            assertEquals("x".repeat(300), FileUtil.readln(in));
            assertEquals("b", FileUtil.readln(in));
            assertNull(FileUtil.readln(in));
        }
    }

    @Test
    void zipWithEitherToolAndUnzipGiveTheFileBack() throws Exception
    {
        Path file = TestHost.root.resolve("data.xtf");
        Files.writeString(file, "<TRANSFER/>");
        // Each tool must round-trip: the archive made with the selected ZIP tool unpacks back to
        // the same content under the file's own name.
        for (String tool : new String[] {"infozip", "pkzip25"})
        {
            ConfigDB.setOption("ZIP", tool);
            Path zip = TestHost.root.resolve(tool + ".zip");
            Path out = TestHost.root.resolve(tool);
            assertTrue(ZIP.zip(file.toString(), zip.toString()), tool);
            assertTrue(ZIP.unzip(zip.toString(), out.toString()), tool);
            assertEquals("<TRANSFER/>", Files.readString(out.resolve("data.xtf")), tool);
        }
    }
}
