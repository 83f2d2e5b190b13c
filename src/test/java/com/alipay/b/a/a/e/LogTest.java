/*
 * Exercises three logging pieces. d is a static writer that appends prefix-tagged lines to one
 * file and starts that file afresh once it grows too large. a is a record whose text begins with a
 * 17-digit timestamp. b is a cleaner that scans a folder of day-named logs, hands the newest
 * finished one to an uploader, and deletes the older ones. The cleaner works on its own thread, so
 * its tests poll until a file disappears before they check the folder.
 */
package com.alipay.b.a.a.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** The log writer, the log record and the log cleaner, which reports through the uploader. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Test
    public void writerAppendsPrefixedRecordsAndStartsAfreshPast50Kb() throws Exception {
        File dir = new File(folder.getRoot(), "logs");
        // The three-argument d.a sets the folder, file name and prefix that the later one-argument
        // calls write with, so it must come first.
        d.a(dir.getPath(), "w.log", "P");
        d.a("one");
        // A throwable is written as its toString followed by its stack trace lines, each starting
        // with a tab, all under a single prefix.
        d.a(new IllegalStateException("boom"));
        assertTrue(read(dir, "w.log").startsWith("P, one\nP, java.lang.IllegalStateException: boom\n\tat "));
        // Two 30 KB lines: the first stays under the 50 KB limit, but the second would take the
        // file to about 60 KB. The file is therefore started afresh and holds only the second line
        // with its prefix.
        char[] big = new char[30 * 1024];
        Arrays.fill(big, 'x');
        d.a(new String(big));
        d.a(new String(big));
        assertEquals("P, " + new String(big) + "\n", read(dir, "w.log"));
    }

    @Test
    public void recordStartsWithItsTimeAndCutsTheLastThreeFieldsTo20() throws Exception {
        // Six fields follow the timestamp in order, and the last three are cut to 20 characters.
        // The 26-letter alphabet keeps a to t, and a null field prints as the word null.
        String record = new a("id", "user", "act", "mod", "abcdefghijklmnopqrstuvwxyz", "short", null).toString();
        assertTrue(record, record.matches("\\d{17},id,user,act,mod,abcdefghijklmnopqrst,short,null"));
        // The first 17 characters parse as yyyyMMddHHmmssSSS, and a minute's drift from now is
        // allowed so the check does not hang on exact timing.
        long stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(record.substring(0, 17)).getTime();
        assertTrue(Math.abs(stamp - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void cleanerReportsTheNewestFinishedLogAndDeletesOlderOnes() throws Exception {
        File dir = folder.getRoot();
        // Today's log is the one still being written, so the cleaner must leave it in place
        // whatever else it does.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
        for (String name : new String[] {"20200101.log", "20200102.log", "20200103.log", today}) {
            // Each file holds its own date as text, which is how the test tells which file was
            // reported.
            Files.write(new File(dir, name).toPath(), name.substring(0, 8).getBytes(StandardCharsets.UTF_8));
        }
        AtomicReference<String> reported = new AtomicReference<>();
        // The inline uploader records what it is given and returns false, a failed upload. Even
        // so, the two oldest logs are deleted while the reported file stays.
        new b(dir.getPath(), new com.alipay.b.a.a.c.a() {
            public boolean a(String data) {
                reported.set(data);
                return false;
            }

            public DataReportResult a(DataReportRequest request) {
                return null;
            }
        }).a();
        // The wait is needed because the cleaner runs in the background. Once 20200102.log is
        // gone, the listing below also shows 20200101.log gone.
        awaitGone(new File(dir, "20200102.log"));
        // The newest finished log's text is wrapped as the error field of a JSON object whose type
        // is id.
        assertEquals("{\"type\":\"id\",\"error\":\"20200103\"}", reported.get());
        assertEquals(Arrays.asList("20200103.log", today), sorted(dir));

        // With the uploader from b.a, whose send of this same string succeeds against StubServer,
        // the reported log itself is deleted too, leaving only today's.
        new b(dir.getPath(), com.alipay.b.a.a.c.b.a(RuntimeEnvironment.getApplication(), "https://rpc.security.example/gateway")).a();
        awaitGone(new File(dir, "20200103.log"));
        assertEquals(Arrays.asList(today), sorted(dir));
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> sorted(File dir) {
        // The order of dir.list is not defined, so names are sorted before comparing.
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then fails if the file still exists.
     */
    private static void awaitGone(File file) throws InterruptedException {
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(file.exists());
    }
}
