/*
 * Drives whole fetch cycles against the local feed server. The top feed /feed.xml lists one entry
 * per data set, and av_so's own feed lists three files. Each test sets one FETCH_DATA theme, runs
 * TestHost.cycle() and checks which files reached the output folder or inbox, which downloads were
 * requested and what the module logged. reset() rebuilds the served content before every test, so
 * a test that replaces a feed or marks a path truncated affects only itself.
 */
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fetch and deliver through the worker's schedule, and forwarding. */
class FetchTest
{
    /**
     * The module's working folder. Its entries are named from the item's updated time without
     * separators, the data-set code and the file name without its extension, so av_so's a.xtf
     * updated 2026-01-01T10:00:00Z gives 20260101100000_av_so_a.
     */
    static final Path temp = Path.of(TestHost.app.getTempDir(), "gdloader");

    /**
     * Builds one Atom entry whose link is absolute on the feed server; the entries of an item feed
     * pass an empty code.
     */
    static String entry(String code, String link, String updated)
    {
        return "<entry>\n<spatial_dataset_identifier_code>" + code + "</spatial_dataset_identifier_code>\n"
                + "<link href=\"" + TestHost.base + link + "\"/>\n<updated>" + updated + "</updated>\n</entry>\n";
    }

    static void serveFeed(String path, String... entries)
    {
        // Wraps the entries in an Atom feed element with a title and stores the bytes under the
        // path, replacing any earlier content.
        TestHost.served.put(path, ("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<title>test</title>\n"
                + String.join("", entries) + "</feed>\n").getBytes());
    }

    /** The item feed of av_so: an .xtf, a .zip holding an .itf and a .txt, and a .pdf. */
    static void serveItems(String xtfUpdated)
    {
        // Only the .xtf's updated time is a parameter, so a test can mark just that file as
        // changed.
        serveFeed("/av_so.xml", entry("", "/data/a.xtf", xtfUpdated), entry("", "/data/b.zip", "2026-01-01T10:00:00Z"),
                entry("", "/data/e.pdf", "2026-01-01T10:00:00Z"));
    }

