/*
 * Exercises the download layer against a local mock HTTP server. It covers file tasks that share
 * one request and can be retried, the in-memory loader's events and errors, connection reuse after
 * error answers, the internet-access lock, and the monitor's limit on automatic requests. Each
 * test gets a started server and a fresh temporary directory, and polls with Loop.until for
 * asynchronous results.
 */
package rs.lib.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystem;
import rs.lib.download2.DownloadsMonitor;
import rs.lib.download2.HttpDownloader;
import rs.lib.download2.InternetAccessLock;
import rs.lib.download2.LoaderEvent;
import rs.lib.download2.OkHttpUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * JUnit builds a new instance for each test, so every test has its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private File dir;

    @Before
    public void setUp() throws Exception {
        RsSystem.init(RuntimeEnvironment.getApplication());
        server.start();
        dir = Files.createTempDirectory("downloads").toFile();
    }

    @After
    public void tearDown() throws Exception {
        // The lock is static, so it is cleared even after a failed test, keeping later tests from
        // starting locked.
        InternetAccessLock.setLocked(false);
        server.shutdown();
    }

    private static byte[] body(int size) {
        byte[] b = new byte[size];
        // The bytes count up, wrapping every 256, so a reordered or truncated copy fails the array
        // comparison.
        for (int i = 0; i < size; i++) b[i] = (byte) i;
        return b;
    }

    @Test
    public void fileDownloadSharesItsMasterTaskAndReportsProgress() throws Exception {
        byte[] data = body(64 * 1024);
        // One response serves two tasks; the request count of 1 below shows the second task rides
        // on the first's download.
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        String url = server.url("/files/a.bin").toString();
        FileDownloadTask first = new FileDownloadTask(url, dir);
        FileDownloadTask second = new FileDownloadTask(url, dir);
        List<Integer> progress = new ArrayList<>();
        // Records the units at each progress signal; the last value must be 100.
        first.onProgressSignal.add(e -> progress.add(first.getUnits()));
        first.start();
        second.start();
        Loop.until(() -> first.isFinished() && second.isFinished());

        assertTrue(first.isSuccess() && second.isSuccess());
        assertEquals(1, server.getRequestCount());
        File file = new File(dir, "a.bin");
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The local URI is the file scheme followed by the file's absolute path.
        assertEquals("file://" + file.getAbsolutePath(), first.getLocalUri().toString());
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void serverErrorIsReportedAndRetrySucceeds() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("ok"));
        FileDownloadTask task = new FileDownloadTask(server.url("/b.txt").toString(), dir);
        task.start();
        Loop.until(() -> task.getError() != null);
        assertEquals("loadError", task.getError().getId());
        // After an error the task is not finished and has written no file, so it can still be
        // retried.
        assertTrue(!task.isFinished() && !new File(dir, "b.txt").exists());

        // The retry goes through the task carried by the error event, and the second queued
        // response answers it.
        task.getErrorEvent().getTask().retry(true, true);
        Loop.until(task::isFinished);
        assertTrue(task.isSuccess());
        assertEquals("ok", new String(Files.readAllBytes(new File(dir, "b.txt").toPath())));
    }

    @Test
    public void httpDownloaderLoadsIntoMemoryOrReportsTheError() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        HttpDownloader loader = new HttpDownloader();
        List<String> events = new ArrayList<>();
        loader.add(e -> events.add(e.type));
        loader.load(server.url("/x").toString());
        Loop.until(() -> events.contains("onLoaderComplete"));
        // Start comes first, and progress comes before the completion the loop waited for.
        assertEquals("onLoaderStart", events.get(0));
        assertTrue(events.contains("onLoaderProgress"));
        assertEquals("hello", new String(loader.getData()));

        // With the server shut down the same URL cannot connect, which must surface as an IO error
        // event carrying an error.
        server.shutdown();
        HttpDownloader failing = new HttpDownloader();
        List<LoaderEvent> errors = new ArrayList<>();
        failing.add(e -> { if ("onLoaderIOError".equals(e.type)) errors.add((LoaderEvent) e); });
        failing.load(server.url("/x").toString());
        Loop.until(() -> !errors.isEmpty());
        assertNotNull(errors.get(0).getError());
    }

    @Test
    public void errorAnswersGiveTheirConnectionBack() throws Exception {
        for (int i = 0; i < 2; i++) server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        server.enqueue(new MockResponse().setBody("ok"));
        HttpDownloader loader = new HttpDownloader();
        List<String> events = new ArrayList<>();
        loader.add(e -> events.add(e.type));
        loader.load(server.url("/a").toString());
        Loop.until(() -> events.contains("onLoaderIOError"));
        // For a 404 answer openStream returns null rather than a stream.
        assertNull(OkHttpUtil.openStream(Uri.parse(server.url("/b").toString())));
        OkHttpUtil.openStream(Uri.parse(server.url("/c").toString())).close();
        // Sequence numbers 0, 1, 2 count requests on one connection, so both error answers must
        // have released it for reuse.
        for (int i = 0; i < 3; i++) assertEquals("one connection", i, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void lockedInternetAccessStopsBothDownloaders() {
        InternetAccessLock.setLocked(true);
        FileDownloadTask task = new FileDownloadTask(server.url("/c.txt").toString(), dir);
        task.start();
        Loop.until(() -> task.getError() != null);
        assertEquals("internetAccessLocked", task.getError().getId());

        HttpDownloader loader = new HttpDownloader();
        List<LoaderEvent> errors = new ArrayList<>();
        loader.add(e -> { if ("onLoaderIOError".equals(e.type)) errors.add((LoaderEvent) e); });
        loader.load(server.url("/d").toString());
        Loop.until(() -> !errors.isEmpty());
        assertEquals("internetAccessLocked", errors.get(0).getError().getId());
        // No request reached the server: the lock refuses before connecting.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void monitorRefusesTheEleventhAutomaticRequestWithinAMinute() {
        DownloadsMonitor monitor = new DownloadsMonitor();
        List<Event> seen = new ArrayList<>();
        monitor.dispatcher.add(seen::add);
        for (int i = 0; i < 10; i++) {
            // Only no_cache differs between the ten URLs, and it is dropped from the recorded URL,
            // as the last assertion checks.
            monitor.notifyStart("http://h/w?id=1&no_cache=" + i + "&x=1", null, "weather", false);
        }
        // Another type and URL does not count toward the weather limit: the next weather call is
        // refused though this is the eleventh call.
        monitor.notifyStart("http://h/other", null, "other", false);
        try {
            monitor.notifyStart("http://h/w?id=1&no_cache=10&x=1", null, "weather", false);
            fail("the 11th automatic request was accepted");
        } catch (IllegalStateException expected) {
        }
        // With the last argument true the same request is accepted past the limit.
        monitor.notifyStart("http://h/w?id=1&no_cache=11&x=1", null, "weather", true);
        // Counts every event sent, one more than the twelve accepted starts.
        assertEquals(13, seen.size());
        assertEquals("http://h/w?id=1&x=1", ((DownloadsMonitor.RequestRecord) seen.get(0)).url);
    }
}