    @BeforeEach
    void reset() throws Exception
    {
        TestHost.reset();
        serveFeed("/feed.xml", entry("np_so", "/np_so.xml", "2026-01-01"), entry("av_so", "/av_so.xml", "2026-01-01"));
        serveItems("2026-01-01T10:00:00Z");
        TestHost.served.put("/data/a.xtf", "<TRANSFER/>".getBytes());
        TestHost.served.put("/data/e.pdf", "%PDF".getBytes());
        // The archive holds dir/c.itf in a subfolder and d.txt at its top, so the tests can show
        // that unpacked files are delivered without their folder and filtered by format.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip))
        {
            for (String name : new String[] {"dir/c.itf", "d.txt"})
            {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        TestHost.served.put("/data/b.zip", zip.toByteArray());
    }

    static Set<String> names(Path dir) throws Exception
    {
        try (Stream<Path> files = Files.list(dir))
        {
            return files.map(f -> f.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    static long downloads()
    {
        // Counts file downloads only, since the feed requests use other paths.
        return TestHost.requests.stream().filter(r -> r.startsWith("/data/")).count();
    }

    @Test
    void deliversTheListedFormatsOnceAndAgainWhenUpdated() throws Exception
    {
        TestHost.theme("CANTONS", "SO", "TOPICS", "AV", "USER", "u", "PASSWORD", "p");
        TestHost.cycle();
        // Without FORMATS only a.xtf and the archive's c.itf are delivered and e.pdf and d.txt
        // stay out; b.zip was still downloaded, as its temp entry shows.
        assertEquals(Set.of("a.xtf", "c.itf"), names(TestHost.output()));
        assertEquals(Set.of("20260101100000_av_so_a", "20260101100000_av_so_b"), names(temp));
        // USER and PASSWORD must reach the server as a Basic Authorization header on the file
        // download.
        assertTrue(TestHost.requests.contains("/data/a.xtf Basic dTpw"), TestHost.requests.toString());

        // A second cycle with unchanged updated times logs a skip and downloads nothing more.
        long before = downloads();
        String log = TestHost.cycle();
        assertTrue(log.contains("skipping a.xtf because file is up to date."), log);
        assertEquals(before, downloads());

        // Only a.xtf's updated time changes here. Its output copy is deleted first, so its return
        // proves a new delivery, and its temp entry is replaced by one with the new time while b's
        // entry stays.
        serveItems("2026-02-01T10:00:00Z");
        Files.delete(TestHost.output().resolve("a.xtf"));
        TestHost.cycle();
        assertTrue(Files.exists(TestHost.output().resolve("a.xtf")));
        assertEquals(Set.of("20260201100000_av_so_a", "20260101100000_av_so_b"), names(temp));
    }

    @Test
    void aDownloadCutShortIsNotDeliveredAndIsFetchedAgain() throws Exception
    {
        TestHost.theme("CANTONS", "SO", "TOPICS", "AV", "FORMATS", "xtf");
        // The server announces the full length but sends half the body. The download fails with a
        // SYSERR and nothing is delivered; once the path is served whole again, the next cycle
        // fetches the file.
        TestHost.truncated.add("/data/a.xtf");
        String log = TestHost.cycle();
        assertTrue(log.matches("(?s).*SYSERR, [^\n]*An error occured during download.*"), log);
        assertEquals(Set.of(), names(TestHost.output()));
        TestHost.truncated.clear();
        TestHost.cycle();
        assertEquals("<TRANSFER/>", Files.readString(TestHost.output().resolve("a.xtf")));
    }

    @Test
    void readsAFeedWrittenWithoutWhitespaceAndCopiesIntoAFolderWithASpace() throws Exception
    {
        // With every newline removed, the feed has no whitespace between elements; the output
        // folder's name contains a space, so delivery must handle such a path.
        serveFeed("/feed.xml", (entry("np_so", "/np_so.xml", "2026-01-01") + entry("av_so", "/av_so.xml", "2026-01-01")).replace("\n", ""));
        Path out = Files.createDirectories(TestHost.root.resolve("out put"));
        TestHost.theme("CANTONS", "SO", "TOPICS", "AV", "FORMATS", "xtf");
        ConfigDB.setOption("OUTPUT_DIR", out.toString());
        String log = TestHost.cycle();
        assertEquals(Set.of("a.xtf"), names(out), log);
    }

    @Test
    void fetchesOnlyWhenOnAndInsideTheTimeWindow() throws Exception
    {
        // STATE OFF, and then a START_TIME of 24:00, a time that the HH:mm clock never shows, must
        // each keep the cycle from making any request.
        TestHost.theme("CANTONS", "SO", "TOPICS", "AV");
        ConfigDB.setOption("STATE", "OFF");
        TestHost.cycle();
        ConfigDB.setOption("STATE", "ON");
        ConfigDB.setOption("START_TIME", "24:00");
        TestHost.cycle();
        assertEquals(List.of(), TestHost.requests);

        ConfigDB.setOption("START_TIME", "00:00");
        ConfigDB.setOption("END_TIME", "23:59");
        TestHost.cycle();
        // The feed request carries no Authorization header, because this theme sets no USER; the
        // missing header is recorded as null.
        assertTrue(TestHost.requests.contains("/feed.xml null"), TestHost.requests.toString());
    }

    @Test
    void aMissingFetchDataOrUrlIsAnErrorAndNothingIsFetched() throws Exception
    {
        // Right after reset FETCH_DATA is unset, which is logged as an ERROR. With a theme but no
        // URL, a different ERROR follows.
        String log = TestHost.cycle();
        assertTrue(log.matches("(?s).*ERROR, [^\n]*there is no GDLoader.FETCH_DATA definition.*"), log);
        TestHost.theme("CANTONS", "SO", "TOPICS", "AV");
        TestHost.app.getOptions("GDLoader").remove("URL");
        log = TestHost.cycle();
        assertTrue(log.matches("(?s).*ERROR, [^\n]*there is no GDLoader.URL definition.*"), log);
        assertEquals(List.of(), TestHost.requests);
    }

    @Test
    void aCantonAndTopicWithoutEntryIsAnErrorAndTheOthersGoOn() throws Exception
    {
        // XX has no entry in the top feed, and the log names the canton in lower case. The error
        // does not stop the AV topic, which is still delivered.
        TestHost.theme("CANTONS", "SO", "TOPICS", "XX, AV", "FORMATS", "xtf");
        String log = TestHost.cycle();
        assertTrue(log.matches("(?s).*ERROR, [^\n]*no entry found for canton: so and topic: XX.*"), log);
        assertEquals(Set.of("a.xtf"), names(TestHost.output()));
    }

    @Test
    void withUnzipOffTheArchiveItselfIsDelivered() throws Exception
    {
        // With UNZIP off, b.zip is delivered unopened next to a.xtf, while e.pdf still stays out.
        TestHost.theme("CANTONS", "SO", "TOPICS", "AV", "UNZIP", "off");
        TestHost.cycle();
        assertEquals(Set.of("a.xtf", "b.zip"), names(TestHost.output()));
    }

    static Hashtable<String, Object> forwardTo(Path inbox)
    {
        // CHECKSERVICE_FORWARD is a nested table whose INBOX option names the folder that files
        // are forwarded to.
        Hashtable<String, Object> forward = new Hashtable<>();
        forward.put("INBOX", inbox.toString());
        return forward;
    }

    @Test
    void forwardsToTheCheckServiceInsteadOfCopying() throws Exception
    {
        Path inbox = Files.createTempDirectory(TestHost.root, "inbox");
        TestHost.theme("CANTONS", "SO", "TOPICS", "AV", "FORMATS", "xtf", "CHECKSERVICE_FORWARD", forwardTo(inbox));
        String log = TestHost.cycle();
        // Forwarding replaces the copy to the output folder, and the file is not left in the temp
        // folder under its own name.
        assertEquals(Set.of("a.xtf"), names(inbox), log);
        assertEquals(Set.of(), names(TestHost.output()));
        assertFalse(Files.exists(temp.resolve("a.xtf")));
    }

    @Test
    void aFailedForwardIsASyserrNotCountedAndTriedAgain() throws Exception
    {
        // An ordinary file given as INBOX makes forwarding fail. The cycle logs a SYSERR and
        // counts no file as updated, so the next cycle, with a real folder, forwards a.xtf again.
        Path notAFolder = Files.createTempFile(TestHost.root, "inbox", ".txt");
        TestHost.theme("CANTONS", "SO", "TOPICS", "AV", "FORMATS", "xtf", "CHECKSERVICE_FORWARD", forwardTo(notAFolder));
        String log = TestHost.cycle();
        assertTrue(log.matches("(?s).*SYSERR, [^\n]*can not forward [^\n]*a.xtf to checkservice.*"), log);
        assertTrue(log.contains("no files to update found"), log);

        Path inbox = Files.createTempDirectory(TestHost.root, "inbox");
        TestHost.theme("CANTONS", "SO", "TOPICS", "AV", "FORMATS", "xtf", "CHECKSERVICE_FORWARD", forwardTo(inbox));
        TestHost.cycle();
        assertEquals(Set.of("a.xtf"), names(inbox));
    }
}
